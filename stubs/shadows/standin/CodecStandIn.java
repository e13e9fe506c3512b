package standin;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaCrypto;
import android.view.Surface;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowSurface;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Stands in for the device's codecs where Robolectric's pass-through ShadowMediaCodec stops
 * short: a codec made by type has the name of the platform's software codec for it
 * ("c2.android.avc.decoder") and buffers big enough for a real file's samples; an output buffer
 * released with render=true reaches the configured Surface, whose SurfaceTexture then gets a
 * frame (what the native BufferQueue does); an encoder's input surface takes one input buffer per
 * frame drawn into it (EglStandIn), and end of stream through signalEndOfInputStream.
 */
@Implements(MediaCodec.class)
public class CodecStandIn extends ShadowMediaCodec {
    private static final Map<Surface, MediaCodec> INPUT_SURFACES = new ConcurrentHashMap<>();
    @RealObject
    private MediaCodec real;
    private String name;
    private Surface surface;
    private long lastPtsUs;

    @Override
    @Implementation
    protected void __constructor__(String name, boolean nameIsType, boolean encoder) {
        CodecConfig passThrough = new CodecConfig(1 << 18, 1 << 18, (in, out) -> out.put(in));
        if (encoder) {
            addEncoder(name, passThrough);
        } else {
            addDecoder(name, passThrough);
        }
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
        // under native graphics a Surface does not know its SurfaceTexture: SurfaceTextureStandIn does
        Object shadow = surface == null ? null : Shadow.extract(surface);
        SurfaceTexture st = shadow instanceof ShadowSurface ? ((ShadowSurface) shadow).getSurfaceTexture()
                : surface == null ? null : SurfaceTextureStandIn.of(surface);
        if (render && st != null) {
            ReflectionHelpers.callStaticMethod(SurfaceTexture.class, "postEventFromNative",
                    ClassParameter.from(WeakReference.class, new WeakReference<>(st)));
        }
    }

    /** Released with a render time: rendered, as with render=true. */
    @Override
    @Implementation
    protected void releaseOutputBuffer(int index, long renderTimestampNs) {
        releaseOutputBuffer(index, true);
    }

    @Implementation
    protected Surface createInputSurface() {
        Surface input = new Surface(new SurfaceTexture(0));
        INPUT_SURFACES.put(input, real);
        return input;
    }

    @Implementation
    protected void signalEndOfInputStream() {
        queue(lastPtsUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
    }

    /** A frame drawn into an encoder's input surface becomes one input buffer at ptsUs. */
    static void frameDrawn(Surface input, long ptsUs) {
        MediaCodec codec = INPUT_SURFACES.get(input);
        if (codec != null) {
            CodecStandIn shadow = Shadow.extract(codec);
            shadow.lastPtsUs = ptsUs;
            shadow.queue(ptsUs, 0);
        }
    }

    private void queue(long ptsUs, int flags) {
        int index = real.dequeueInputBuffer(1000000);
        real.getInputBuffer(index).put((byte) 1);
        real.queueInputBuffer(index, 0, 1, ptsUs, flags);
    }
}
