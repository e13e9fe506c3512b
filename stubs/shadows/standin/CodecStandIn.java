package standin;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaCrypto;
import android.view.Surface;

import java.lang.ref.WeakReference;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowSurface;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Stands in for the device's video decoder where Robolectric's pass-through ShadowMediaCodec
 * stops short: a codec made by type has the name of the platform's software codec for it
 * ("c2.android.avc.decoder"), and an output buffer released with render=true reaches the
 * configured Surface, whose SurfaceTexture then gets a frame (what the native BufferQueue does).
 */
@Implements(MediaCodec.class)
public class CodecStandIn extends ShadowMediaCodec {
    private String name;
    private Surface surface;

    @Override
    @Implementation
    protected void __constructor__(String name, boolean nameIsType, boolean encoder) {
        super.__constructor__(name, nameIsType, encoder);
        this.name = nameIsType
                ? "c2.android." + name.substring(name.indexOf('/') + 1) + (encoder ? ".encoder" : ".decoder")
                : name;
    }

    @Implementation
    protected String getCanonicalName() {
        return name;
    }

    @Implementation
    protected void native_configure(String[] keys, Object[] values, Surface surface, MediaCrypto crypto,
            @ClassName("android.os.IHwBinder") Object descrambler, int flags) {
        this.surface = surface;
        super.native_configure(keys, values, surface, crypto, descrambler, flags);
    }

    @Override
    @Implementation
    protected void releaseOutputBuffer(int index, boolean render) {
        super.releaseOutputBuffer(index, render);
        SurfaceTexture st = surface == null ? null : ((ShadowSurface) Shadow.extract(surface)).getSurfaceTexture();
        if (render && st != null) {
            ReflectionHelpers.callStaticMethod(SurfaceTexture.class, "postEventFromNative",
                    ClassParameter.from(WeakReference.class, new WeakReference<>(st)));
        }
    }
}
