/*
 * Offers a row of effect types and, for each type, a sub-panel that edits its value. The fragment
 * keeps the last value of every type, so switching types and back restores it. Each change goes
 * through report, which rebuilds param from the current type and its stored value before calling
 * the listener. restoreEffect loads a draft's values without reporting them. hasSubmenu works as
 * the back step: it closes an open sub-panel and brings the type row back.
 */
package panels;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.util.List;

import app.image.BundledImages;
import app.image.FileImage;
import base.ChoiceRow;
import base.PanelViews;
import base.SubmenuFragment;
import lut.LutProvider;
import media.ImageProvider;
import video.VideoHelper;

/**
 * The effect panel: none, 1 vignette (Integer 0..100), 2 blend (an ImageProvider), 3 look (a
 * LutProvider), 4 pixelate (Integer block size 1..50). Choosing a type applies it with its
 * current value and opens its sub-panel, which back closes.
 */
public class EffectFragment extends SubmenuFragment {
    /**
     * A name's index is its type code, because the row reports indexes in this order.
     */
    private static final String[] TYPES = {"None", "Vignette", "Blend", "Look", "Pixelate"};

    /** Gets the type and its value: Integer for 1 and 4, ImageProvider for 2, LutProvider for 3. */
    public interface Listener {
        void onEffectChanged(int effect, Object param);
    }

    private final List<ImageProvider> looks = VideoHelper.loadLooks(false, false);
    private Listener listener;
    private int type;
    private Object param;
    /**
     * Vignette starts at 50 out of 100, and block size at 10.
     */
    private int vignette = 50;
    private int blockSize = 10;
    private ImageProvider blend;
    /**
     * Starts at the first look. The casts here and in restoreEffect expect loadLooks to supply
     * LutProvider items.
     */
    private LutProvider look = (LutProvider) looks.get(0);
    private ChoiceRow typeRow;
    private FrameLayout subPanel;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public int getEffectType() {
        return type;
    }

    public Object getEffectParam() {
        return param;
    }

    /** Takes a draft's effect: value is the Integer for 1 and 4, the look's id for 3. */
    public void restoreEffect(int type, int value, String image) {
        // Only the value for the draft's type is changed; the other types keep what they had.
        if (type == 1) {
            vignette = value;
        } else if (type == 4) {
            blockSize = value;
        } else if (type == 2) {
            // Builds a new object from the path, so it is not one of the bundled list objects.
            // buildSubPanel therefore matches it by path, not by identity.
            blend = new FileImage(image);
        } else if (type == 3) {
            // If no look has that id, the previous look stays. If several share the id, the last
            // one wins.
            for (ImageProvider provider : looks) {
                if (((LutProvider) provider).getLutId() == value) {
                    look = (LutProvider) provider;
                }
            }
        }
        this.type = type;
        // Sets param without calling the listener; the caller applies the draft itself.
        param = currentParam();
        if (typeRow != null) {
            typeRow.mark(type);
        }
    }

    @Override
    public boolean hasSubmenu() {
        // Returns false when no sub-panel is open, so the caller can handle back itself.
        if (subPanel == null || subPanel.getChildCount() == 0) {
            return false;
        }
        subPanel.removeAllViews();
        typeRow.setVisibility(View.VISIBLE);
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        FrameLayout panel = new FrameLayout(requireContext());
        typeRow = new ChoiceRow(requireContext(), this::onTypeChosen);
        for (String name : TYPES) {
            typeRow.add(name, null, 0);
        }
        typeRow.mark(type);
        subPanel = new FrameLayout(requireContext());
        panel.addView(typeRow);
        panel.addView(subPanel);
        return panel;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        typeRow = null;
        subPanel = null;
    }

    private Object currentParam() {
        switch (type) {
            case 1:
                return vignette;
            case 2:
                return blend;
            case 3:
                return look;
            case 4:
                return blockSize;
            default:
                return null;
        }
    }

    private void onTypeChosen(int chosen) {
        // The first time blend is picked, the first bundled blend is used, so report never sends a
        // null blend for type 2.
        if (chosen == 2 && blend == null) {
            blend = BundledImages.blends(requireContext()).get(0);
        }
        type = chosen;
        report();
        // "None" reports type 0 with a null param and keeps the type row showing, since it has
        // nothing to edit.
        if (chosen != 0) {
            typeRow.setVisibility(View.GONE);
            subPanel.addView(PanelViews.scroll(buildSubPanel()));
        }
    }

    private View buildSubPanel() {
        LinearLayout panel = PanelViews.column(requireContext());
        if (type == 1) {
            // The slider runs 0..100, and the value is stored as it comes.
            PanelViews.seekBar(panel, "Vignette", 100, value -> {
                vignette = value;
                report();
            }).setProgress(vignette);
        } else if (type == 4) {
            // The slider runs 0..49 and is shifted by one, so progress 0 gives block 1 and 49
            // gives 50. The initial progress subtracts the same 1.
            PanelViews.seekBar(panel, "Block size", 49, value -> {
                blockSize = value + 1;
                report();
            }).setProgress(blockSize - 1);
        } else {
            List<ImageProvider> choices = type == 2
                    ? BundledImages.blends(requireContext()) : looks;
            ChoiceRow row = new ChoiceRow(requireContext(), index -> {
                if (type == 2) {
                    blend = choices.get(index);
                } else {
                    look = (LutProvider) choices.get(index);
                }
                report();
            });
            // For looks, the current look is found by identity. For blends, the path check below
            // sets the mark instead.
            int marked = choices.indexOf(look);
            for (int i = 0; i < choices.size(); i++) {
                ImageProvider choice = choices.get(i);
                row.add(choice.getLabel(), type == 2 ? choice.getBitmap() : null, 0);
                // Compares first paths so that a restored FileImage still marks its bundled entry.
                if (type == 2 && choice.getPaths()[0].equals(blend.getPaths()[0])) {
                    marked = i;
                }
            }
            row.mark(marked);
            panel.addView(row);
        }
        return panel;
    }

    private void report() {
        // param is updated before notifying, so getEffectParam agrees with what the listener just
        // received.
        param = currentParam();
        if (listener != null) {
            listener.onEffectChanged(type, param);
        }
    }
}
