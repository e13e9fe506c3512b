package panels;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import java.util.List;

import app.image.BundledImages;
import base.ChoiceRow;
import media.ImageProvider;

/**
 * The image-layer panel (named like the audio panel it replaced): "None" and the bundled frames;
 * a tap reports the index and the image, null for "None".
 */
public class AudioFragment extends Fragment {
    public interface Listener {
        void onImageSelected(int index, ImageProvider image);
    }

    private Listener listener;
    private ChoiceRow row;
    private List<ImageProvider> frames;
    private int selected;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /** The chosen entry's index, 0 for "None". */
    public int getAudioState() {
        return selected;
    }

    /** Marks an entry without reporting it. */
    public void restoreAudioState(int index) {
        selected = index;
        if (row != null) {
            row.mark(index);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        frames = BundledImages.frames(requireContext());
        row = new ChoiceRow(requireContext(), this::onChosen);
        row.add("None", null, 0);
        for (ImageProvider frame : frames) {
            row.add(null, frame.getBitmap(), 0);
        }
        row.mark(selected);
        return row;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        row = null;
    }

    private void onChosen(int index) {
        selected = index;
        if (listener != null) {
            listener.onImageSelected(index, index == 0 ? null : frames.get(index - 1));
        }
    }
}
