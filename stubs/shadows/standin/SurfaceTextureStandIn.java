package standin;

import android.graphics.SurfaceTexture;
import android.view.Surface;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceTexture;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stands in for the device's BufferQueue link from a Surface to the SurfaceTexture it was made
 * from, which Robolectric's native graphics mode does not keep: a SurfaceTexture is known by the
 * name it gives its Surfaces, so a codec rendering into one (CodecStandIn) can tell it of a frame.
 */
@Implements(SurfaceTexture.class)
public class SurfaceTextureStandIn extends ShadowSurfaceTexture {
    private static final Map<String, WeakReference<SurfaceTexture>> BY_NAME = new ConcurrentHashMap<>();

    @Implementation
    protected void nativeInit(boolean detached, int texture, boolean singleBuffer,
            WeakReference<SurfaceTexture> self) {
        BY_NAME.put(String.valueOf(self.get()), self);
    }

    /** The SurfaceTexture the Surface was made from, or null. */
    static SurfaceTexture of(Surface surface) {
        WeakReference<SurfaceTexture> st = BY_NAME.get(ReflectionHelpers.<String>getField(surface, "mName"));
        return st == null ? null : st.get();
    }
}
