package videoedit;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

import editview.EditView;
import item.StickerOverlayItem;
import media.ImageProvider;
import overlay.OverlayItem;
import render.SurfaceListener;

/**
 * The video editor's preview: an EditView with the filter panel's look, an effect and a
 * full-frame image layer over the video.
 */
public class VideoEditView extends EditView {
    public VideoEditView(Context context, SurfaceListener listener, StringBuilder log) {
        super(context, listener, log);
    }

    /**
     * type 0 none; 1 vignette (Integer 0..100); 2 an image (ImageProvider) over the video at 50%;
     * 3 a colour look (LutProvider); 4 pixelate (Integer block size in pixels, 1 none).
     */
    public void applyEffect(int type, Object param) {
        vignette = type == 1 && param instanceof Integer ? (Integer) param / 100f : 0;
        blendImage = type == 2 && param instanceof ImageProvider
                ? bitmapOf((ImageProvider) param) : null;
        effectLook = type == 3 ? lookOf(param) : null;
        pixelSize = type == 4 && param instanceof Integer ? (Integer) param : 1;
        requestRender();
    }

    /** The filter panel's choice: the look at strength valueIndex / 10; index 0 is no filter. */
    public void applyEffectParam(int index, int valueIndex, ImageProvider provider) {
        look = index == 0 ? null : lookOf(provider);
        lookStrength = valueIndex / 10f;
        requestRender();
    }

    /** Puts the image over the whole frame, replacing any; null or one without files removes it. */
    public void applyImage(ImageProvider provider) {
        layers.clear();
        boolean hasFile = provider != null && provider.getPaths().length > 0;
        Bitmap bitmap = hasFile ? bitmapOf(provider) : null;
        if (bitmap != null) {
            StickerOverlayItem layer = new StickerOverlayItem(provider.getPaths()[0], bitmap);
            layer.setViewWidth(viewWidth());
            layer.setBaseSize(viewWidth(), getHeight() > 0 ? getHeight() : viewWidth());
            layers.add(layer);
        }
        requestRender();
    }

    /** The image layers. */
    public List<OverlayItem> getVideoOverlays() {
        return new ArrayList<>(layers);
    }

    /** 1 the video alone, 2 with an image layer. */
    public int getDrawMode() {
        return layers.isEmpty() ? 1 : 2;
    }

    /** The overlays drawn: texts, stickers and image layers. */
    public int getLayoutCount() {
        return texts.size() + stickers.size() + layers.size();
    }
}
