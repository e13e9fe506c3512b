package decode;

import android.media.MediaFormat;
import android.opengl.EGLContext;

import java.util.concurrent.CountDownLatch;

/**
 * The handshake between a decoder and its consumer: the decoder publishes the input format and
 * opens startLatch; the consumer creates its EGL context, sets it here and opens eglLatch; the
 * decoder then draws on a surface sharing that context.
 */
public class DecodeSession {
    private final CountDownLatch startLatch = new CountDownLatch(1);
    private final CountDownLatch eglLatch = new CountDownLatch(1);
    private volatile MediaFormat inputFormat;
    private volatile EGLContext eglContext;

    public CountDownLatch getStartLatch() {
        return startLatch;
    }

    public CountDownLatch getEglLatch() {
        return eglLatch;
    }

    /** The first clip's track format, or null when it could not be read. */
    public MediaFormat getInputFormat() {
        return inputFormat;
    }

    public void setInputFormat(MediaFormat inputFormat) {
        this.inputFormat = inputFormat;
    }

    /** The consumer's EGL context, set before eglLatch is opened. */
    public EGLContext getEglContext() {
        return eglContext;
    }

    public void setEglContext(EGLContext eglContext) {
        this.eglContext = eglContext;
    }
}
