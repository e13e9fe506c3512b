package app.video.editor;

import static app.generator.AppDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import app.generator.R;
import com.google.android.exoplayer2.ExoPlayer;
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
        assertEquals("8.5 s", title());
        assertEquals(0, seekBar.getProgress());
    }

    @Test
    public void playsPausesAndReplaysAcrossClips() throws Exception {
        click(R.id.play_icon);
        assertEquals(View.GONE, editor.findViewById(R.id.play_icon).getVisibility());
        waitFor(() -> player().getCurrentMediaItemIndex() == 1 && seekBar.getProgress() > 40);
        click(R.id.pause_icon);
        assertFalse(player().getPlayWhenReady());
        click(R.id.replay_icon);
        assertTrue(player().getPlayWhenReady());
        waitFor(() -> player().getCurrentMediaItemIndex() == 0 && seekBar.getProgress() < 30);
    }

    private void click(int id) {
        editor.findViewById(id).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }
}
