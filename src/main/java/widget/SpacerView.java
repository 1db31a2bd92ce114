/*
 * Reserves layout space without drawing anything. The view starts invisible, draw does nothing,
 * and onMeasure sizes it from the suggested minimum within the parent's constraints.
 */
package widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

public class SpacerView extends View {
    public SpacerView(Context context) {
        this(context, null);
    }
    public SpacerView(Context context, AttributeSet attrs) {
        this(context, attrs,0);
    }
    public SpacerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Only VISIBLE is changed, so a view declared GONE stays GONE and takes no space.
        if (getVisibility() == View.VISIBLE) {
            setVisibility(View.INVISIBLE);
        }
    }
    /**
     * AT_MOST caps the size at the limit, EXACTLY uses the given size, and UNSPECIFIED returns the
     * size unchanged. For example, a suggested width of 0 under AT_MOST 200 gives 0.
     */
    private static int measureDimension(int size, int measureSpec) {
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);
        switch (specMode) {
            case MeasureSpec.AT_MOST:
                return Math.min(size, specSize);
            case MeasureSpec.EXACTLY:
                return specSize;
            default:
                return size;
        }
    }
    @Override public void draw(Canvas canvas) {
        // empty
    }
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = measureDimension(getSuggestedMinimumWidth(), widthMeasureSpec);
        int height = measureDimension(getSuggestedMinimumHeight(), heightMeasureSpec);
        setMeasuredDimension(width, height);
    }
}
