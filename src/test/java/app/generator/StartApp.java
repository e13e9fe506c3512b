package app.generator;

import static app.generator.AppDriver.*;

import android.net.Uri;
import android.view.View;

import app.video.editor.VideoEditorActivity;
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
    }
}
