package egl;

import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.Surface;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * The decoder's output: a Surface onto a SurfaceTexture on an external OES texture, made in the
 * current (shared) EGL context. Frame-available callbacks arrive on a thread of its own, so the
 * decoder thread can wait for them.
 */
public class OutputSurface {
    private static final long FRAME_TIMEOUT_MS = 2500;

    private final StringBuilder log;
    private final int textureId;
    private final HandlerThread callbackThread;
    private final SurfaceTexture surfaceTexture;
    private final Surface surface;
    private final Semaphore frames = new Semaphore(0);

    public OutputSurface(StringBuilder log) {
        this.log = log;
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        textureId = textures[0];
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        callbackThread = new HandlerThread("OutputSurface");
        callbackThread.start();
        surfaceTexture = new SurfaceTexture(textureId);
        surfaceTexture.setOnFrameAvailableListener(st -> frames.release(), new Handler(callbackThread.getLooper()));
        surface = new Surface(surfaceTexture);
        log.append(" texture:").append(textureId);
    }

    public Surface getSurface() {
        return surface;
    }

    public int getTextureId() {
        return textureId;
    }

    /** Waits for the next frame to reach the SurfaceTexture, then latches it into the texture. */
    public void awaitNewImage() throws InterruptedException, TimeoutException {
        if (!frames.tryAcquire(FRAME_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
            log.append(" frameTimeout");
            throw new TimeoutException("no frame within " + FRAME_TIMEOUT_MS + " ms");
        }
        surfaceTexture.updateTexImage();
    }

    public void release() {
        surface.release();
        surfaceTexture.release();
        callbackThread.quitSafely();
    }
}
