/*
 * Shows two seek bars for a clip's start and end in ms and reports user moves to a Listener.
 * setVideoRange stores the range in fields and in the arguments, and showRange pushes it to the
 * bars only while the view exists. onCreateView reads the arguments back, so a range set before
 * the view exists, or kept across a view rebuild, still appears. The move handlers clamp each bar
 * against the other and call the listener only when the value changes.
 */
package trim;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import androidx.fragment.app.Fragment;

import base.PanelViews;

/**
 * Trims one clip: a start and an end bar over 0..length ms, start kept below end.
 */
public class TrimFragment extends Fragment {
    public static final String BUNDLE_VIDEO_LENGTH = "BUNDLE_VIDEO_LENGTH";
    public static final String BUNDLE_VIDEO_START_TIME = "BUNDLE_VIDEO_START_TIME";
    public static final String BUNDLE_VIDEO_END_TIME = "BUNDLE_VIDEO_END_TIME";

    /** Gets the new start or end in ms after the user moved a bar. */
    public interface Listener {
        void onStartChanged(int ms);

        void onEndChanged(int ms);
    }

    private Listener listener;
    private SeekBar startBar;
    private SeekBar endBar;
    private int start;
    private int end;
    private int length;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /** Shows a range, now or when the bars are made; the arguments keep it too. */
    public void setVideoRange(int start, int end, int length) {
        this.start = start;
        this.end = end;
        this.length = length;
        Bundle args = getArguments();
        if (args != null) {
            args.putInt(BUNDLE_VIDEO_START_TIME, start);
            args.putInt(BUNDLE_VIDEO_END_TIME, end);
            args.putInt(BUNDLE_VIDEO_LENGTH, length);
        }
        showRange();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        LinearLayout panel = PanelViews.column(requireContext());
        startBar = PanelViews.seekBar(panel, "Start", 0, this::onStartMoved);
        endBar = PanelViews.seekBar(panel, "End", 0, this::onEndMoved);
        Bundle args = getArguments();
        if (args != null) {
            // Values in the arguments override the fields; a missing key keeps the field's value
            // as the default.
            length = args.getInt(BUNDLE_VIDEO_LENGTH, length);
            start = args.getInt(BUNDLE_VIDEO_START_TIME, start);
            end = args.getInt(BUNDLE_VIDEO_END_TIME, end);
        }
        showRange();
        return PanelViews.scroll(panel);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // With the bars null, showRange skips the views until onCreateView builds new ones.
        startBar = null;
        endBar = null;
    }

    private void showRange() {
        if (startBar != null) {
            startBar.setMax(length);
            endBar.setMax(length);
            startBar.setProgress(start);
            endBar.setProgress(end);
        }
    }

    private void onStartMoved(int ms) {
        // Start is clamped to 0..end-1, e.g. end 5000 and a move to 6000 gives 4999, and the bar
        // is set back to that value.
        int value = Math.max(0, Math.min(ms, end - 1));
        if (value != ms) {
            startBar.setProgress(value);
        }
        if (value != start) {
            start = value;
            if (listener != null) {
                listener.onStartChanged(value);
            }
        }
    }

    private void onEndMoved(int ms) {
        // End only gets a lower bound of start+1, e.g. start 2000 and a move to 1500 gives 2001.
        int value = Math.max(ms, start + 1);
        if (value != ms) {
            endBar.setProgress(value);
        }
        if (value != end) {
            end = value;
            if (listener != null) {
                listener.onEndChanged(value);
            }
        }
    }
}
