/*
 * Shows one row entry per colour look and remembers which one was tapped. A tap records the index
 * and passes the index and its look to the listener, if one is set.
 */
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
 * The colour looks in a row; a tap reports the look and its index.
 */
public class EffectFragment extends Fragment implements EffectSelector {
    /**
     * Loaded when the fragment is constructed, so the list, and the indexes the row reports, stay
     * fixed across view recreation.
     */
    private final List<ImageProvider> looks = VideoHelper.loadLooks(false, false);
    private OnEffectSelectedListener listener;
    /**
     * Kept outside the view so the mark survives onCreateView being called again; it starts at 0,
     * the first look.
     */
    private int selected;

    @Override
    public void setOnEffectSelectedListener(OnEffectSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        ChoiceRow row = new ChoiceRow(requireContext(), this::onLookChosen);
        for (ImageProvider look : looks) {
            row.add(look.getLabel(), null, 0);
        }
        row.mark(selected);
        return row;
    }

    /**
     * The row index equals the position in looks because entries are added in list order.
     */
    private void onLookChosen(int index) {
        selected = index;
        if (listener != null) {
            listener.onEffectSelected(index, looks.get(index));
        }
    }
}
