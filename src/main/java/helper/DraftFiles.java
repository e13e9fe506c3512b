package helper;

import android.util.Pair;

import java.io.File;

import app.generator.EditorApp;

/**
 * Where drafts live: one folder each, named prefix + id, holding the draft file and its
 * thumbnail.
 */
public final class DraftFiles {
    private DraftFiles() {
    }

    /** A new draft folder with the next free id, and the draft file (not yet written) in it. */
    public static Pair<File, Integer> createDraftFile(String prefix) {
        File root = new File(EditorApp.getContext().getFilesDir(), "drafts");
        int id = 1;
        String[] names = root.list();
        if (names != null) {
            for (String name : names) {
                if (name.startsWith(prefix)) {
                    try {
                        id = Math.max(id, Integer.parseInt(name.substring(prefix.length())) + 1);
                    } catch (NumberFormatException e) {
                        // another kind of folder
                    }
                }
            }
        }
        File folder = new File(root, prefix + id);
        folder.mkdirs();
        return new Pair<>(new File(folder, "draft.dat"), id);
    }
}
