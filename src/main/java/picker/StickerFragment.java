/*
 * Shows the bundled stickers in a four-column grid of 72dp tiles; a tap toggles a sticker's
 * selection, shown by its alpha (0.4 dimmed, 1 selected), and taps past the MAX_STICKER_COUNT
 * argument are ignored. "Done" passes the selected first paths, in tap order, to the listener set
 * by setOnImagesSelectedListener and pops the back stack.
 */
package picker;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import app.image.BundledImages;
import base.PanelViews;
import media.ImageProvider;

/**
 * A grid of the bundled stickers: taps select up to MAX_STICKER_COUNT of them, "Done" hands
 * their files over and closes the picker.
 */
public class StickerFragment extends Fragment {
    /** Argument: how many stickers may be selected; no limit when absent. */
    public static final String MAX_STICKER_COUNT = "MAX_STICKER_COUNT";

    public interface OnImagesSelectedListener {
        void onImagesSelected(String[] paths);
    }

    /**
     * First paths of the selected stickers, in the order they were tapped.
     */
    private final List<String> selected = new ArrayList<>();
    private OnImagesSelectedListener listener;

    public void setOnImagesSelectedListener(OnImagesSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Every tile is built dimmed, so a selection surviving from an earlier view would no
        // longer match what is shown.
        selected.clear();
        LinearLayout page = PanelViews.column(requireContext());
        GridLayout grid = new GridLayout(requireContext());
        grid.setColumnCount(4);
        // 72dp in pixels, e.g. 144 at density 2.
        int size = Math.round(72 * getResources().getDisplayMetrics().density);
        for (ImageProvider sticker : BundledImages.stickers(requireContext())) {
            ImageView view = new ImageView(requireContext());
            view.setImageBitmap(sticker.getBitmap());
            view.setAlpha(0.4f);
            view.setOnClickListener(v -> toggle(view, sticker.getPaths()[0]));
            grid.addView(view, size, size);
        }
        page.addView(grid);
        PanelViews.button(page, "Done", v -> onDone());
        return page;
    }

    private void toggle(View view, String path) {
        Bundle args = getArguments();
        // The limit is read on each tap; without arguments or without the key there is no cap.
        int max = args != null ? args.getInt(MAX_STICKER_COUNT, Integer.MAX_VALUE)
                : Integer.MAX_VALUE;
        // Unselecting always works, even at the limit; with max 3 and three selected, a fourth
        // unselected tile stays dimmed.
        if (selected.remove(path)) {
            view.setAlpha(0.4f);
        } else if (selected.size() < max) {
            selected.add(path);
            view.setAlpha(1f);
        }
    }

    /** Hands over the selection, if any, and closes the picker. */
    private void onDone() {
        // With nothing selected the listener is not called, but the picker still closes.
        if (!selected.isEmpty() && listener != null) {
            listener.onImagesSelected(selected.toArray(new String[0]));
        }
        requireActivity().getSupportFragmentManager().popBackStack();
    }
}
