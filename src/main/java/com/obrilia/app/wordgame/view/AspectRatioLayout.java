/*
 * Sizes a FrameLayout so its content height follows its content width times a ratio. onMeasure
 * takes the width it is offered, removes horizontal padding, multiplies by mRatio, adds vertical
 * padding back and forces both sizes as EXACTLY on the children.
 */
package com.obrilia.app.wordgame.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * 按固定宽高比自适应高度的 FrameLayout。
 */
public class AspectRatioLayout extends FrameLayout {
    private static final float DEFAULT_RATIO = 0.664f;
    private float mRatio = DEFAULT_RATIO;

    public AspectRatioLayout(Context context) {
        super(context);
    }

    public AspectRatioLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AspectRatioLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setRatio(float ratio) {
        // Zero, negative and unchanged ratios are ignored, so layout is only requested on a real
        // change.
        if (ratio > 0f && ratio != mRatio) {
            mRatio = ratio;
            requestLayout();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The size is used whatever the spec mode is.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int contentWidth = width - getPaddingLeft() - getPaddingRight();
        // For example, width 1000 with no padding and the default ratio gives a height of
        // round(664.0) = 664.
        int contentHeight = Math.round(contentWidth * mRatio);
        int height = contentHeight + getPaddingTop() + getPaddingBottom();
        super.onMeasure(
                MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
        );
    }
}
