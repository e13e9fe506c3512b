/*
 * Draws either a progress ring or a spinning arc, with a centred text, from state that the setters
 * store before they call invalidate. onDraw sizes the stroke from the view's width and insets the
 * arc's bounds by it. While spinning is on, each draw moves spinAngle on and posts the next
 * redraw, so the view animates itself. Once spinning is off, the next draw shows progress as a
 * sweep that starts at the top.
 */
package com.android.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring showing progress in degrees with a text in its middle; while spinning, a quarter arc
 * turns round instead.
 */
public class ProgressWheel extends View {
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private boolean spinning;
    private int progress;
    private int spinAngle;
    private String text = "";

    public ProgressWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setColor(Color.rgb(0x19, 0x76, 0xd2));
        textPaint.setColor(Color.DKGRAY);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void startSpinning() {
        spinning = true;
        invalidate();
    }

    public void stopSpinning() {
        spinning = false;
        invalidate();
    }

    public boolean isSpinning() {
        return spinning;
    }

    public void setText(String text) {
        this.text = text;
        invalidate();
    }

    /** Degrees of the ring drawn, 0..360. */
    public void setProgress(int degrees) {
        progress = degrees;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The stroke is a twentieth of the width, but at least 4 px; a 200 px wide view gets a 10
        // px stroke.
        float stroke = Math.max(4, getWidth() / 20f);
        ringPaint.setStrokeWidth(stroke);
        // Half the stroke lies outside the arc's path, so the inset keeps the ring inside the
        // view.
        bounds.set(stroke, stroke, getWidth() - stroke, getHeight() - stroke);
        if (spinning) {
            canvas.drawArc(bounds, spinAngle, 90, false, ringPaint);
            // Each frame moves the arc 10 degrees; with 40 ms between frames, a full turn takes 36
            // frames, about 1.44 s.
            spinAngle = (spinAngle + 10) % 360;
            // The loop lasts only while spinning is true; after stopSpinning, the next draw takes
            // the else branch and posts nothing.
            postInvalidateDelayed(40);
        } else {
            // -90 degrees is the top of the ring; a positive sweep runs clockwise.
            canvas.drawArc(bounds, -90, progress, false, ringPaint);
        }
        textPaint.setTextSize(getHeight() / 8f);
        // Dropping the baseline a third of the text size below the centre puts the glyphs roughly
        // in the middle of the ring.
        canvas.drawText(text, getWidth() / 2f, getHeight() / 2f + textPaint.getTextSize() / 3, textPaint);
    }
}
