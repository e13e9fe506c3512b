package app.generator;

import static app.generator.AppDriver.*;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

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
        editor.findViewById(R.id.btn_music).performClick();
        System.out.println("SCREEN " + screenshot(editor, "03-music-panel"));
        for (int i = 0; i < 2; i++) {
            editor.findViewById(R.id.btn_back).performClick();
            org.robolectric.shadows.ShadowLooper.idleMainLooper();
        }
        // the exit dialog's window drawn over the editor's
        View root = editor.getWindow().getDecorView();
        View dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(screen);
        root.draw(canvas);
        canvas.drawARGB(128, 0, 0, 0);
        canvas.translate((root.getWidth() - dialog.getWidth()) / 2f, (root.getHeight() - dialog.getHeight()) / 2f);
        dialog.draw(canvas);
        File shot = new File("target/screens/04-exit-dialog.png");
        try (FileOutputStream out = new FileOutputStream(shot)) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("SCREEN " + shot);
    }
}
