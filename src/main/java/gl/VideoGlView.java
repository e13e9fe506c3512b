package gl;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.view.SurfaceHolder;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import item.StickerOverlayItem;
import item.TextOverlayItem;
import lut.LutProvider;
import media.ImageProvider;
import overlay.OverlayItem;
import render.SurfaceListener;

/**
 * The editor's preview: draws the video from an external texture with the chosen look, and the
 * overlays on top. The settings below are set on the UI thread; the renderer reads them each
 * frame on its GLThread.
 */
public class VideoGlView extends GLSurfaceView {
    protected SurfaceListener listener;
    /** Image layers, stickers and texts, drawn in that order (the last one on top). */
    protected final List<StickerOverlayItem> layers = new CopyOnWriteArrayList<>();
    protected final List<StickerOverlayItem> stickers = new CopyOnWriteArrayList<>();
    protected final List<TextOverlayItem> texts = new CopyOnWriteArrayList<>();
    protected OverlayItem selected;
    protected boolean rotatable = true;

    protected volatile float whRatio;
    /** Added to every channel, -1..1. */
    protected volatile float brightness;
    /** Multiplies around 0.5. */
    protected volatile float contrast = 1;
    /** The colour look (null for none) and how much of it is mixed in, 0..1. */
    protected volatile LutProvider look;
    protected volatile float lookStrength;
    /** The effect: a second look, a vignette 0..1, an image at 50%, a block size in pixels. */
    protected volatile LutProvider effectLook;
    protected volatile float vignette;
    protected volatile Bitmap blendImage;
    protected volatile int pixelSize = 1;

    volatile boolean rendering = true;
    volatile boolean thumbnailWanted;
    private final VideoRenderer renderer;

    public VideoGlView(Context context) {
        super(context);
        setEGLContextClientVersion(2);
        renderer = new VideoRenderer(this);
        setRenderer(renderer);
        setRenderMode(RENDERMODE_WHEN_DIRTY);
    }

    /** The view's width to height; the video is fitted inside it. */
    public void setWhRatio(float whRatio) {
        this.whRatio = whRatio;
        requestRender();
    }

    public void setEnableOverlayRotate(boolean enable) {
        rotatable = enable;
        for (OverlayItem item : allOverlays()) {
            item.setRotatable(enable);
        }
    }

    /**
     * false: new video frames are no longer taken; the next frame drawn is read back and handed
     * to the listener as the thumbnail. onResume turns rendering on again.
     */
    public void setRendering(boolean rendering) {
        this.rendering = rendering;
        if (!rendering) {
            thumbnailWanted = true;
            requestRender();
        }
    }

    @Override
    public void onResume() {
        rendering = true;
        super.onResume();
    }

    /** Clears the selection. */
    public void resetOverlays() {
        selected = null;
    }

    public void removeTextOverlay(OverlayItem overlay) {
        if (texts.remove(overlay)) {
            onRemoved(overlay);
        }
    }

    public void removeStickerOverlay(OverlayItem overlay) {
        if (stickers.remove(overlay)) {
            onRemoved(overlay);
        }
    }

    /** A LutProvider becomes the colour look at full strength; anything else is ignored. */
    public void setOperation(ImageProvider operation) {
        if (operation instanceof LutProvider) {
            look = lookOf(operation);
            lookStrength = 1;
            requestRender();
        }
    }

    /** What the renderer drew last, null before its first frame. */
    public DrawState getDrawState() {
        return renderer.drawn;
    }

    /** The provider as a look, null when it is none (no LutProvider, or id 0). */
    protected static LutProvider lookOf(Object provider) {
        return provider instanceof LutProvider && ((LutProvider) provider).getLutId() != 0
                ? (LutProvider) provider : null;
    }

    /** Image layers, stickers and texts, bottom first. */
    protected List<OverlayItem> allOverlays() {
        List<OverlayItem> all = new ArrayList<>(layers);
        all.addAll(stickers);
        all.addAll(texts);
        return all;
    }

    private void onRemoved(OverlayItem overlay) {
        if (selected == overlay) {
            selected = null;
        }
        if (listener != null) {
            listener.onOverlayRemoved(overlay);
            listener.onOverlayChanged(null);
        }
        requestRender();
    }

    /** Overlays keep their place relative to the view; image layers keep filling it. */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        for (OverlayItem item : allOverlays()) {
            item.setViewWidth(w);
        }
        for (OverlayItem layer : layers) {
            layer.setBaseSize(w, h);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        super.surfaceDestroyed(holder);
        if (listener != null) {
            listener.onSurfaceDestroyed();
        }
    }

    /** What one onDrawFrame drew: the values it gave the shaders, and the overlays. */
    public static final class DrawState {
        /** onDrawFrame calls so far, and video frames taken from the SurfaceTexture so far. */
        public final int frames;
        public final int videoFrames;
        public final float brightness;
        public final float contrast;
        public final LutProvider look;
        public final float lookStrength;
        public final LutProvider effectLook;
        public final float vignette;
        public final Bitmap blendImage;
        public final int pixelSize;
        /** The overlays drawn, bottom first. */
        public final List<OverlayItem> overlays;

        DrawState(VideoGlView view, int frames, int videoFrames) {
            this(frames, videoFrames, view.brightness, view.contrast, view.look, view.lookStrength,
                    view.effectLook, view.vignette, view.blendImage, view.pixelSize,
                    view.allOverlays());
        }

        public DrawState(int frames, int videoFrames, float brightness, float contrast,
                         LutProvider look, float lookStrength, LutProvider effectLook,
                         float vignette, Bitmap blendImage, int pixelSize,
                         List<OverlayItem> overlays) {
            this.frames = frames;
            this.videoFrames = videoFrames;
            this.brightness = brightness;
            this.contrast = contrast;
            this.look = look;
            this.lookStrength = look != null ? lookStrength : 0;
            this.effectLook = effectLook;
            this.vignette = vignette;
            this.blendImage = blendImage;
            this.pixelSize = pixelSize;
            this.overlays = overlays;
        }
    }
}
