/*
 * Shows the colour looks in a row above a strength slider. Either control updates its own field
 * and then reports both values with the chosen look. Nothing is reported until the user first taps
 * or slides.
 */
package panels;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import java.util.List;

import base.ChoiceRow;
import base.PanelViews;
import media.ImageProvider;
import video.VideoHelper;

/**
 * The filter panel: the colour looks and a strength 0..10; every change reports the look's
 * index, the strength and the look.
 */
public class ImageFragment extends Fragment {
    public interface Listener {
        void onFilterChanged(int index, int valueIndex, ImageProvider look);
    }

    private final List<ImageProvider> looks = VideoHelper.loadLooks(false, false);
    private Listener listener;
    private int selected;
    /**
     * Starts at 10, the slider's maximum, so a first look choice is reported at full strength.
     */
    private int strength = 10;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        LinearLayout panel = PanelViews.column(requireContext());
        // Row indexes line up with looks, so the index can look up the provider in report.
        ChoiceRow row = new ChoiceRow(requireContext(), index -> {
            selected = index;
            report();
        });
        for (ImageProvider look : looks) {
            row.add(look.getLabel(), null, 0);
        }
        row.mark(selected);
        panel.addView(row);
        // The slider runs 0..10 and its value is stored as it comes.
        PanelViews.seekBar(panel, "Strength", 10, value -> {
            strength = value;
            report();
        }).setProgress(strength);
        return PanelViews.scroll(panel);
    }

    /**
     * Sends all three values on every change, whichever control moved, so the listener always has
     * the full state.
     */
    private void report() {
        if (listener != null) {
            listener.onFilterChanged(selected, strength, looks.get(selected));
        }
    }
}
