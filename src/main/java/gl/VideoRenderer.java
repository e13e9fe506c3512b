/*
 * Drives the preview on the GLThread. onSurfaceCreated builds the painter and an external video
 * texture wrapped in a SurfaceTexture for the listener. onFrameAvailable marks a frame and
 * requests a redraw. onDrawFrame latches that frame, snapshots the view's settings into a
 * DrawState and paints it.
 */
package gl;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * VideoGlView's renderer (GLES 2, on the GLThread): takes the video frames from its
 * SurfaceTexture and draws each frame with a FramePainter.
 */
class VideoRenderer implements GLSurfaceView.Renderer, SurfaceTexture.OnFrameAvailableListener {
    private final VideoGlView view;
    private final float[] texMatrix = new float[16];
    private final FramePainter painter = new FramePainter();
    private SurfaceTexture surfaceTexture;
    private int videoTexture;
    private int width;
    private int height;
    private int videoFrames;
    /**
     * Set on the thread delivering SurfaceTexture callbacks and cleared on the GLThread, hence
     * volatile.
     */
    private volatile boolean frameAvailable;
    volatile VideoGlView.DrawState drawn;

    VideoRenderer(VideoGlView view) {
        this.view = view;
    }

    @Override
    public void onSurfaceCreated(GL10 unused, EGLConfig config) {
        painter.init();
        int[] id = new int[1];
        GLES20.glGenTextures(1, id, 0);
        videoTexture = id[0];
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, videoTexture);
        FramePainter.setFilters(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
        if (surfaceTexture != null) {
            // a new context (after onPause): the player must move to the new texture
            surfaceTexture.release();
            if (view.listener != null) {
                view.listener.onSurfaceDestroyed();
            }
        }
        surfaceTexture = new SurfaceTexture(videoTexture);
        surfaceTexture.setOnFrameAvailableListener(this);
        if (view.listener != null) {
            view.listener.onSurfaceReady(surfaceTexture);
            view.listener.onPreviewChanged();
        }
    }

    @Override
    public void onSurfaceChanged(GL10 unused, int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surface) {
        frameAvailable = true;
        view.requestRender();
        if (view.listener != null) {
            view.listener.onFrameAvailable(surface);
        }
    }

    @Override
    public void onDrawFrame(GL10 unused) {
        // While rendering is off, frames are still drawn but no new image is latched, so the last
        // video image stays.
        boolean newFrame = view.rendering && frameAvailable;
        if (newFrame) {
            frameAvailable = false;
            // updateTexImage needs this context current, so it happens here rather than in
            // onFrameAvailable.
            surfaceTexture.updateTexImage();
            surfaceTexture.getTransformMatrix(texMatrix);
            videoFrames++;
        }
        VideoGlView.DrawState state = new VideoGlView.DrawState(view,
                drawn == null ? 1 : drawn.frames + 1, videoFrames);
        // A whRatio of 0 falls back to the surface's ratio: 1080x1920 gives 0.5625, so the video
        // fits the whole surface.
        float viewRatio = view.whRatio > 0 ? view.whRatio : width / (float) height;
        double videoRatio = view.listener != null ? view.listener.getVideoRatio() : 0;
        painter.draw(state, videoTexture, texMatrix, videoRatio, viewRatio, width, height);
        drawn = state;
        // The read happens before onDrawFrame returns, while the frame is not yet swapped.
        if (view.thumbnailWanted) {
            view.thumbnailWanted = false;
            Bitmap thumbnail = painter.readPixels();
            if (view.listener != null) {
                view.listener.onThumbnailGenerated(thumbnail);
            }
        }
        // videoFrames is never reset, so this fires once per renderer, even across new contexts.
        if (newFrame && videoFrames == 1 && view.listener != null) {
            // on the UI thread: the screen restores its draft and panels from there
            new Handler(Looper.getMainLooper()).post(() -> view.listener.onPlayingChanged(true));
        }
    }
}
