/*
 * Walks the app from launch as a user would, saving a PNG of each screen it reaches. It opens the
 * editor on two clips and plays it, then steps through the text, style, effect, ratio, sticker and
 * music panels. It brings up the exit dialog and cancels it, then exports through the generator
 * screen and the editor service. Last, it relaunches to pick the saved draft and reopen it. The
 * decoders are registered before the editor opens, and the export needs the service's start
 * intents to be fed to it by hand.
 */
package app.generator;

import static app.generator.AppDriver.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import app.video.editor.VideoEditorActivity;
import org.robolectric.*;
import org.robolectric.shadows.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start under Robolectric: `mvn -B test -Dtest=StartApp` runs it as a user would and
 * saves a PNG of each screen it reaches under target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartApp {
    @Test
    public void start() throws Exception {
        // The player reads the codec list, so the decoders have to be in it before the editor
        // opens.
        decoders();
        Uri first = clip("clip1.mp4");
        Uri second = clip("clip2.mp4");
        VideoEditorActivity editor = openEditor(first, second);
        View gl = giveSurface(editor);
        // Idles the main looper until the editor has put text in the toolbar title, so the first
        // screenshot is not of an empty editor.
        waitFor(() -> !"".contentEquals(((android.widget.TextView) editor.findViewById(R.id.toolbar_title)).getText()));
        System.out.println("EDITOR title " + ((android.widget.TextView) editor.findViewById(R.id.toolbar_title)).getText());
        System.out.println("SCREEN " + screenshot(editor, "01-editor"));
        editor.findViewById(R.id.play_icon).performClick();
        // Sleeps in real time so that the player, running on its own threads, gets some way into
        // playback before the screenshot.
        Thread.sleep(1500);
        waitFor(() -> true);
        System.out.println("SCREEN " + screenshot(editor, "02-playing"));
        // In the page shown, the first child is an EditText that gets the text, and the third
        // child is then clicked.
        ViewGroup page = show(editor, R.id.btn_audio, R.id.picker_container, "03-text");
        ((android.widget.EditText) page.getChildAt(0)).setText("Hello");
        page.getChildAt(2).performClick();
        // Picks choice 1 in the second row of the text-style menu.
        tap(show(editor, R.id.btn_text_style, R.id.menu_container, "04-text-style").getChildAt(1), 1);
        // Action 0 is ACTION_DOWN, here at the centre of the GL view, where the text overlay was
        // placed.
        gl.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, 0, gl.getWidth() / 2f, gl.getHeight() / 2f, 0));
        System.out.println("SCREEN " + screenshot(editor, "05-overlay-editor"));
        show(editor, R.id.btn_effect, R.id.menu_container, "06-filter");
        tap(show(editor, R.id.btn_effect_type, R.id.menu_container, "07-effect").getChildAt(0), 1);
        // Here the ratio panel's controls are themselves the ChoiceRow that tap expects.
        tap(show(editor, R.id.btn_overlay, R.id.menu_container, "08-ratio"), 1);
        show(editor, R.id.btn_sticker, R.id.picker_container, "09-stickers");
        editor.onBackPressed();
        editor.findViewById(R.id.btn_music).performClick();
        System.out.println("SCREEN " + screenshot(editor, "10-music-panel"));
        // Presses back until a dialog exists, idling after each press. How many presses are needed
        // depends on which panels are still open.
        while (ShadowDialog.getLatestDialog() == null) {
            editor.findViewById(R.id.btn_back).performClick();
            ShadowLooper.idleMainLooper();
        }
        System.out.println("SCREEN " + screenshot(editor, "11-exit-dialog"));
        ShadowDialog.getLatestDialog().cancel(); // the user stays
        Thread.sleep(1500); // Export ignores a tap within 1.5 s of adding a text
        // export: a size, the generator screen following the service
        editor.findViewById(R.id.btn_export).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        // The generator screen starts from a copy of the intent that the editor started for a
        // result.
        var screen = Robolectric.buildActivity(VideoGeneratorActivity.class,
                new Intent(shadowOf(editor).getNextStartedActivityForResult().intent)).setup().get();
        // The service is driven by hand: each start intent the screen sent is handed to
        // startCommand, with idling between, until none are left.
        var task = Robolectric.buildService(service.VideoEditorService.class).create();
        for (Intent sent; (sent = shadowOf(screen.getApplication()).getNextStartedService()) != null; ShadowLooper.idleMainLooper()) {
            task.withIntent(sent).startCommand(0, 0);
        }
        com.android.view.ProgressWheel wheel = screen.findViewById(R.id.progress_wheel);
        waitFor(() -> !wheel.isSpinning());
        System.out.println("SCREEN " + screenshot(screen, "12-exporting"));
        // The first file in the Videos folder is taken as the export. Its duration (8534 ms) and a
        // 720 × 720 size are registered, so the retriever has something to report about it.
        String out = screen.getExternalFilesDir("Videos").listFiles()[0].getPath(); // what the phone reads
        ShadowMediaMetadataRetriever.addMetadata(out, MediaMetadataRetriever.METADATA_KEY_DURATION, "8534");
        for (int key : new int[] {MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT}) {
            ShadowMediaMetadataRetriever.addMetadata(out, key, "720");
        }
        waitFor(() -> screen.findViewById(R.id.result_button).isShown());
        System.out.println("SCREEN " + screenshot(screen, "13-exported"));
        // back: the export left a draft, saved again; the app started again offers it, to reopen
        editor.findViewById(R.id.btn_back).performClick();
        waitFor(editor::isFinishing);
        // A fresh launcher finds the draft left by the export and offers it in a dialog, and item
        // 0 is picked.
        var start = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        System.out.println("SCREEN " + screenshot(start, "14-drafts"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        var draft = Robolectric.buildActivity(VideoEditorActivity.class, shadowOf(start).getNextStartedActivity()).setup().get();
        var view = (gl.VideoGlView) giveSurface(draft);
        // Waits until the reopened draft has drawn with its overlays restored.
        waitFor(() -> view.getDrawState() != null && !view.getDrawState().overlays.isEmpty());
        System.out.println("SCREEN " + screenshot(draft, "15-draft-reopened"));
    }

    /** A click once the last one's work is done (screenshot idles), a PNG; the panel shown. */
    private static ViewGroup show(VideoEditorActivity editor, int button, int in, String screen) throws Exception {
        // This first screenshot idles the looper so the previous click's work finishes. The second
        // one, under the same name, then replaces it with the screen after the click.
        screenshot(editor, screen);
        editor.findViewById(button).performClick();
        System.out.println("SCREEN " + screenshot(editor, screen));
        // Takes the fragment now in the given container and unwraps a ScrollView to reach its
        // controls.
        return controls(editor.getSupportFragmentManager().findFragmentById(in).getView());
    }

    private static void tap(View row, int choice) {
        ((base.ChoiceRow) row).getChoice(choice).performClick();
    }
}
