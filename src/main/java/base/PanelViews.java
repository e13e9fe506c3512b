package base;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * The code-built pieces the panels share: a panel, a label, a button and a labelled SeekBar.
 */
public final class PanelViews {
    /** Called with a SeekBar's value when the user moves it. */
    public interface OnValue {
        void onValue(int value);
    }

    private PanelViews() {
    }

    /**
     * A vertical panel with a small padding, opaque and taking the touches meant for the panel
     * below it.
     */
    public static LinearLayout column(Context context) {
        LinearLayout panel = new LinearLayout(context);
        panel.setOrientation(LinearLayout.VERTICAL);
        int pad = Math.round(8 * context.getResources().getDisplayMetrics().density);
        panel.setPadding(pad, pad, pad, pad);
        panel.setBackgroundColor(Color.WHITE);
        panel.setClickable(true);
        return panel;
    }

    /** The panel in a ScrollView, so that a panel taller than the room it is given scrolls. */
    public static ScrollView scroll(View panel) {
        ScrollView view = new ScrollView(panel.getContext());
        view.setFillViewport(true);
        view.addView(panel);
        return view;
    }

    public static TextView label(ViewGroup parent, String text) {
        TextView view = new TextView(parent.getContext());
        view.setText(text);
        parent.addView(view);
        return view;
    }

    public static Button button(ViewGroup parent, String text, View.OnClickListener onClick) {
        Button button = new Button(parent.getContext());
        button.setText(text);
        button.setOnClickListener(onClick);
        parent.addView(button);
        return button;
    }

    /** A label and under it a SeekBar over 0..max; onValue gets the user's moves only. */
    public static SeekBar seekBar(ViewGroup parent, String label, int max, OnValue onValue) {
        label(parent, label);
        SeekBar bar = new SeekBar(parent.getContext());
        bar.setMax(max);
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    onValue.onValue(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        parent.addView(bar, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return bar;
    }
}
