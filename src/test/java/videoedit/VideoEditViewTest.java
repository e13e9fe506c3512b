/*
 * Exercises VideoEditView under Robolectric: dragging, locking and removing text overlays,
 * restoring locked overlays from a draft into a view of another size, and the GL path from surface
 * creation through effects, an image overlay and a video frame to the thumbnail. A proxy listener
 * stores each call's first argument under its method name in got, which the tests read back; the
 * render test polls because the draw state changes on the renderer's thread.
 */
package videoedit;

import static android.view.MotionEvent.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.*;

import android.graphics.*;
import android.os.Looper;
import app.image.FileImage;
import data.OverlayData;
import gl.VideoGlView.DrawState;
import java.lang.ref.WeakReference;
import java.lang.reflect.Proxy;
import java.util.*;
import java.util.function.BooleanSupplier;
import lut.LutProvider;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowSurfaceView.FakeSurfaceHolder;
import overlay.TextOverlay;
import render.SurfaceListener;
import videodraft.VideoDraftParams;

@RunWith(RobolectricTestRunner.class)
public class VideoEditViewTest {
    /** Listener calls: name to last argument. */
    private final Map<String, Object> got = Collections.synchronizedMap(new HashMap<>());
    /**
     * Methods returning double answer 1.0: a proxy returning null for a primitive return type
     * throws NullPointerException.
     */
    private final SurfaceListener listener = (SurfaceListener) Proxy.newProxyInstance(
            getClass().getClassLoader(), new Class<?>[]{SurfaceListener.class}, (p, m, a) -> {
                // Calls without arguments are stored as null; the map is synchronized since the
                // renderer thread calls in too.
                got.put(m.getName(), a == null ? null : a[0]);
                return m.getReturnType() == double.class ? 1.0 : null;
            });
    private final VideoEditView view = newView(400, 400);

    private VideoEditView newView(int w, int h) {
        VideoEditView v = new VideoEditView(RuntimeEnvironment.getApplication(), listener, new StringBuilder());
        v.layout(0, 0, w, h);
        return v;
    }

    private void touch(int action, float x, float y) {
        view.onTouchEvent(obtain(0, 0, action, x, y, 0));
    }

    @Test
    public void touch() {
        view.setOnClickListener(v -> got.put("click", v));
        view.addText("Hi");
        TextOverlay text = view.getTextOverlays().get(0);
        assertSame(text, got.get("onOverlayAdded"));
        // The press lands on the new text near the view's centre and selects it.
        touch(ACTION_DOWN, 205, 203);
        assertSame(text, got.get("onOverlayChanged"));
        touch(ACTION_MOVE, 235, 213);
        touch(ACTION_UP, 235, 213);
        // The finger moved 30 right and 10 down, and the text is expected at exactly that offset,
        // with no click fired for a drag.
        assertEquals("30.0 10.0", text.getX() + " " + text.getY());
        assertNull(got.get("click"));
        text.setLocked(true);
        // A locked overlay is not picked up, so onOverlayChanged must still read null and the
        // release falls through to the view's click listener.
        touch(ACTION_DOWN, 235, 213);
        assertNull(got.get("onOverlayChanged"));
        touch(ACTION_UP, 235, 213);
        assertSame(view, got.get("click"));
        view.removeTextOverlay(text);
        assertSame(text, got.get("onOverlayRemoved"));
        assertEquals(0, view.getLayoutCount());
    }

    @Test
    public void restore() {
        view.addText("A");
        TextOverlay text = view.getTextOverlays().get(0);
        // The expected 50, -20 is both coordinates halved, matching the width ratio 200/400; 112
        // is 200 divided by 16/9, rounded down, and rotation reads 0 because the target view has
        // overlay rotation off.
        text.setPosition(100, -40);
        text.setRotation(0.5f);
        VideoDraftParams draft = new VideoDraftParams();
        draft.lockedTextOverlays = List.of(new OverlayData(text));
        VideoEditView other = newView(200, 112);
        other.setEnableOverlayRotate(false);
        other.restoreDraft(draft, 16 / 9f);
        TextOverlay restored = other.getTextOverlays().get(0);
        assertEquals("50.0 -20.0 0.0", restored.getX() + " " + restored.getY() + " " + restored.getRotation());
    }

    @Test
    public void render() throws Exception {
        FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
        holder.getCallbacks().forEach(c -> c.surfaceCreated(holder));
        holder.emitSurfaceChanged(PixelFormat.RGBA_8888, 400, 400);
        await(() -> s() != null && got.containsKey("onPreviewChanged"));
        // Effect 1 at 40 is expected as vignette 0.4; effect 4 at 8 then sets pixel size 8 and
        // clears the vignette, so one effect replaces the other.
        view.applyEffect(1, 40);
        await(() -> s().vignette == 0.4f && s().pixelSize == 1);
        view.applyEffect(4, 8);
        await(() -> s().vignette == 0 && s().pixelSize == 8);
        LutProvider warm = new LutProvider(1, "Warm");
        view.applyEffectParam(1, 5, warm);
        // A parameter of 5 is expected as look strength 0.5.
        await(() -> s().look == warm && s().lookStrength == 0.5f);
        // The bitmap is built in memory, so the file "x" is never read.
        view.applyImage(new FileImage("x") {
            public Bitmap getBitmap() {
                return Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
            }
        });
        await(() -> s().overlays.equals(view.getVideoOverlays()) && view.getDrawMode() == 2);
        // Posting a frame to the SurfaceTexture the view handed to onSurfaceReady stands for a
        // decoded video frame arriving.
        callStaticMethod(SurfaceTexture.class, "postEventFromNative",
                ClassParameter.from(WeakReference.class, new WeakReference<>(got.get("onSurfaceReady"))));
        await(() -> s().videoFrames == 1 && Boolean.TRUE.equals(got.get("onPlayingChanged")));
        view.setRendering(false);
        // Stopping rendering is expected to produce a thumbnail as wide as the 400-pixel surface.
        await(() -> got.get("onThumbnailGenerated") instanceof Bitmap b && b.getWidth() == 400);
    }

    private DrawState s() {
        return view.getDrawState();
    }

    /** The renderer runs on its GLThread: wait in real time. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Each pass checks the condition, fails after 5 s, and idles the main looper so callbacks
        // posted there run before the next 10 ms sleep.
        for (long end = System.currentTimeMillis() + 5000; !condition.getAsBoolean(); Thread.sleep(10)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
