package android.support.v4.f;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

public class a extends View {
    public a(Context context) {
        super(context);
    }

    /**
     * An AT_MOST spec caps the default at the spec size, EXACTLY uses the spec size, and
     * UNSPECIFIED keeps the default.
     */
    private static int a(int defaultSize, int measureSpec) {
        int result = defaultSize;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);
        if (specMode == Integer.MIN_VALUE) {
            result = Math.min(defaultSize, specSize);
        } else if (!(specMode == 0 || specMode != 1073741824)) {
            result = specSize;
        }
        return result;
    }

    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(a(getSuggestedMinimumWidth(), widthMeasureSpec), a(getSuggestedMinimumHeight(), heightMeasureSpec));
    }

    /**
     * Drawing is skipped, so the view only takes up its measured space.
     */
    @SuppressLint({"MissingSuperCall"})
    public void draw(Canvas canvas) {
    }
}
