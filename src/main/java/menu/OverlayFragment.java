package menu;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import java.util.List;

import base.ChoiceRow;
import media.ImageProvider;
import video.VideoHelper;

/**
 * The aspect ratios in a row; a tap reports the ratio and its index, which drafts keep.
 */
public class OverlayFragment extends Fragment {
    public interface OnRatioChangedListener {
        void onRatioChanged(int index, ImageProvider option);
    }

    private final List<ImageProvider> ratios = VideoHelper.getRatios();
    private OnRatioChangedListener listener;
    private ChoiceRow row;
    private int selected;

    public void setOnRatioChangedListener(OnRatioChangedListener listener) {
        this.listener = listener;
    }

    /** The chosen ratio's index, 0 (1:1) until one is chosen. */
    public int getSelectedRatio() {
        return selected;
    }

    /** Marks a ratio without reporting it; before the view exists it is marked once shown. */
    public void setSelectedRatio(int index) {
        selected = index;
        if (row != null) {
            row.mark(index);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        row = new ChoiceRow(requireContext(), this::onRatioChosen);
        for (ImageProvider ratio : ratios) {
            row.add(ratio.getLabel(), null, 0);
        }
        row.mark(selected);
        return row;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        row = null;
    }

    private void onRatioChosen(int index) {
        selected = index;
        if (listener != null) {
            listener.onRatioChanged(index, ratios.get(index));
        }
    }
}
