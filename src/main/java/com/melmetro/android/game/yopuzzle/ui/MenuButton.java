/*
 * Draws and tracks one bitmap button whose hit area is the bitmap's size placed at (dx, dy). A
 * click is a down inside the bounds, then an up while still pressed. Moving outside cancels the
 * press. enabled starts false, so draw and onTouch do nothing until setEnabled(true).
 */
package com.melmetro.android.game.yopuzzle.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;

public class MenuButton {
    public static interface ClickListener {
        void onClick();
    }
    private ClickListener listener;

    private boolean pressed;
    private boolean enabled;

    private Paint paint = new Paint();
    private Bitmap bitmap;
    protected int left;
    protected int top;
    protected int right;
    protected int bottom;

    public MenuButton(Bitmap bitmap, int dx, int dy) {
        this.bitmap = bitmap;
        left = dx;
        top = dy;

        right = left + bitmap.getWidth();
        bottom = top + bitmap.getHeight();

        // This half-transparent white is filled over the bounds while the button is pressed.
        paint.setColor(0x80FFFFFF);
    }

    public void release() {
        if ( bitmap != null ) {
            bitmap.recycle();
        }
    }

    public boolean onTouch(int action, float x, float y) {
        if ( ! enabled ) {
            return false;
        }
        switch ( action ) {
            case MotionEvent.ACTION_DOWN:
                if ( ! isOutside(x, y)) {
                    pressed = true;
                    return true;
                }
                break;

            case MotionEvent.ACTION_MOVE:
                if ( pressed ) {
                    if ( isOutside(x, y) ) {
                        pressed = false;
                        return true;
                    }
                }
                break;

            case MotionEvent.ACTION_UP:
                // With no listener set, an up neither clicks nor clears pressed, and it returns
                // false.
                if ( pressed && listener != null ) {
                    listener.onClick();
                    pressed = false;
                    return true;
                }
                break;
        }
        return false;
    }

    public void draw(Canvas canvas) {
        if ( ! enabled ) {
            return;
        }
        if ( pressed ) {
            canvas.drawRect(left, top, right, bottom, paint);
        }
        canvas.drawBitmap(bitmap, left, top, null);
    }

    public void setEnabled(boolean value) {
        enabled = value;
    }

    public void setListener(ClickListener l) {
        listener = l;
    }

    private boolean isOutside(float x, float y) {
        // Points on the edges count as inside; for a 40x40 bitmap at (10, 10), x = 50 is still
        // inside.
        return x < left || y < top || x > right || y > bottom;
    }
}
