/*
 * Sets up an EGL surface for frames drawn without a codec: it counts down the start latch, waits
 * up to five seconds for the EGL latch, builds the surface from the session's context and makes it
 * current. It then tells the listener it is prepared and calls decodeFrames(), which subclasses
 * override to draw, using drawFrame() to stamp and swap each frame. release() sets the shared
 * cancelled flag and frees the surface.
 */
package decode;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

import egl.EglSurface;
import logging.AppLog;
import task.DecodeListener;
import task.DecodeRequest;

public class PhotoDecoder extends AbstractDecoder {
    private EglSurface eglSurface;
    private volatile DecodeSession session;
    protected volatile DecodeListener listener;
    // 原子布尔变量，释放时置为true，标记任务已取消
    private volatile AtomicBoolean cancelled;

    public PhotoDecoder(DecodeRequest source, CountDownLatch doneLatch, DecodeSession session, DecodeListener listener,
                        AtomicBoolean cancelled) {
        super(source, doneLatch);
        this.session = session;
        this.listener = listener;
        this.cancelled = cancelled;
        log.append("PhotoDecoder");
    }

    @Override
    protected void decode() throws Exception {
        CountDownLatch startLatch = session.getStartLatch();
        CountDownLatch eglLatch = session.getEglLatch();
        // No input format is set on the session before this countdown.
        startLatch.countDown();
        if (!eglLatch.await(5, TimeUnit.SECONDS)) {
            throw new TimeoutException("Wait eglContext timeout!");
        }
        eglSurface = new EglSurface(session.getEglContext());
        boolean madeCurrent = eglSurface.makeCurrent();
        log.append(" makeCurrent:").append(madeCurrent);
        listener.onPrepared();
        decodeFrames();
    }

    @Override
    protected void release() {
        AppLog.debug("PhotoDecoder", "finally");
        cancelled.set(true);
        if (eglSurface != null) {
            eglSurface.release();
        }
    }

    /**
     * timeUs × 1000 gives the ns the EGL presentation time uses.
     */
    protected void drawFrame(long timeUs) {
        eglSurface.setPresentationTime(timeUs * 1000);
        eglSurface.swapBuffers();
    }

    /**
     * Empty here, so without an override decode() draws nothing and the job still ends as
     * finished.
     */
    protected void decodeFrames() {
        // 子类重写此方法以输出帧
    }
}
