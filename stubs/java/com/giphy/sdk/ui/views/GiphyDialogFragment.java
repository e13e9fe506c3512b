package com.giphy.sdk.ui.views;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.giphy.sdk.core.models.Media;
import com.giphy.sdk.ui.GPHContentType;
import com.giphy.sdk.ui.GPHSettings;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the Giphy SDK's picker dialog: the GIF service is outside code, so this lists the
 * GIFs (.gif) and sticker images (.png, .webp) of one local folder, getExternalFilesDir(null)/gifs,
 * as far as the settings' content types allow. A tap hands the item to the listener (with no
 * search term) and closes the dialog.
 */
public class GiphyDialogFragment extends DialogFragment {
    public static final Companion Companion = new Companion();

    /** Told of the item picked, of a search made and of the dialog closed without a pick. */
    public interface GifSelectionListener {
        void onGifSelected(Media media, String searchTerm, GPHContentType selectedContentType);

        void didSearchTerm(String term);

        void onDismissed(GPHContentType selectedContentType);
    }

    public static final class Companion {
        /** A new dialog with the settings and the title; the flag is not used. */
        public GiphyDialogFragment newInstance(GPHSettings settings, String title, boolean flag) {
            GiphyDialogFragment dialog = new GiphyDialogFragment();
            dialog.settings = settings;
            dialog.title = title;
            return dialog;
        }
    }

    private GPHSettings settings = new GPHSettings();
    private String title;
    private GifSelectionListener listener;

    /** Sets the listener. */
    public void setGifSelectionListener(GifSelectionListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        List<GPHContentType> types = Arrays.asList(settings.getMediaTypeConfig());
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
        GPHContentType type = typeOf(file);
        if (listener != null) {
            String id = file.getName().replaceFirst("\\.[^.]*$", "");
            listener.onGifSelected(new Media(id, type.name(), file), null, type);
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
    private static GPHContentType typeOf(File file) {
        String name = file.getName().toLowerCase();
        if (name.endsWith(".gif")) {
            return GPHContentType.gif;
        }
        return name.endsWith(".png") || name.endsWith(".webp") ? GPHContentType.sticker : null;
    }
}
