package com.melmetro.android.game.yopuzzle.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.Log;

/**
 * Text drawn with an outline, buffered in a bitmap.
 */
public class StrokeText {

    // Border,fill color
    private Paint fillPaint = new Paint();
    private Paint strokePaint = new Paint();

    private int textSize;
    private int padding;
    private int strokeWidth;

    // Bitmap for buffer
    private Bitmap buffer = null;

    // Dimension of text
    private int textWidth;
    private int textHeight;

    // Top-left position of rendered text
    private int offsetX;
    private int offsetY;

    /**
     * Set the value of text.
     */
    public void setText(String value) {
        // Get actual size in Pixel for current text
        int w = (int)fillPaint.measureText(value);
        // The bitmap is tall enough for the text plus the stroke, so the outline is not clipped.
        int h = textSize + strokeWidth;
        int bufw = 0;
        int bufh = 0;
        if ( buffer != null ) {
            bufw = buffer.getWidth();
            bufh = buffer.getHeight();
        }

        // Buffer can fit the text ? An empty text needs none.
        if ( w > 0 && (w > bufw || h > bufh) ) {
            // Recycle & create new Bitmap
            if ( buffer != null ) {
                buffer.recycle();
                buffer = null;
            }
            Log.d("StrokeText","Create new Bitmap, W:"+w+" H:"+h);
            buffer = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        }

        if ( buffer != null ) {
            // Clear bitmap before draw
            buffer.eraseColor(Color.TRANSPARENT);

            // Draw text to bitmap
            Canvas canvas = new Canvas();
            canvas.setBitmap(buffer);
            // The baseline leaves strokeWidth below it; descenders may still be cut off.
            canvas.drawText(value,0,h-strokeWidth,strokePaint);
            // Outline first, then fill on top, so the border shows only around the glyphs.
            canvas.drawText(value,0,h-strokeWidth,fillPaint);
        }

        // The measured size is stored even when the buffer is larger, because align uses these
        // values.
        textWidth = w;
        textHeight = h;
    }

    /**
     * Do rendering to the given canvas.
     */
    public void draw(Canvas canvas) {
        if ( buffer == null ) {
            return;
        }
        canvas.drawBitmap(buffer, offsetX, offsetY, null);
    }

    public void release() {
        if ( buffer != null ) {
            buffer.recycle();
        }
    }

    /**
     * Align the text to the left or right and to the top or bottom.
     */
    public void align(boolean left, boolean top, int totalWidth, int totalHeight) {
        // Calculate top-left position of text
        offsetX = padding;
        offsetY = padding;
        if ( ! left ) {
            // Right or bottom alignment uses textWidth and textHeight, so call setText before
            // align.
            offsetX = totalWidth - textWidth - padding;
        }
        if ( ! top ) {
            offsetY = totalHeight - textHeight - padding;
        }
    }

    /**
     * Configure the parameters of the text.
     */
    public void configure(int textSize, int color, int border, int borderColor, int padding) {
        fillPaint.setAntiAlias(true);
        fillPaint.setColor(color);
        fillPaint.setTextSize((float) textSize);

        strokePaint.setAntiAlias(true);
        strokePaint.setColor(borderColor);
        strokePaint.setTextSize((float) textSize);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(border);

        this.padding = padding;
        this.textSize = textSize;
        this.strokeWidth = border;
    }
}
