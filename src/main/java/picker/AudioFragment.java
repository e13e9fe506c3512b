package picker;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import base.ChoiceRow;
import base.PanelViews;
import panels.TextStyleFragment;

/**
 * The text picker (named like the audio picker it replaced): a text, a font, and OK.
 */
public class AudioFragment extends Fragment {
    /** Gets the text and the chosen font's resource name, e.g. "dejavu_serif". */
    public interface TextDialogListener {
        void onTextEntered(String text, String font);
    }

    private TextDialogListener listener;
    private EditText input;
    private int font;

    public void setTextDialogListener(TextDialogListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        LinearLayout page = PanelViews.column(requireContext());
        input = new EditText(requireContext());
        input.setHint("Text");
        page.addView(input);
        ChoiceRow fonts = new ChoiceRow(requireContext(), index -> font = index);
        for (String name : TextStyleFragment.FONT_NAMES) {
            fonts.add(name, null, 0);
        }
        fonts.mark(font);
        page.addView(fonts);
        PanelViews.button(page, "OK", v -> onOk());
        return page;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        input = null;
    }

    /** A non-empty text goes to the listener; the picker closes either way. */
    private void onOk() {
        String text = input.getText().toString();
        if (!text.trim().isEmpty() && listener != null) {
            listener.onTextEntered(text,
                    getResources().getResourceEntryName(TextStyleFragment.FONTS[font]));
        }
        requireActivity().getSupportFragmentManager().popBackStack();
    }
}
