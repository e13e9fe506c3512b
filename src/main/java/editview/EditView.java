package editview;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import data.OverlayData;
import gl.VideoGlView;
import item.StickerOverlayItem;
import item.TextOverlayItem;
import media.ImageProvider;
import overlay.OverlayItem;
import overlay.StickerOverlay;
import overlay.TextOverlay;
import render.SurfaceListener;
import util.ImageDecoder;
import videodraft.VideoDraftParams;

/**
 * The preview with the texts and stickers the user adds: a touch selects the topmost one (locked
 * texts excepted) and drags it; the style setters change the selected text, or the last one
 * added.
 */
public class EditView extends VideoGlView {
    protected final StringBuilder log;
    private float lastX;
    private float lastY;

    public EditView(Context context, SurfaceListener listener, StringBuilder log) {
        super(context);
        this.listener = listener;
        this.log = log;
    }

    /** One sticker per decodable image, centred, a third of the view wide. */
    public void addImages(String[] paths) {
        for (String path : paths) {
            Bitmap bitmap = ImageDecoder.decode(path, 1);
            if (bitmap == null) {
                log.append(" not an image:").append(path);
                continue;
            }
            StickerOverlayItem item = new StickerOverlayItem(path, bitmap);
            item.setViewWidth(viewWidth());
            float width = viewWidth() / 3;
            item.setBaseSize(width, width * bitmap.getHeight() / bitmap.getWidth());
            add(stickers, item);
        }
    }

    /** White text, centred. */
    public void addText(String text) {
        TextOverlayItem item = new TextOverlayItem(getContext(), text);
        item.setViewWidth(viewWidth());
        item.updateBitmap();
        add(texts, item);
    }

    public List<StickerOverlay> getStickerOverlays() {
        return new ArrayList<>(stickers);
    }

    public List<TextOverlay> getTextOverlays() {
        return new ArrayList<>(texts);
    }

    /** brightness is added (-1..1, 0 none); contrast multiplies around 0.5 (1 none). */
    public void setVideoAdjust(float brightness, float contrast) {
        this.brightness = brightness;
        this.contrast = contrast;
        requestRender();
    }

    /** Re-creates the draft's texts, stickers and image layers, placed for this view's width. */
    public void restoreDraft(VideoDraftParams draft, float whRatio) {
        setWhRatio(whRatio);
        float width = viewWidth();
        restore(texts, textItems(getContext(), draft, width));
        restore(stickers, imageItems(draft.stickerOverlays, width));
        restore(layers, imageItems(draft.videoOverlays, width));
        requestRender();
    }

    /** The draft's texts, locked ones included, drawn and placed for a frame width wide. */
    public static List<TextOverlayItem> textItems(Context context, VideoDraftParams draft,
                                                  float width) {
        List<TextOverlayItem> items = new ArrayList<>();
        for (List<OverlayData> list : Arrays.asList(draft.textOverlays, draft.lockedTextOverlays)) {
            for (OverlayData data : list != null ? list : new ArrayList<OverlayData>()) {
                TextOverlayItem item = new TextOverlayItem(context, data.text);
                item.setTextColor(data.textColor);
                item.setBackgroundColor(data.backgroundColor);
                item.setAlign(data.align);
                item.setFontResId(data.fontResId);
                item.setLocked(data.locked);
                item.setViewWidth(width);
                item.updateBitmap();
                data.applyTo(item, width);
                items.add(item);
            }
        }
        return items;
    }

    /** Saved stickers or image layers whose files still decode, placed for a frame width wide. */
    public static List<StickerOverlayItem> imageItems(List<? extends OverlayData> saved,
                                                      float width) {
        List<StickerOverlayItem> items = new ArrayList<>();
        for (OverlayData data : saved != null ? saved : new ArrayList<OverlayData>()) {
            Bitmap bitmap = data.path != null ? ImageDecoder.decode(data.path, 1) : null;
            if (bitmap != null) {
                StickerOverlayItem item = new StickerOverlayItem(data.path, bitmap);
                data.applyTo(item, width);
                items.add(item);
            }
        }
        return items;
    }

    public void setTextColor(int color) {
        TextOverlayItem item = styledText();
        if (item != null) {
            item.setTextColor(color);
            restyle(item);
        }
    }

    /** 0 left, 1 centre, 2 right. */
    public void setTextAlign(int align) {
        TextOverlayItem item = styledText();
        if (item != null) {
            item.setAlign(align);
            restyle(item);
        }
    }

    public void setTextBackgroundColor(int color) {
        TextOverlayItem item = styledText();
        if (item != null) {
            item.setBackgroundColor(color);
            restyle(item);
        }
    }

    /** A res/font resource id. */
    public void setTextFont(int fontResId) {
        TextOverlayItem item = styledText();
        if (item != null) {
            item.setFontResId(fontResId);
            restyle(item);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX() - getWidth() / 2f;
        float y = event.getY() - getHeight() / 2f;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                selected = overlayAt(x, y);
                listener.onOverlayChanged(selected);
                break;
            case MotionEvent.ACTION_MOVE:
                if (selected != null) {
                    selected.setPosition(selected.getX() + x - lastX, selected.getY() + y - lastY);
                    listener.onOverlayAdded(selected);
                    requestRender();
                }
                break;
            case MotionEvent.ACTION_UP:
                if (selected == null) {
                    performClick();
                }
                break;
        }
        lastX = x;
        lastY = y;
        return true;
    }

    /** The provider's bitmap, or its first file decoded; null when it has neither. */
    protected static Bitmap bitmapOf(ImageProvider provider) {
        Bitmap bitmap = provider.getBitmap();
        String[] paths = provider.getPaths();
        return bitmap == null && paths != null && paths.length > 0
                ? ImageDecoder.decode(paths[0], 1) : bitmap;
    }

    /** The view's width, or the screen's before the first layout. */
    protected float viewWidth() {
        return getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
    }

    private <T extends OverlayItem> void add(List<T> list, T item) {
        item.setRotatable(rotatable);
        list.add(item);
        listener.onOverlayAdded(item);
        requestRender();
    }

    private <T extends OverlayItem> void restore(List<T> list, List<T> items) {
        for (T item : items) {
            item.setRotatable(rotatable);
            list.add(item);
        }
    }

    /** The topmost text or sticker at the point, locked texts skipped. */
    private OverlayItem overlayAt(float x, float y) {
        for (int i = texts.size() - 1; i >= 0; i--) {
            if (!texts.get(i).isLocked() && texts.get(i).contains(x, y)) {
                return texts.get(i);
            }
        }
        for (int i = stickers.size() - 1; i >= 0; i--) {
            if (stickers.get(i).contains(x, y)) {
                return stickers.get(i);
            }
        }
        return null;
    }

    private TextOverlayItem styledText() {
        if (selected instanceof TextOverlayItem) {
            return (TextOverlayItem) selected;
        }
        return texts.isEmpty() ? null : texts.get(texts.size() - 1);
    }

    /** Redraws the text's bitmap; its size may change, so the screen moves its handles. */
    private void restyle(TextOverlayItem item) {
        item.updateBitmap();
        listener.onOverlayAdded(item);
        requestRender();
    }
}
