/*
 * Fills a grey bar from the left in blue, in proportion to the percent that setProgress stores.
 * When the finger lifts, onTouchEvent turns the touch's x into a percent and hands it to the
 * listener. The bar's own progress stays unchanged until the caller sets it.
 */
package com.xcsz.core.video.view.progress;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * The player's progress bar, 0..100; a touch on it asks its listener to seek to that percent.
 */
public class VideoProgressBar extends View {
    /** Told the percent the user touched. */
    public interface Listener {
        void onSeek(int percent);
    }

    private final Paint paint = new Paint();
    private Listener listener;
    private int progress;

    public VideoProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setProgress(int percent) {
        progress = percent;
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only the lift reports a seek; the width check avoids dividing by zero before layout.
        if (event.getAction() == MotionEvent.ACTION_UP && listener != null && getWidth() > 0) {
            // A lift at x 150 on a 600 px bar gives 25; a lift past either edge is clamped to 0 or
            // 100.
            listener.onSeek(Math.max(0, Math.min(100, (int) (event.getX() * 100 / getWidth()))));
        }
        // Returning true for every event claims the gesture, so the bar goes on getting events up
        // to ACTION_UP.
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        paint.setColor(Color.GRAY);
        canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
        paint.setColor(Color.rgb(0x19, 0x76, 0xd2));
        // The filled width is progress percent of the width; 40 on a 500 px bar fills 200 px.
        canvas.drawRect(0, 0, getWidth() * progress / 100f, getHeight(), paint);
    }
}
