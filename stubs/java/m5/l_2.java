package m5;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.giphy.sdk.core.models.Media;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the Giphy SDK's picker dialog (GiphyDialogFragment, obfuscated m5.l_2): the GIF
 * service is outside code, so this lists the GIFs (.gif) and sticker images (.png, .webp) of one
 * local folder, getExternalFilesDir(null)/gifs, as far as the settings' types allow. A tap hands
 * the item to the listener and closes the dialog.
 */
public class l_2 extends DialogFragment {
    public static final Companion F1 = new Companion();

    /** c: an item was picked; a: a search was made; b: a content type was chosen. */
    public interface b_2 {
        void c(Media media, String type, f5.d_2 provider);

        void a(String query);

        void b(f5.d_2 provider);
    }

    public static final class Companion {
        /** A new dialog with the settings and the title; the flag is not used. */
        public l_2 a(f5.i_2 settings, String title, boolean flag) {
            l_2 dialog = new l_2();
            dialog.settings = settings;
            dialog.title = title;
            return dialog;
        }
    }

    private f5.i_2 settings = new f5.i_2();
    private String title;
    private b_2 listener;

    /** Sets the listener. */
    public void f4(b_2 listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        List<f5.d_2> types = Arrays.asList(settings.getTypes());
        File[] all = new File(requireContext().getExternalFilesDir(null), "gifs").listFiles();
        List<File> files = new ArrayList<>();
        if (all != null) {
            Arrays.sort(all);
            for (File file : all) {
                if (types.contains(typeOf(file))) {
                    files.add(file);
                }
            }
        }
        String[] names = new String[files.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = files.get(i).getName();
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext()).setTitle(title);
        if (names.length == 0) {
            builder.setMessage("No GIFs or stickers in the gifs folder.");
        }
        return builder.setItems(names, (dialog, which) -> onPicked(files.get(which))).create();
    }

    private void onPicked(File file) {
        f5.d_2 provider = typeOf(file);
        if (listener != null) {
            String id = file.getName().replaceFirst("\\.[^.]*$", "");
            listener.c(new Media(id, provider.name(), file), provider.name(), provider);
        }
        close();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        close();
    }

    /** Closes through the back stack entry the screen added the dialog with. */
    private void close() {
        getParentFragmentManager().popBackStack();
    }

    /** gif for .gif, sticker for .png and .webp, null for any other file. */
    private static f5.d_2 typeOf(File file) {
        String name = file.getName().toLowerCase();
        if (name.endsWith(".gif")) {
            return f5.d_2.gif;
        }
        return name.endsWith(".png") || name.endsWith(".webp") ? f5.d_2.sticker : null;
    }
}
