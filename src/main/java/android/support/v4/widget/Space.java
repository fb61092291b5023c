/*
 * Takes up layout space without drawing anything: each dimension is measured from the suggested
 * minimum size within the parent's constraint, and draw does nothing.
 */
package android.support.v4.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

public class Space extends View {
    public Space(Context context) {
        super(context);
    }

    private static int measuredSize(int defaultSize, int measureSpec) {
        int result = defaultSize;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);
        // AT_MOST caps the minimum at the spec size, EXACTLY uses the spec size, and any other
        // mode keeps the minimum; e.g. minimum 40 under AT_MOST 25 gives 25.
        if (specMode == MeasureSpec.AT_MOST) {
            result = Math.min(defaultSize, specSize);
        } else if (specMode == MeasureSpec.EXACTLY) {
            result = specSize;
        }
        return result;
    }

    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(measuredSize(getSuggestedMinimumWidth(), widthMeasureSpec), measuredSize(getSuggestedMinimumHeight(), heightMeasureSpec));
    }

    @SuppressLint({"MissingSuperCall"})
    public void draw(Canvas canvas) {
    }
}
