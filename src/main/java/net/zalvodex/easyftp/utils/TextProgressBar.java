/*
 * A ProgressBar that paints a text string centered on top of itself. onDraw draws the bar first,
 * then the text. setText and setTextColor change the string or paint and invalidate the view to
 * force a redraw.
 */
package net.zalvodex.easyftp.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class TextProgressBar extends ProgressBar {
    /**
     * Drawn until setText replaces it.
     */
    private String text = "HP";
    private Paint textPaint = new Paint();

    public TextProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        textPaint.setColor(Color.BLACK);
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        // The bar is painted first so the text appears over it.
        super.onDraw(canvas);

        Rect textBounds = new Rect();
        textPaint.getTextBounds(this.text, 0, this.text.length(), textBounds);

        // Text bounds are relative to the drawing origin, so their center is subtracted to center
        // the glyphs. Example: width 200 and a bounds center x of 20 give x = 80.
        int x = (getWidth() / 2) - textBounds.centerX();
        int y = (getHeight() / 2) - textBounds.centerY();

        canvas.drawText(this.text, x, y, this.textPaint);
    }

    public synchronized void setText(String text) {
        this.text = text;
        this.invalidate();
    }

    public void setTextColor(int color) {
        this.textPaint.setColor(color);
        this.invalidate();
    }
}
