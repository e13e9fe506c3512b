package item;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;

import androidx.core.content.res.ResourcesCompat;

import overlay.TextOverlay;

/**
 * A text over the video, drawn with its style into a bitmap that the preview draws as a texture.
 */
public class TextOverlayItem extends TextOverlay {
    private final Context context;
    private volatile Bitmap bitmap;

    public TextOverlayItem(Context context, String text) {
        this.context = context;
        this.text = text;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    /**
     * Draws the text into a new bitmap, one line per line of text, its size a tenth of the view's
     * width, and takes the bitmap's size as the base size (the centre stays).
     */
    public void updateBitmap() {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(textColor);
        paint.setTextSize(viewWidth > 0 ? viewWidth / 10 : 48);
        paint.setTypeface(loadFont());
        String[] lines = text.split("\n");
        float textWidth = 0;
        for (String line : lines) {
            textWidth = Math.max(textWidth, paint.measureText(line));
        }
        Paint.FontMetrics metrics = paint.getFontMetrics();
        float lineHeight = metrics.descent - metrics.ascent;
        float pad = paint.getTextSize() / 4;
        int width = (int) Math.ceil(textWidth + 2 * pad);
        int height = (int) Math.ceil(lines.length * lineHeight + 2 * pad);
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.drawColor(backgroundColor);
        for (int i = 0; i < lines.length; i++) {
            float lineWidth = paint.measureText(lines[i]);
            float x = align == 0 ? pad
                    : align == 1 ? (width - lineWidth) / 2 : width - pad - lineWidth;
            canvas.drawText(lines[i], x, pad - metrics.ascent + i * lineHeight, paint);
        }
        bitmap = result;
        setBaseSize(width, height);
    }

    private Typeface loadFont() {
        try {
            return fontResId != 0 ? ResourcesCompat.getFont(context, fontResId) : null;
        } catch (Resources.NotFoundException e) {
            return null;
        }
    }
}
