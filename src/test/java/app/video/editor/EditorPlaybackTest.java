/*
 * Robolectric tests of the editor's preview across two clips: play, pause and replay; seeking
 * between clips; trimming the clip that is playing; back navigation; and refusing input that is
 * not video. open() waits for the toolbar title before any test starts. Player state comes from
 * the activity's videoPlayer field by reflection. Seek bars are driven by setting their progress,
 * calling their listener as a user change, and then idling the main looper.
 */
package app.video.editor;

import static app.generator.AppDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.generator.R;
import gl.VideoGlView;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import media.ImageModel;
import model.VideoModel;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import trim.TrimFragment;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Player;
import menu.MainFragment;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class EditorPlaybackTest {
    private VideoEditorActivity editor;
    private SeekBar seekBar;

    @Before
    public void open() throws Exception {
        decoders();
        editor = openEditor(clip("clip1.mp4"), clip("clip2.mp4"));
        giveSurface(editor);
        seekBar = editor.findViewById(R.id.seekBar);
        // The title is only set once the clips' total length is known. Tests start after that, so
        // durations are ready.
        waitFor(() -> title().length() > 0);
    }

    private String title() {
        return ((TextView) editor.findViewById(R.id.toolbar_title)).getText().toString();
    }

    private ExoPlayer player() {
        return ReflectionHelpers.getField(editor, "videoPlayer");
    }

    @Test
    public void opensTheClipsInOnePreview() {
        assertTrue(editor.getSupportFragmentManager().findFragmentById(R.id.menu_container) instanceof MainFragment);
        // Both clips together read as 8.5 s. The seek bar starts at zero.
        assertEquals("8.5 s", title());
        assertEquals(0, seekBar.getProgress());
    }

    @Test
    public void playsPausesAndReplaysAcrossClips() throws Exception {
        click(R.id.play_icon);
        assertEquals(View.GONE, editor.findViewById(R.id.play_icon).getVisibility());
        // Playing runs into the second media item. Replay then puts playback back on item 0 with
        // progress under 30.
        waitFor(() -> player().getCurrentMediaItemIndex() == 1 && seekBar.getProgress() > 40);
        click(R.id.pause_icon);
        assertFalse(player().getPlayWhenReady());
        click(R.id.replay_icon);
        assertTrue(player().getPlayWhenReady());
        waitFor(() -> player().getCurrentMediaItemIndex() == 0 && seekBar.getProgress() < 30);
    }

    @Test
    public void seeksAcrossClipsAndTrimsTheClipPlaying() throws Exception {
        VideoModel[] clips = ReflectionHelpers.getField(editor, "videoModels");
        // Brightness is set directly on the second clip's model. It later shows up in the drawn
        // state once the preview is in that clip.
        clips[1].brightness = 0.25f;
        // A one-element array lets the anonymous listener count discontinuities.
        int[] seeks = {0};
        player().addListener(new Player.Listener() {
            @Override
            public void onPositionDiscontinuity(Player.PositionInfo old, Player.PositionInfo now, int reason) {
                seeks[0]++;
            }
        });
        drag(seekBar, 20);
        drag(seekBar, 60); // parked behind the first seek, then issued once
        waitFor(() -> player().getCurrentMediaItemIndex() == 1
                && Math.abs(player().getCurrentPosition() - 2120) < 100);
        waitFor(() -> !ReflectionHelpers.<Boolean>getField(editor, "isSeeking"));
        // Exactly two discontinuities shows the second drag was neither dropped nor issued more
        // than once.
        assertEquals(2, seeks[0]);
        waitFor(() -> ((VideoGlView) ((ViewGroup) editor.findViewById(R.id.preview_container)).getChildAt(0))
                .getDrawState().brightness == 0.25f);
        click(R.id.btn_trim);
        TrimFragment trim = (TrimFragment) editor.getSupportFragmentManager().findFragmentById(R.id.menu_container);
        // The trim panel gets the length of the clip playing, 5534 ms, not the 8.5 s total.
        assertEquals(5534, trim.requireArguments().getInt(TrimFragment.BUNDLE_VIDEO_LENGTH));
        ViewGroup bars = controls(trim.requireView());
        // The second clip's length drops from 5534 to 3000 ms, so the total falls from 8.5 s to
        // 6.0 s. Setting the other bar to 1000 moves the clip's start, which takes one more second
        // off.
        drag(bars.getChildAt(3), 3000);
        assertEquals("6.0 s", title());
        drag(bars.getChildAt(1), 1000);
        assertEquals("5.0 s", title());
        assertEquals(1000, clips[1].startMs);
    }

    @Test
    public void backGoesBackThroughThePanelsThenAsksToLeave() {
        click(R.id.btn_trim);
        // Tapping the fragment bar closes the trim panel and brings back MainFragment. The next
        // back press asks for confirmation and leaves the activity open.
        click(R.id.fragment_bar);
        assertTrue(editor.getSupportFragmentManager().findFragmentById(R.id.menu_container) instanceof MainFragment);
        click(R.id.btn_back);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(editor.isFinishing());
    }

    @Test
    public void waitsForThePermissionAndRefusesAFileWithNoVideo() throws Exception {
        File notes = new File(editor.getFilesDir(), "notes.txt");
        Files.write(notes.toPath(), "no video".getBytes());
        // The permission is denied before the second activity opens, so it holds back its layout.
        // The seek bar is therefore absent until grantAsked() runs.
        shadowOf(editor.getApplication()).denyPermissions(android.Manifest.permission.READ_MEDIA_VIDEO);
        VideoEditorActivity other = openWith(new ImageModel(notes.getPath(), 1));
        assertNull(other.findViewById(R.id.seekBar));
        grantAsked(other);
        refused(other);
        // an entry that is not a video (a still image), beside a clip
        refused(openWith(new ImageModel(clip("clip1.mp4").toString(), 1), new ImageModel(notes.getPath(), 2)));
    }

    private VideoEditorActivity openWith(ImageModel... files) {
        // The files reach the activity as the INTENT_IMAGE_MODELS parcelable list extra.
        return Robolectric.buildActivity(VideoEditorActivity.class, new Intent(editor, VideoEditorActivity.class)
                .putParcelableArrayListExtra("INTENT_IMAGE_MODELS", new ArrayList<>(List.of(files)))).setup().get();
    }

    private static void refused(VideoEditorActivity other) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Not Valid Video File",
                ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        // Confirming the dialog is what finishes the activity. idle() lets that run before the
        // check.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(other.isFinishing());
    }

    private static void drag(View bar, int value) {
        ((SeekBar) bar).setProgress(value);
        // setProgress() alone reports a non-user change. The listener is called again with
        // fromUser true, as a finger drag would.
        shadowOf((SeekBar) bar).getOnSeekBarChangeListener().onProgressChanged((SeekBar) bar, value, true);
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private void click(int id) {
        editor.findViewById(id).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }
}
