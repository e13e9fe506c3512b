package render;

import android.graphics.SurfaceTexture;

import listener.OverlayListener;

/**
 * The video side of the editing view: the texture the player draws into and its frames.
 */
public interface SurfaceListener extends OverlayListener {
    /** The view's video texture exists; the player may draw into it. */
    void onSurfaceReady(SurfaceTexture surface);

    void onFrameAvailable(SurfaceTexture surface);

    void onSurfaceDestroyed();

    long getCurrentPosition();

    double getVideoRatio();
}
