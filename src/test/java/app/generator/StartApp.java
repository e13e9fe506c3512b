package app.generator;

import static app.generator.AppDriver.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import app.video.editor.VideoEditorActivity;
import org.robolectric.*;
import org.robolectric.shadows.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start under Robolectric: `mvn -B test -Dtest=StartApp` runs it as a user would and
 * saves a PNG of each screen it reaches under target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        decoders();
        Uri first = clip("clip1.mp4");
        Uri second = clip("clip2.mp4");
        VideoEditorActivity editor = openEditor(first, second);
        giveSurface(editor);
        waitFor(() -> !"".contentEquals(((android.widget.TextView) editor.findViewById(R.id.toolbar_title)).getText()));
        System.out.println("EDITOR title " + ((android.widget.TextView) editor.findViewById(R.id.toolbar_title)).getText());
        System.out.println("SCREEN " + screenshot(editor, "01-editor"));
        editor.findViewById(R.id.play_icon).performClick();
        Thread.sleep(1500);
        waitFor(() -> true);
        System.out.println("SCREEN " + screenshot(editor, "02-playing"));
        // export: a size, the generator screen following the service
        editor.findViewById(R.id.btn_export).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        var screen = Robolectric.buildActivity(VideoGeneratorActivity.class,
                new Intent(shadowOf(editor).getNextStartedActivityForResult().intent)).setup().get();
        var task = Robolectric.buildService(service.VideoEditorService.class).create();
        for (Intent sent; (sent = shadowOf(screen.getApplication()).getNextStartedService()) != null; ShadowLooper.idleMainLooper()) {
            task.withIntent(sent).startCommand(0, 0);
        }
        com.android.view.ProgressWheel wheel = screen.findViewById(R.id.progress_wheel);
        waitFor(() -> !wheel.isSpinning());
        System.out.println("SCREEN " + screenshot(screen, "03-exporting"));
        String out = screen.getExternalFilesDir("Videos").listFiles()[0].getPath(); // what the phone reads
        for (int key : new int[] {9, 18, 19}) {
            ShadowMediaMetadataRetriever.addMetadata(out, key, "720");
        }
        waitFor(() -> screen.findViewById(R.id.result_button).isShown());
        System.out.println("SCREEN " + screenshot(screen, "04-exported"));
    }
}
