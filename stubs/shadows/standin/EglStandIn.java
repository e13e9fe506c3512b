package standin;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.view.Surface;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEGL14;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Stands in for the GPU driver's window surfaces: each gets its own handle and remembers its
 * window, and a swap on a codec's input surface hands that codec the frame, at the presentation
 * time last set (what the driver's BufferQueue does). Everything else is ShadowEGL14's.
 */
@Implements(EGL14.class)
public class EglStandIn extends ShadowEGL14 {
    private static final Map<Long, Object> WINDOWS = new ConcurrentHashMap<>();
    private static final AtomicLong NEXT = new AtomicLong(1000);

    @Implementation
    protected static EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config,
            Object window, int[] attribs, int offset) {
        long handle = NEXT.incrementAndGet();
        WINDOWS.put(handle, window);
        return ReflectionHelpers.callConstructor(EGLSurface.class, ClassParameter.from(long.class, handle));
    }

    @Implementation
    protected static boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface) {
        Object window = WINDOWS.get(surface.getNativeHandle());
        if (window instanceof Surface) {
            CodecStandIn.frameDrawn((Surface) window, EglExtStandIn.timeNs(surface) / 1000);
        }
        return true;
    }
}
