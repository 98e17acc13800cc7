/*
 * A FrameLayout that measures normally and then sets its height to its measured width, so width
 * alone drives its square size.
 */
package com.talvoro.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class SquareViewLayout extends FrameLayout {
    public SquareViewLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Children are measured against the original height spec, not against the final square
        // height.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int measuredWidth = getMeasuredWidth();

        setMeasuredDimension(measuredWidth, measuredWidth);
    }
}
