package standin;

import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL;
import javax.microedition.khronos.opengles.GL10;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for the device's EGL behind GLSurfaceView (its private EglHelper): the display,
 * context and window surface are taken as made, and swapping succeeds. GLSurfaceView's GLThread
 * then runs the Renderer once the view has a surface, its GLES20 calls going to Robolectric.
 * (Under Robolectric alone the GLThread dies in javax.microedition.khronos.egl, which it never
 * instruments.)
 */
@Implements(className = "android.opengl.GLSurfaceView$EglHelper", isInAndroidSdk = false)
public class EglHelperStandIn {
    /** GL10 whose every method does nothing and returns 0, false or null. */
    private static final GL10 NO_OP_GL = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(),
            new Class<?>[]{GL10.class}, (proxy, method, args) -> {
                Class<?> type = method.getReturnType();
                if (method.getName().equals("equals")) {
                    return proxy == args[0];
                }
                return type == boolean.class ? false : type == int.class ? 0
                        : type == String.class ? "no-op GL10" : null;
            });

    @Implementation
    protected void start() {
    }

    @Implementation
    protected boolean createSurface() {
        return true;
    }

    @Implementation
    protected GL createGL() {
        return NO_OP_GL;
    }

    @Implementation
    protected int swap() {
        return 0x3000; // EGL10.EGL_SUCCESS
    }

    @Implementation
    protected void destroySurface() {
    }

    @Implementation
    protected void finish() {
    }
}
