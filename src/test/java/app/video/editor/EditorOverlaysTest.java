/*
 * Robolectric tests that drive the video editor through its panels and touch input, then check
 * what the GL preview was asked to draw. open() sets up each test on the same two clips. Every
 * action idles the main looper so that fragment transactions and posted work finish before the
 * next step. Drawing happens asynchronously, so drawn() polls the view's DrawState until a
 * predicate holds. Handles, overlay scale and rotation are read back directly.
 */
package app.video.editor;

import static android.view.MotionEvent.*;
import static app.generator.AppDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.util.ReflectionHelpers.*;

import android.view.*;
import app.generator.R;
import com.giphy.sdk.ui.views.GiphyDialogFragment;
import gl.VideoGlView.DrawState;
import java.util.*;
import java.util.function.Predicate;
import media.ImageProvider;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import overlay.*;

@RunWith(RobolectricTestRunner.class)
public class EditorOverlaysTest {
  /**
   * M and P are the two fragment containers that panel() and in() look into; tests pass them to
   * say where a panel is expected.
   */
  static final int M = R.id.menu_container, P = R.id.picker_container;
  /**
   * effects() compares DrawState looks with == against entries of this list, so the editor must
   * hand out the same instances that this call returns.
   */
  List<ImageProvider> looks = video.VideoHelper.loadLooks(false, false);
  VideoEditorActivity ed;
  editview.EditView v;
  View left;

  @Before
  public void open() throws Exception {
    decoders();
    ed = openEditor(clip("clip1.mp4"), clip("clip2.mp4"));
    giveSurface(ed);
    v = ed.editView;
    // The left handle is looked up once; drag() moves it and editOverlay() checks its position.
    left = ed.findViewById(R.id.left_handle);
  }

  @Test
  public void text() throws Exception {
    // On this page, child 0 takes the text and child 2 submits it. The resulting overlay is then
    // the first entry of getTextOverlays().
    var page = panel(R.id.btn_audio, P, picker.AudioFragment.class);
    ((android.widget.EditText) page.getChildAt(0)).setText("Hi");
    page.getChildAt(2).performClick();
    var t = v.getTextOverlays().get(0);
    drawn(s -> s.overlays.contains(t) && t.getText().equals("Hi"));
    var style = panel(EditorIds.textButton, M, panels.TextStyleFragment.class);
    // Rows advance by two, so rows 1, 3, 5 and 7 get choices 2, 2, 1 and 1. The even children are
    // never tapped.
    for (int row = 1; row < 8; row += 2) {
      tap(style, row, row < 5 ? 2 : 1); // red, right, black, serif
    }
    // The colors are compared as ARGB ints, so opaque red is 0xffff0000. All four values sit in
    // one array, so a failure shows them together.
    assertArrayEquals(new int[]{0xffff0000, 2, 0xff000000, R.font.dejavu_serif},
        new int[]{t.getTextColor(), t.getAlign(), t.getBackgroundColor(), t.getFontResId()});
  }

  @Test
  public void stickers() throws Exception {
    pick(0, 1);
    // equals() on the lists also checks order: the two picked stickers must be drawn in the order
    // getStickerOverlays() returns them.
    drawn(s -> s.overlays.size() == 2 && s.overlays.equals(v.getStickerOverlays()));
  }

  @Test
  public void gif() throws Exception {
    // The decoded bytes are written to the app's gifs folder as a.gif, which gives the GIF dialog
    // exactly one local entry.
    java.nio.file.Files.write(new java.io.File(ed.getExternalFilesDir("gifs"), "a.gif").toPath(),
        Base64.getDecoder().decode("R0lGODlhAQABAIAAAAAAAP///yH5BAEAAAAALAAAAAABAAEAAAIBRAA7"));
    // Container 0 matches a fragment added without a container view, which is how in(0) finds the
    // dialog fragment.
    panel(R.id.btn_gif, 0, GiphyDialogFragment.class);
    ((androidx.appcompat.app.AlertDialog) ((GiphyDialogFragment) in(0)).getDialog()).getListView().performItemClick(null, 0, 0);
    var spinner = ed.findViewById(R.id.loading_view);
    // The spinner is already showing straight after the click, before any sticker exists, so the
    // load finishes later and waitFor() polls for both conditions.
    assertTrue(spinner.isShown());
    waitFor(() -> !v.getStickerOverlays().isEmpty() && !spinner.isShown());
    // The sticker points at a copy named gif_a.gif under the cache folder, not at the file written
    // above.
    assertTrue(v.getStickerOverlays().get(0).getPath().endsWith("cache/gif_a.gif"));
  }

  @Test
  public void editOverlay() throws Exception {
    pick(0);
    var s = v.getStickerOverlays().get(0);
    // A tap at the preview centre lands on the new sticker, which selects it and opens
    // OverlayEditorFragment.
    touch(0, 0);
    View right = ed.findViewById(R.id.right_handle);
    assertTrue(in(M) instanceof editor.OverlayEditorFragment);
    // Integer division is used. For example, with a base width of 100, a view 300 wide and a
    // handle 20 wide: w = 50 and c = 150 - 10 = 140. That puts the left handle at (190, 190) and
    // the right one at (90, 90), within 1 px.
    float w = s.getBaseWidth() / 2, c = v.getWidth() / 2 - left.getWidth() / 2; // square
    assertArrayEquals(new float[]{c + w, c + w, c - w, c - w},
        new float[]{left.getX(), left.getY(), right.getX(), right.getY()}, 1);
    drag(s, 2, 90);
    is(s, 2, 90);
    // A tap away from the sticker deselects it. Both handles are parked at x = -3000 and the menu
    // falls back to MainFragment.
    touch(150, 150);
    assertTrue(left.getX() == -3000 && in(M) instanceof menu.MainFragment);
    touch(0, 0);
    // After reselecting, a bare ACTION_DOWN on the right handle is enough to remove the sticker;
    // nothing more is drawn.
    right.dispatchTouchEvent(obtain(0, 0, ACTION_DOWN, 0, 0, 0));
    drawn(st -> st.overlays.isEmpty() && right.getX() == -3000);
  }

  @Test
  public void effects() throws Exception {
    tap(panel(R.id.btn_effect, M, panels.ImageFragment.class), 0, 1);
    drawn(s -> s.look == looks.get(1) && s.lookStrength == 1);
    // The listener is invoked by reflection, so the parameter types must match exactly: (int,
    // ImageProvider).
    callInstanceMethod(ed, "onLookSelected", // menu.EffectFragment's listener
        ClassParameter.from(int.class, 3), ClassParameter.from(ImageProvider.class, looks.get(3)));
    drawn(s -> s.look == looks.get(3));
    var fx = panel(EditorIds.effectButton, M, panels.EffectFragment.class);
    effect(fx, 1, s -> s.vignette == 0.5f);
    // Choosing type 4 after type 1 brings the vignette back to 0 as it sets the pixel size.
    effect(fx, 4, s -> s.vignette == 0 && s.pixelSize == 10);
    effect(fx, 2, s -> s.blendImage != null);
    // Choice 3 of row 0 opens a sub-panel. Its choice row is the first child of the panel's second
    // child, and choice 2 there sets effectLook.
    tap(fx, 0, 3);
    tap(controls(((ViewGroup) fx.getChildAt(1)).getChildAt(0)), 0, 2);
    drawn(s -> s.effectLook == looks.get(2));
    // Row -1 makes tap() treat the panel itself as the choice row.
    tap(panel(EditorIds.audioButton, M, panels.AudioFragment.class), -1, 1);
    drawn(s -> s.overlays.size() == 1 && ed.getDrawMode() == 2);
  }

  @Test
  public void ratio() throws Exception {
    ratio169();
    waitFor(() -> v.getHeight() == 180);
    assertEquals(1, ed.getDraftParams().ratioIndex);
  }

  @Test
  public void rules() throws Exception {
    ed.onTextEntered("a");
    // pick() returns the cap read from the picker's arguments, here 9.
    assertEquals(9, pick(0));
    var s = v.getStickerOverlays().get(0);
    // The tap at (40, 40) selects the sticker rather than the text entered just before.
    touch(40, 40); // beside the text
    // The drag turns by 93°, but the rotation reads back as 90°.
    drag(s, 1.2, 93);
    is(s, 1.2, 90);
    // Scale compounds per drag: 1.2 × 1.2 = 1.44. The rotation goes 90 + 7 = 97 and is left
    // unsnapped.
    drag(s, 1.2, 7);
    is(s, 1.44, 97);
    // 1.44 × 2.2 = 3.168 is over the limit, so neither scale nor rotation changes.
    drag(s, 2.2, 0); // past 3x
    is(s, 1.44, 97);
    ratio169();
    drag(s, 1.5, 45);
    // After the ratio change, scale still compounds (1.44 × 1.5 = 2.16), while rotation reads 0.
    is(s, 2.16, 0);
  }

  void is(OverlayItem o, double scale, double deg) {
    // Rotation is stored in radians, so the expected degrees are converted. The tolerance is 1e-4
    // for both values.
    assertArrayEquals(new double[]{scale, Math.toRadians(deg)}, new double[]{o.getScale(), o.getRotation()}, 1e-4);
  }

  int pick(int... picks) {
    var page = panel(R.id.btn_sticker, P, picker.StickerFragment.class);
    // The cap is read before any pick, from the picker fragment's own arguments.
    int max = in(P).getArguments().getInt("MAX_STICKER_COUNT");
    for (int i : picks) {
      ((ViewGroup) page.getChildAt(0)).getChildAt(i).performClick();
    }
    // Child 1 of the page confirms the picks, and idle() lets the stickers reach the edit view.
    page.getChildAt(1).performClick();
    idle();
    return max;
  }

  /** Left handle from 50 px right of the centre to f times as far, turned deg. */
  void drag(OverlayItem o, double f, double deg) {
    int[] at = new int[2];
    v.getLocationOnScreen(at);
    // x and y are the overlay's centre on screen: the view's origin, plus half its size, plus the
    // overlay offset. Example: f = 2, deg = 90 gives r = 100, so the finger goes from 50 px right
    // of the centre to 100 px below it (screen y grows downward). That means twice the distance,
    // turned 90°.
    float x = at[0] + v.getWidth() / 2 + o.getX(), y = at[1] + v.getHeight() / 2 + o.getY(), r = 50 * (float) f;
    left.dispatchTouchEvent(obtain(0, 0, ACTION_DOWN, x + 50, y, 0));
    double a = Math.toRadians(deg);
    left.dispatchTouchEvent(obtain(0, 0, ACTION_MOVE, x + r * (float) Math.cos(a), y + r * (float) Math.sin(a), 0));
    idle();
  }

  void ratio169() {
    tap(panel(R.id.btn_overlay, M, menu.OverlayFragment.class), -1, 1);
  }

  void touch(float x, float y) {
    for (int a : new int[]{ACTION_DOWN, ACTION_UP}) {
      // Coordinates are relative to the preview centre. A DOWN followed by an UP at one point
      // makes a tap.
      v.dispatchTouchEvent(obtain(0, 0, a, v.getWidth() / 2f + x, v.getHeight() / 2f + y, 0));
    }
    idle();
  }

  void effect(ViewGroup fx, int type, Predicate<DrawState> p) throws Exception {
    // The vertical tap selects effect type `type` in row 0. The sub-panel it opens is closed again
    // after the check, so later calls start from the same panel.
    tap(fx, 0, type);
    drawn(p);
    ed.onBackPressed(); // closes the sub-panel
  }

  androidx.fragment.app.Fragment in(int container) {
    return ed.getSupportFragmentManager().findFragmentById(container);
  }

  ViewGroup panel(int button, int container, Class<?> type) {
    // The button click is followed by idle() so the fragment transaction commits before the
    // container is inspected.
    ed.findViewById(button).performClick();
    idle();
    assertTrue(type.isInstance(in(container)));
    return controls(in(container).getView());
  }

  void tap(ViewGroup panel, int row, int i) { // row -1: panel
    ((base.ChoiceRow) (row < 0 ? panel : panel.getChildAt(row))).getChoice(i).performClick();
    idle();
  }

  void drawn(Predicate<DrawState> p) throws Exception {
    // getDrawState() is null until a first frame is drawn, so the predicate only runs once a state
    // exists.
    waitFor(() -> v.getDrawState() != null && p.test(v.getDrawState()));
  }

  void idle() {
    // Runs every task queued on the main looper, including ones posted by the click just made.
    Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
  }
}
