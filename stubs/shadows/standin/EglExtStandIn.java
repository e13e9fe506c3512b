package standin;

import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for the GPU driver's EGL_ANDROID_presentation_time: eglPresentationTimeANDROID takes
 * the time (in ns) of the next frame swapped on the surface and answers true; the times given are
 * kept in order, as the surface's consumer would see them. (Under Robolectric alone the call does
 * nothing and answers false.)
 */
@Implements(EGLExt.class)
public class EglExtStandIn {
    private static final List<Long> TIMES_NS = new CopyOnWriteArrayList<>();
    private static final Map<Long, Long> SURFACE_NS = new ConcurrentHashMap<>();

    @Implementation
    protected static boolean eglPresentationTimeANDROID(EGLDisplay display, EGLSurface surface, long ns) {
        TIMES_NS.add(ns);
        SURFACE_NS.put(surface.getNativeHandle(), ns);
        return true;
    }

    /** The time last given for the surface's next frame, in ns. */
    static long timeNs(EGLSurface surface) {
        return SURFACE_NS.getOrDefault(surface.getNativeHandle(), 0L);
    }

    /** The presentation times given so far, in ns. */
    public static List<Long> getTimesNs() {
        return TIMES_NS;
    }

    /** Forgets the times given; tests call it, since Robolectric resets only its own shadows. */
    public static void reset() {
        TIMES_NS.clear();
    }
}
