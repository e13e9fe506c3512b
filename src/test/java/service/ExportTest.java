/*
 * End-to-end Robolectric tests of exporting. export() drives the editor through the resolution
 * dialog and captures the intent it starts for VideoGeneratorActivity. Tests then deliver that
 * intent to VideoEditorService by hand, or open the generator screen and forward the service
 * intents it starts. Progress is watched through a Messenger, notification 123 and files in the
 * app's Videos folder. The helpers share at, the activity they look into, and started, the
 * captured intent.
 */
package service;

import static android.content.Intent.*;
import static app.generator.AppDriver.*;
import static app.generator.R.id.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

import android.app.*;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.*;
import android.view.*;
import android.widget.*;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import java.io.File;
import java.util.ArrayList;
import app.billing.BillingStandIn;
import app.generator.VideoGeneratorActivity;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.*;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;
import videodraft.VideoDraftParams;

/** The export as the app joins it: editor, size dialog, service, generator screen. */
@RunWith(RobolectricTestRunner.class)
public class ExportTest {
    Application app = RuntimeEnvironment.getApplication();
    /**
     * The service is created once per test. send() delivers each intent to this one instance.
     */
    ServiceController<VideoEditorService> service = Robolectric.buildService(VideoEditorService.class).create();
    app.video.editor.VideoEditorActivity editor;
    Activity at;
    Intent started;

    @After
    public void unpaid() {
        // The paid flag is static, so each test that sets it must not leak it into the next.
        BillingStandIn.setAdFreePaidForTest(false);
    }

    <T extends View> T v(int id) {
        return at.findViewById(id);
    }

    static void click(View v) {
        v.performClick();
        idleMainLooper();
    }

    static void ok() {
        // Button -1 is AlertDialog.BUTTON_POSITIVE.
        click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(-1));
    }

    void send(Intent i) {
        // Drives onStartCommand directly with flags and start id 0. No real service start is
        // involved.
        service.withIntent(i).startCommand(0, 0);
    }

    static VideoDraftParams draft(Intent i) {
        return i.getParcelableExtra("INTENT_PARAMS");
    }

    /** Editor, clips, music (clips' sound at 0); Export, "always ask" off, 720: what it starts. */
    Intent export() throws Exception {
        decoders();
        at = editor = openEditor(clip("clip1.mp4"), clip("clip2.mp4"));
        giveSurface(editor);
        waitFor(() -> this.<TextView>v(toolbar_title).length() > 0);
        Uri music = clip("music.wav");
        // The music gets a 500 ms length before it is added, so the editor can read its duration.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, music), new ShadowMediaPlayer.MediaInfo(500, 0));
        editor.addMusic(music);
        editor.onVolumeChanged(0);
        click(v(btn_export));
        var asked = (DialogFragment) editor.getSupportFragmentManager().findFragmentByTag("videoResoDialog");
        // The dialog is given the untrimmed total of both clips, 8534 ms.
        assertEquals(8534, asked.requireArguments().getInt("BUNDLE_VIDEO_LENGTH"));
        var dialog = (AlertDialog) asked.requireDialog();
        click(((ViewGroup) dialog.findViewById(custom)).getChildAt(0));
        dialog.getListView().performItemClick(null, 1, 1);
        // started keeps the captured intent itself. Later tests compare against it and return
        // results to it.
        started = shadowOf(editor).getNextStartedActivityForResult().intent;
        return new Intent(started); // Android hands over a copy
    }

    /** The generator screen; its service intents delivered. */
    ActivityController<VideoGeneratorActivity> screen(Intent intent) {
        var screen = Robolectric.buildActivity(VideoGeneratorActivity.class, intent).setup();
        at = screen.get();
        // Starts from the screen are queued, not run. Each one is sent to the service in turn
        // until none remain.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; idleMainLooper()) {
            send(i);
        }
        return screen;
    }

    ShadowNotificationManager notes() {
        return shadowOf(app.getSystemService(NotificationManager.class));
    }

    /** What notification 123 opens. */
    Intent noti() throws Exception {
        // The service posts notification 123 from its own thread, so this polls for it.
        while (notes().getNotification(123) == null) {
            Thread.sleep(5);
        }
        // Returns the intent saved in the notification's content PendingIntent.
        return shadowOf(notes().getNotification(123).contentIntent).getSavedIntent();
    }

    String chosen() {
        // Share and open go through a chooser, so the action is read from its EXTRA_INTENT.
        return shadowOf(at).getNextStartedActivity().<Intent>getParcelableExtra(EXTRA_INTENT).getAction();
    }

    @Test
    public void editorStartsTheExport() throws Exception {
        export();
        // The chosen size is saved as the string "720".
        assertEquals("720", common.PrefsHelper.getInstance().getString("PREF_OUTPUT_VIDEO_SIZE", ""));
        assertEquals(VideoGeneratorActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(720, draft(started).outputHeight);
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnResume(editor);
        // After resume, with "always ask" off, export starts the activity without showing the
        // dialog again.
        click(v(btn_export)); // not asked now
        assertNotNull(shadowOf(editor).getNextStartedActivityForResult());
    }

    @Test
    public void serviceExportsTheDraft() throws Exception {
        Intent intent = export();
        // The draft is edited on the copy export() returned, so the service sees a first clip
        // starting at 1 s.
        draft(intent).videoModels.get(0).startMs = 1000;
        var got = new ArrayList<Message>();
        // Message.obtain(m) copies each message, because the looper reuses the original after
        // dispatch.
        var me = new Messenger(new Handler(Looper.getMainLooper(), m -> got.add(Message.obtain(m))));
        send(new Intent("ACTION_CONNECT").putExtra("INTENT_MESSENGER", me));
        send(intent.setAction("ACTION_START").putExtra("INTENT_MESSENGER", me));
        assertEquals(2, noti().getIntExtra("INTENT_SERVICE_STATUS", 0)); // working
        waitFor(() -> got.get(got.size() - 1).what == 5);
        assertEquals("012", "" + got.get(0).what + got.get(1).what + got.get(2).what);
        // The last message carries the output path, which must match the one in the notification.
        String out = (String) got.get(got.size() - 1).obj;
        assertEquals(out, noti().getStringExtra("INTENT_OUT_PATH"));
        File file = new File(Uri.parse(out).getPath());
        assertEquals(app.getExternalFilesDir("Videos"), file.getParentFile());
        // the muxer stand-in writes raw samples; sound first, 16-bit at the music's 8 kHz
        byte[] mp4 = java.nio.file.Files.readAllBytes(file.toPath());
        // Trimmed length: 8.534 − 1.0 = 7.534 s, × 8000 samples/s × 2 bytes ≈ 120 544 bytes,
        // within 200.
        assertEquals(7.534 * 8000 * 2, mp4.length, 200); // the trimmed length
        assertEquals(1, mp4[0]); // faded in
        // Byte 40001 is the high byte of sample 20 000, 2.5 s in. That is well past the 500 ms
        // music, so the music must have been repeated.
        assertEquals(0x20, mp4[40001]); // the music (0x2000) repeated, at its volume
    }

    @Test
    public void cancelStopsTheExport() throws Exception {
        send(export().setAction("ACTION_START"));
        send(new Intent("ACTION_CANCEL"));
        waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
        // Cancelling also clears the notification.
        assertTrue(notes().getAllNotifications().isEmpty());
    }

    @Test
    public void backWhileRunningAsksToCancel() throws Exception {
        // The notification's intent is delivered to the running screen as a new intent.
        screen(export()).newIntent(noti()); // the user taps the notification
        at.onBackPressed();
        ok();
        // Confirming the dialog makes the screen start the service with ACTION_CANCEL. The test
        // delivers it.
        Intent cancel = shadowOf(app).getNextStartedService();
        assertEquals("ACTION_CANCEL", cancel.getAction());
        send(cancel);
        waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void screenFollowsTheExportToItsVideo() throws Exception {
        screen(export());
        com.android.view.ProgressWheel wheel = v(progress_wheel);
        assertTrue(wheel.isSpinning());
        File[] made;
        // The service writes from its own thread, so this polls the folder until the output file
        // appears.
        while ((made = app.getExternalFilesDir("Videos").listFiles()).length == 0) {
            Thread.sleep(5);
        }
        String path = made[0].getPath(); // what the phone reads from it
        for (int key : new int[] {9, 18, 19}) {
            // Metadata and a frame are registered for the file's path, so the screen can read the
            // finished video.
            ShadowMediaMetadataRetriever.addMetadata(path, key, "720");
        }
        ShadowMediaMetadataRetriever.addFrame(path, 1, Bitmap.createBitmap(9, 9, Bitmap.Config.ARGB_8888));
        waitFor(() -> !wheel.isSpinning()); // a percent
        click(v(cancel_button));
        ok();
        // Cancel on the screen sends the user home but starts no cancel intent, so the export
        // keeps running.
        assertTrue(shadowOf(at).getNextStartedActivity().hasCategory(CATEGORY_HOME));
        assertNull(shadowOf(app).getNextStartedService()); // the task goes on
        waitFor(() -> v(thumbnail).isShown());
        click(v(result_button));
        VideoView video = v(video_view);
        shadowOf(video).setDuration(8000);
        shadowOf(video).getOnPreparedListener().onPrepared(new android.media.MediaPlayer());
        assertFalse(v(play_icon).isShown());
        video.dispatchTouchEvent(MotionEvent.obtain(0, 0, 0, 0, 0, 0));
        assertTrue(v(play_icon).isShown() && !video.isPlaying());
        View bar = v(video_progress);
        // An ACTION_UP at a quarter of the bar's width seeks to 8000 / 4 = 2000 ms.
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, 1, bar.getWidth() / 4f, 1, 0));
        assertEquals(2000, video.getCurrentPosition());
        click(v(back_btn));
        assertFalse(video.isShown());
        // a placeholder banner; unpaid, so the upgrade is offered, through the store
        assertEquals("Ad", ((TextView) this.<ViewGroup>v(ad_container).getChildAt(1)).getText());
        click(v(retry_button));
        assertEquals("The store is not available.", ShadowToast.getTextOfLatestToast());
        ShadowActivity shadow = shadowOf(at);
        shadow.clickMenuItem(action_path);
        // The path action reports the file's path in a toast.
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith(path));
        shadow.clickMenuItem(action_share);
        assertEquals(ACTION_SEND, chosen());
        shadow.clickMenuItem(action_open);
        assertEquals(ACTION_VIEW, chosen());
        shadow.clickMenuItem(action_done);
        // The screen's result is handed back to the editor by hand, which then finishes.
        shadowOf(editor).receiveResult(started, shadow.getResultCode(), shadow.getResultIntent());
        assertTrue(editor.isFinishing());
    }

    @Test
    public void failureOffersTheReportAndItsNotificationShowsIt() throws Exception {
        Intent intent = export();
        // Deleting the second clip's file under Movies makes the export fail.
        new File(app.getExternalFilesDir("Movies"), "clip2.mp4").delete();
        screen(intent);
        waitFor(() -> v(retry_button).isShown());
        ok();
        // Confirming the failure dialog opens a chooser for an ACTION_SENDTO intent.
        assertEquals(ACTION_SENDTO, chosen());
        BillingStandIn.setAdFreePaidForTest(true);
        // Opening the screen again from the notification shows the failed state. With the paid
        // flag set, no banner is shown.
        screen(noti());
        assertTrue(v(retry_button).isShown()); // failed
        assertFalse(v(ad_container).isShown()); // paid: no banner
    }
}
