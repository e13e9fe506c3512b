package app.generator;

import android.content.ClipData;
import android.content.Intent;
import android.os.Bundle;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

import app.video.editor.VideoEditorActivity;
import media.ImageModel;

/**
 * The start: asks the system picker for videos and opens the editor with them.
 */
public class LauncherActivity extends AppCompatActivity {
    private final ActivityResultLauncher<Intent> picker = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), this::onVideosPicked);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            picker.launch(new Intent(Intent.ACTION_GET_CONTENT)
                    .setType("video/*")
                    .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true));
        }
    }

    private void onVideosPicked(ActivityResult result) {
        ArrayList<ImageModel> videos = new ArrayList<>();
        Intent data = result.getData();
        if (result.getResultCode() == RESULT_OK && data != null) {
            ClipData clips = data.getClipData();
            if (clips != null) {
                for (int i = 0; i < clips.getItemCount(); i++) {
                    videos.add(new ImageModel(clips.getItemAt(i).getUri().toString(), 1));
                }
            } else if (data.getData() != null) {
                videos.add(new ImageModel(data.getData().toString(), 1));
            }
        }
        if (!videos.isEmpty()) {
            startActivity(new Intent(this, VideoEditorActivity.class)
                    .putParcelableArrayListExtra("INTENT_IMAGE_MODELS", videos));
        }
        finish();
    }
}
