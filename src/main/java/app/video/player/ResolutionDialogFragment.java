/*
 * Shows a list of three short-side sizes, each optionally labelled with a size estimate built from
 * the fragment arguments, plus an "Always ask" checkbox that writes its preference immediately.
 * Choosing a size stores it as a string preference and calls startExport on the host, so the
 * fragment must be shown by a BaseVideoUIActivity. The dialog closes itself after a choice.
 */
package app.video.player;

import android.app.Dialog;
import android.os.Bundle;
import android.widget.CheckBox;

import androidx.fragment.app.DialogFragment;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.Locale;

import app.generator.ThemeResources;
import app.video.ui.BaseVideoUIActivity;
import common.PrefsHelper;

/**
 * Asks for the output size (the shorter side) before an export, with an estimated file size per
 * choice when asked to, and whether to ask again next time.
 */
public class ResolutionDialogFragment extends DialogFragment {
    public static final String BUNDLE_VIDEO_LENGTH = "BUNDLE_VIDEO_LENGTH";
    public static final String BUNDLE_VIDEO_RESO_RATIO = "BUNDLE_VIDEO_RESO_RATIO";
    public static final String BUNDLE_VIDEO_FRAMERATE = "BUNDLE_VIDEO_FRAMERATE";
    public static final String BUNDLE_SHOW_VIDEO_SIZE = "BUNDLE_SHOW_VIDEO_SIZE";
    public static final String PREF_OUTPUT_VIDEO_SIZE = "PREF_OUTPUT_VIDEO_SIZE";
    public static final String PREF_ALWAYS_ASK_RESO = "PREF_ALWAYS_ASK_RESO";

    private static final int[] SIZES = {480, 720, 1080};

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Without arguments an empty bundle is used: the estimate is off, the ratio defaults to 1,
        // and the frame rate and length default to 0, which gives an estimate of 0.0 MB.
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        String[] labels = new String[SIZES.length];
        for (int i = 0; i < SIZES.length; i++) {
            labels[i] = args.getBoolean(BUNDLE_SHOW_VIDEO_SIZE)
                    ? String.format(Locale.US, "%d (about %.1f MB)", SIZES[i],
                    estimateMb(SIZES[i], args.getFloat(BUNDLE_VIDEO_RESO_RATIO, 1f),
                            args.getDouble(BUNDLE_VIDEO_FRAMERATE),
                            args.getInt(BUNDLE_VIDEO_LENGTH)))
                    : String.valueOf(SIZES[i]);
        }
        CheckBox alwaysAsk = new CheckBox(requireContext());
        alwaysAsk.setText("Always ask");
        // The checkbox is checked when the preference was never stored.
        alwaysAsk.setChecked(PrefsHelper.getInstance().getBoolean(PREF_ALWAYS_ASK_RESO, true));
        // Each toggle is saved at once, even if the user then leaves without choosing a size.
        alwaysAsk.setOnCheckedChangeListener((box, checked) ->
                PrefsHelper.getInstance().putBoolean(PREF_ALWAYS_ASK_RESO, checked));
        return new MaterialAlertDialogBuilder(requireContext(), ThemeResources.dialog_theme)
                .setTitle("Output size")
                .setItems(labels, (dialog, which) -> onSizeChosen(which))
                .setView(alwaysAsk)
                .create();
    }

    /** Stores the size and starts the export. */
    private void onSizeChosen(int which) {
        // which indexes SIZES in label order, so choosing the second item stores the text "720".
        PrefsHelper.getInstance().putString(PREF_OUTPUT_VIDEO_SIZE, String.valueOf(SIZES[which]));
        ((BaseVideoUIActivity) requireActivity()).startExport(null);
        dismiss();
    }

    /**
     * About 0.1 bit per pixel and frame (30 fps when unknown), e.g. 720x1280 at 30 fps for 10 s
     * is about 3.5 MB.
     */
    private static double estimateMb(int shortSide, float whRatio, double fps, int lengthMs) {
        // The ratio is taken as long side over short side in either orientation, so 0.5625 and
        // 1.7778 both give 1.7778; zero, negative, NaN or infinite ratios fall back to 1.
        double ratio = whRatio > 0 && !Float.isInfinite(whRatio)
                ? Math.max(whRatio, 1 / whRatio) : 1;
        // Evaluated left to right in double after the int square, so lengthMs / 1000 is not
        // truncated; for example, 720*720*1.7778 is 921600 pixels, times 30 fps, times 0.1, times
        // 10 s gives 27,648,000 bits.
        double bits = shortSide * shortSide * ratio * (fps > 0 ? fps : 30) * 0.1 * lengthMs / 1000;
        // Converts bits to decimal megabytes: 27,648,000 / 8 / 1e6 is about 3.46 MB.
        return bits / 8 / 1e6;
    }
}
