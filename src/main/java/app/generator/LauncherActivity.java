/*
 * Starts the editing flow. On a fresh start it lists the drafts saved under files/drafts, newest
 * first, and either reopens one in VideoEditorActivity with its file path or launches the system
 * picker for videos. Picked uris become ImageModel entries passed to the editor. The activity
 * finishes after a draft is opened, the dialog is cancelled or the picker returns, so it only
 * routes the user onward.
 */
package app.generator;

import android.content.ClipData;
import android.content.Intent;
import android.os.Bundle;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.video.editor.VideoEditorActivity;
import dialogs.DialogBuilder;
import media.ImageModel;
import storage.DraftStorage;
import videodraft.VideoDraftParams;

/**
 * The start: offers the saved drafts, if any, then asks the system picker for videos and opens
 * the editor with them.
 */
public class LauncherActivity extends AppCompatActivity {
    /**
     * Registered in a field initializer because registerForActivityResult must be called before
     * the activity is started.
     */
    private final ActivityResultLauncher<Intent> picker = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), this::onVideosPicked);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Skipped when the activity is recreated, so the drafts dialog or picker is not launched a
        // second time; the launcher registered above still receives a pending picker result.
        if (savedInstanceState == null) {
            offerDrafts();
        }
    }

    /** The saved drafts by name, newest first, and new videos; with no draft, the picker. */
    private void offerDrafts() {
        List<String> names = new ArrayList<>();
        List<VideoDraftParams> drafts = new ArrayList<>();
        List<File> files = new ArrayList<>();
        // listFiles gives null when the folder is missing or unreadable, which is then handled
        // like having no drafts.
        File[] folders = new File(getFilesDir(), "drafts").listFiles();
        if (folders != null) {
            // Sorts by draft.dat's timestamp, newest first; a folder without draft.dat gets
            // lastModified 0 and sorts last.
            Arrays.sort(folders, (a, b) -> Long.compare(new File(b, "draft.dat").lastModified(),
                    new File(a, "draft.dat").lastModified()));
            for (File folder : folders) {
                File file = new File(folder, "draft.dat");
                // A folder whose draft fails to load adds to none of the three lists, so names,
                // drafts and files stay aligned by index.
                try {
                    VideoDraftParams draft = DraftStorage.load(file);
                    names.add(draft.draftName);
                    drafts.add(draft);
                    files.add(file);
                } catch (Exception e) {
                    // no draft saved in this folder, or not readable
                }
            }
        }
        if (drafts.isEmpty()) {
            pickVideos();
            return;
        }
        // The extra last entry has index drafts.size(); with two drafts, for example, items 0 and
        // 1 open drafts and item 2 opens the picker.
        names.add("New videos");
        new DialogBuilder(this).setTitle("Drafts")
                .setItems(names.toArray(new String[0]), (dialog, which) -> {
                    if (which < drafts.size()) {
                        startActivity(new Intent(this, VideoEditorActivity.class)
                                .putExtra("INTENT_DRAFT", drafts.get(which))
                                .putExtra("INTENT_DRAFT_PATH", files.get(which).getPath()));
                        finish();
                    } else {
                        pickVideos();
                    }
                })
                .setOnCancelListener(dialog -> finish())
                .show();
    }

    private void pickVideos() {
        picker.launch(new Intent(Intent.ACTION_GET_CONTENT)
                .setType("video/*")
                .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true));
    }

    private void onVideosPicked(ActivityResult result) {
        ArrayList<ImageModel> videos = new ArrayList<>();
        Intent data = result.getData();
        // A cancelled pick, or a result with no data, leaves the list empty.
        if (result.getResultCode() == RESULT_OK && data != null) {
            ClipData clips = data.getClipData();
            // Several picked videos arrive as ClipData, while a single pick may only set getData,
            // so both are checked.
            if (clips != null) {
                for (int i = 0; i < clips.getItemCount(); i++) {
                    videos.add(new ImageModel(clips.getItemAt(i).getUri().toString(), 1));
                }
            } else if (data.getData() != null) {
                videos.add(new ImageModel(data.getData().toString(), 1));
            }
        }
        // The editor opens only when at least one video was picked; the launcher finishes either
        // way.
        if (!videos.isEmpty()) {
            startActivity(new Intent(this, VideoEditorActivity.class)
                    .putParcelableArrayListExtra("INTENT_IMAGE_MODELS", videos));
        }
        finish();
    }
}
