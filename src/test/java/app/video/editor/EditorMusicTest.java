/*
 * Drives the editor's music panel: it adds music through the system picker, rejects files that are
 * not music, and sets the start and volumes with seek bars. It also plays, pauses and rewinds
 * along with the video, and scrolls the panel. Each test opens the editor on two clips and then
 * the music panel. The static editor e and the static helpers are also used by EditorDraftTest.
 * get reads the activity's private fields by name, tap clicks by text inside the panel or by id,
 * and step moves a seek bar one key step.
 */
package app.video.editor;

import static app.generator.AppDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.*;
import android.widget.*;
import app.generator.R;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class EditorMusicTest {
    /**
     * Static so that the static helpers, and EditorDraftTest through its import, use the editor
     * that start last opened.
     */
    static VideoEditorActivity e;

    @Before
    public void open() throws Exception {
        start();
        tap(R.id.btn_music);
    }

    @Test
    public void opensThePanel() {
        Object p = e.getSupportFragmentManager().findFragmentById(R.id.menu_container);
        // The two clips give about 8.5 s of video, so any length within 99 ms of 8500 passes.
        assertEquals(8500, ((fragment.AudioFragment) p).requireArguments().getInt("BUNDLE_VIDEO_LENGTH"), 99);
    }

    @Test
    public void addsThePickedMusic() throws Exception {
        tap("Add music");
        // Add music first asks for READ_MEDIA_AUDIO, and the pick below only starts once it is
        // granted.
        assertEquals("android.permission.READ_MEDIA_AUDIO", shadowOf(e).getLastRequestedPermission().requestedPermissions[0]);
        grantAsked(e);
        pick(-1, tone());
        model.AudioClip a = get("currentAudio");
        // tone.m4a is 22050 Hz mono, 2000 ms long, starts at 0, and the start bar's maximum is its
        // 2000 ms length.
        assertEquals("[tone.m4a, 22050, 1, 2000, 0, 2000]",
                all(a.title, a.sampleRate, a.channels, a.durationUs / 1000, music().getCurrentPosition(), bar(0).getMax()));
        // An empty temp file is read and rejected, with a toast.
        pick(-1, Uri.fromFile(java.io.File.createTempFile("bad", ".mp3", e.getCacheDir())));
        assertEquals("The music you added is not valid.", ShadowToast.getTextOfLatestToast());
        // Result 0 is RESULT_CANCELED: the current music stays, and the toast count stays at the
        // one from the bad file.
        pick(0, null);
        assertSame(a, get("currentAudio"));
        assertEquals(1, ShadowToast.shownToastCount());
        // read as music, but the player cannot open it
        ShadowMediaPlayer.addException(org.robolectric.shadows.util.DataSource.toDataSource(e, tone()), new java.io.IOException());
        pick(-1, tone());
        assertNull(music());
    }

    @Test
    public void setsStartVolumesAndRemoves() throws Exception {
        pick(-1, tone());
        step(bar(0), true);
        // One step is a twentieth of the 2000 ms bar: 100 ms.
        assertEquals(100, music().getCurrentPosition());
        step(bar(1), false);
        // One step down from full volume gives 1 - 0.05 = 0.95, here for the music player.
        assertEquals(.95f, shadowOf(music()).getLeftVolume(), 0);
        step(bar(2), false);
        assertEquals(.95f, ((com.google.android.exoplayer2.Player) get("videoPlayer")).getVolume(), 0);
        tap("Remove");
        assertNull(music());
    }

    @Test
    public void playsPausesAndRewindsWithTheVideo() throws Exception {
        pick(-1, tone());
        step(bar(0), true);
        tap(R.id.play_icon);
        // waitFor idles the main looper, letting playback move past 600 ms.
        waitFor(() -> music().getCurrentPosition() > 600);
        tap(R.id.pause_icon);
        assertFalse(music().isPlaying());
        tap(R.id.replay_icon);
        assertTrue(music().isPlaying());
        // Replay goes back to the 100 ms start that was set, give or take 50 ms.
        assertEquals(100, music().getCurrentPosition(), 50);
    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "w360dp-h640dp") // the start's size
    public void scrollsToItsLowestControl() {
        View last = bar(2);
        ((ScrollView) panel().getParent()).scrollTo(0, 9999); // as far as a drag goes
        android.graphics.Rect shown = new android.graphics.Rect();
        // After scrolling to the bottom, the last volume bar is fully in view.
        assertTrue(last.getGlobalVisibleRect(shown));
        assertEquals(last.getHeight(), shown.height());
    }

    static void start() throws Exception {
        decoders();
        e = openEditor(clip("clip1.mp4"), clip("clip2.mp4"));
        giveSurface(e);
        // Waits until the editor has created its video player.
        waitFor(() -> get("videoPlayer") != null);
    }

    // 2 s mono AAC, readable
    static Uri tone() throws Exception {
        shadowOf(e.getApplication()).grantPermissions("android.permission.READ_MEDIA_AUDIO");
        // Every source the MediaPlayer opens reports 2000 ms, which matches tone.m4a.
        ShadowMediaPlayer.setMediaInfoProvider(s -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        return clip("tone.m4a");
    }

    // the system picker answers
    static void pick(int result, Uri uri) {
        tap("Add music");
        Intent asked = shadowOf(e).getNextStartedActivityForResult().intent;
        // The picker is asked for any audio type with ACTION_GET_CONTENT.
        assertEquals("audio/* " + Intent.ACTION_GET_CONTENT, asked.getType() + " " + asked.getAction());
        // The picker's answer carries the uri as data, which is null for a cancel.
        shadowOf(e).receiveResult(asked, result, new Intent().setData(uri));
        idle();
    }

    static android.media.MediaPlayer music() {
        return get("mediaPlayer");
    }

    static <T> T get(String f) {
        return org.robolectric.util.ReflectionHelpers.getField(e, f);
    }

    static String all(Object... v) {
        return java.util.Arrays.toString(v);
    }

    static ViewGroup panel() {
        return controls(e.getSupportFragmentManager().findFragmentById(R.id.menu_container).getView());
    }

    static SeekBar bar(int n) {
        // n = 0 gives child 4 (the start bar), and n = 2 gives child 8 (the video volume bar).
        return (SeekBar) panel().getChildAt(4 + 2 * n); // after title, add, remove, label
    }

    // a twentieth, as arrow keys do
    static void step(SeekBar bar, boolean up) {
        // One arrow key moves the bar by its key step, and the idle lets the panel's listener act
        // on it.
        bar.onKeyDown(up ? KeyEvent.KEYCODE_DPAD_RIGHT : KeyEvent.KEYCODE_DPAD_LEFT, null);
        idle();
    }

    static void tap(Object o) {
        java.util.ArrayList<View> v = new java.util.ArrayList<>();
        // Text is looked up among the panel's views, and the first match is clicked. Anything else
        // is treated as a view id in the activity.
        if (o instanceof String) panel().findViewsWithText(v, (String) o, View.FIND_VIEWS_WITH_TEXT);
        else v.add(e.findViewById((int) o));
        v.get(0).performClick();
        idle();
    }

    static void idle() {
        ShadowLooper.idleMainLooper();
    }
}
