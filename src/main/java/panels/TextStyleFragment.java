/*
 * Builds four labelled choice rows for text colour, alignment, background and font, inside a
 * scrolling column. Each row's entries are added in the order of a static array, so a tapped index
 * turns straight into that array's value before it reaches the matching listener method. The row
 * helper drops taps while no listener is set.
 */
package panels;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import app.generator.R;
import base.ChoiceRow;
import base.PanelViews;

/**
 * The text style panel: text colour, alignment, background colour and font of the selected text.
 */
public class TextStyleFragment extends Fragment {
    /** The fonts offered (res/font), with their names as shown. */
    public static final int[] FONTS = {R.font.dejavu_sans_mono, R.font.dejavu_serif};
    /**
     * Kept parallel to FONTS: the name at index i labels the font at index i.
     */
    public static final String[] FONT_NAMES = {"Mono", "Serif"};

    /**
     * The order of this array is the order of the swatches, and a tapped index is looked up here.
     */
    private static final int[] COLORS = {Color.WHITE, Color.BLACK, Color.RED, Color.YELLOW,
            Color.GREEN, Color.BLUE};
    /**
     * Transparent is first and gets the label "None"; the other entries are blank colour swatches.
     */
    private static final int[] BACKGROUNDS = {Color.TRANSPARENT, Color.BLACK, Color.WHITE,
            Color.RED, Color.BLUE};
    private static final String[] ALIGNMENTS = {"Left", "Centre", "Right"};

    public interface Listener {
        void onColorChanged(int color);

        /** 0 left, 1 centre, 2 right. */
        void onAlignmentChanged(int alignment);

        void onBackgroundColorChanged(int color);

        void onFontChanged(int fontResId);
    }

    private Listener listener;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        LinearLayout panel = PanelViews.column(requireContext());
        // The swatches are added in COLORS order, so i maps back to the same colour.
        ChoiceRow colors = row(panel, "Colour", i -> listener.onColorChanged(COLORS[i]));
        for (int color : COLORS) {
            colors.add("", null, color);
        }
        // The index goes out unchanged: 0 left, 1 centre, 2 right, matching ALIGNMENTS.
        ChoiceRow alignments = row(panel, "Alignment", i -> listener.onAlignmentChanged(i));
        for (String alignment : ALIGNMENTS) {
            alignments.add(alignment, null, 0);
        }
        ChoiceRow backgrounds = row(panel, "Background",
                i -> listener.onBackgroundColorChanged(BACKGROUNDS[i]));
        for (int color : BACKGROUNDS) {
            backgrounds.add(color == Color.TRANSPARENT ? "None" : "", null, color);
        }
        // Sends the res/font id, not the index, which TextOverlay stores as fontResId.
        ChoiceRow fonts = row(panel, "Font", i -> listener.onFontChanged(FONTS[i]));
        for (String name : FONT_NAMES) {
            fonts.add(name, null, 0);
        }
        return PanelViews.scroll(panel);
    }

    /** A label and an empty row under it, whose taps go to onChoice while a listener is set. */
    private ChoiceRow row(LinearLayout panel, String label, ChoiceRow.OnChoice onChoice) {
        PanelViews.label(panel, label);
        ChoiceRow row = new ChoiceRow(requireContext(), index -> {
            // Checked on each tap, so the lambdas above may call listener directly and a listener
            // set after the view is built still receives taps.
            if (listener != null) {
                onChoice.onChoice(index);
            }
        });
        panel.addView(row);
        return row;
    }
}
