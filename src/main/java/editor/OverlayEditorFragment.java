/*
 * Shows the selected overlay in a scrolling panel: a label saying what it is, and a Lock checkbox
 * that is shown only for texts. attachOverlay stores the overlay; the label and checkbox show it
 * when the view is created, or at once if the view already exists. Ticking the box writes the
 * locked flag straight onto the TextOverlay. onDestroyView clears the view fields, which is how
 * attachOverlay knows there is no view to update.
 */
package editor;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import base.PanelViews;
import overlay.OverlayItem;
import overlay.StickerOverlay;
import overlay.TextOverlay;

/**
 * The panel shown while an overlay is selected: what it is and, for a text, a "Lock" toggle.
 * Drafts keep locked texts apart (lockedTextOverlays).
 */
public class OverlayEditorFragment extends Fragment {
    private OverlayItem overlay;
    private TextView kindView;
    private CheckBox lockBox;

    /** Keeps the overlay; a panel already shown (willShow false) shows it at once. */
    public static void attachOverlay(OverlayEditorFragment fragment, OverlayItem overlay,
                                     boolean willShow) {
        fragment.overlay = overlay;
        // kindView is null when there is no view, and refresh would then fail on the null views;
        // onCreateView shows the overlay later instead.
        if (!willShow && fragment.kindView != null) {
            fragment.refresh();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        LinearLayout panel = PanelViews.column(requireContext());
        kindView = PanelViews.label(panel, "");
        lockBox = new CheckBox(requireContext());
        lockBox.setText("Lock");
        // refresh's setChecked fires this listener only when the state changes, and then it writes
        // back the same isLocked value.
        lockBox.setOnCheckedChangeListener((box, checked) -> {
            if (overlay instanceof TextOverlay) {
                ((TextOverlay) overlay).setLocked(checked);
            }
        });
        panel.addView(lockBox);
        // Fills the new views from whatever overlay attachOverlay stored before the view was made.
        refresh();
        return PanelViews.scroll(panel);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing these stops attachOverlay from refreshing views that are gone.
        kindView = null;
        lockBox = null;
    }

    private void refresh() {
        if (overlay instanceof TextOverlay) {
            kindView.setText("Text: " + ((TextOverlay) overlay).getText());
            lockBox.setChecked(((TextOverlay) overlay).isLocked());
            lockBox.setVisibility(View.VISIBLE);
        } else {
            // A sticker is labelled "Sticker"; any other overlay, or none, leaves the label empty
            // and hides Lock.
            kindView.setText(overlay instanceof StickerOverlay ? "Sticker" : "");
            lockBox.setVisibility(View.GONE);
        }
    }
}
