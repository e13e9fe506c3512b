package base;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A scrolling row of choices, each a word, an image or a colour; the marked one is drawn opaque,
 * the others faded. The row is opaque, as a panel of its own covers the main panel.
 */
public class ChoiceRow extends HorizontalScrollView {
    /** Called with the index of the choice the user tapped. */
    public interface OnChoice {
        void onChoice(int index);
    }

    private final LinearLayout row;
    private final OnChoice onChoice;
    private final int size;

    public ChoiceRow(Context context, OnChoice onChoice) {
        super(context);
        this.onChoice = onChoice;
        size = Math.round(48 * context.getResources().getDisplayMetrics().density);
        row = new LinearLayout(context);
        addView(row);
        setBackgroundColor(Color.WHITE);
    }

    /** Adds a choice: the image when there is one, else the label on the colour (0: none). */
    public View add(String label, Bitmap image, int color) {
        View view;
        if (image != null) {
            ImageView imageView = new ImageView(getContext());
            imageView.setImageBitmap(image);
            view = imageView;
        } else {
            TextView text = new TextView(getContext());
            text.setText(label);
            text.setGravity(Gravity.CENTER);
            text.setMinWidth(size);
            text.setPadding(size / 4, 0, size / 4, 0);
            text.setBackgroundColor(color);
            view = text;
        }
        int index = row.getChildCount();
        view.setOnClickListener(v -> {
            mark(index);
            onChoice.onChoice(index);
        });
        view.setAlpha(0.4f);
        row.addView(view, new LinearLayout.LayoutParams(image != null ? size : -2, size));
        return view;
    }

    /** Marks one choice, without calling the listener; -1 marks none. */
    public void mark(int index) {
        for (int i = 0; i < row.getChildCount(); i++) {
            row.getChildAt(i).setAlpha(i == index ? 1f : 0.4f);
        }
    }

    public View getChoice(int index) {
        return row.getChildAt(index);
    }
}
