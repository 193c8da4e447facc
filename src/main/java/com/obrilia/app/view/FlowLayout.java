/*
 * Arranges visible children left to right and starts a new row when the next child, margins
 * included, would pass the content width. onMeasure measures the children, groups them into rows
 * stored in mLines and adds up the row heights. onLayout then places children from those stored
 * rows, so it depends on the measure pass before it. Each row is as tall as its tallest child, and
 * each child sits at the row's top edge plus its own top margin.
 */
package com.obrilia.app.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class FlowLayout extends ViewGroup {

    /**
     * Rows built by onMeasure and read back by onLayout; they are rebuilt from scratch on every
     * measure, so removed or GONE children never linger.
     */
    private final List<List<View>> mLines = new ArrayList<>();

    public FlowLayout(Context context) {
        super(context);
    }

    public FlowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FlowLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        // An EXACTLY or AT_MOST width limits a line. Under UNSPECIFIED every visible child stays
        // on one line.
        int contentWidth = widthMode != MeasureSpec.UNSPECIFIED
                ? width - getPaddingLeft() - getPaddingRight()
                : Integer.MAX_VALUE;

        mLines.clear();
        List<View> line = new ArrayList<>();
        int lineWidth = 0;
        int totalHeight = getPaddingTop() + getPaddingBottom();
        int maxLineWidth = 0;

        for (int index = 0; index < getChildCount(); index++) {
            View child = getChildAt(index);
            if (child.getVisibility() == GONE) {
                continue;
            }
            measureChild(child, widthMeasureSpec, heightMeasureSpec);
            // The cast relies on the layout-params overrides at the end of the class.
            MarginLayoutParams params = (MarginLayoutParams) child.getLayoutParams();
            int childWidth = child.getMeasuredWidth() + params.leftMargin + params.rightMargin;
            int childHeight = child.getMeasuredHeight() + params.topMargin + params.bottomMargin;

            // A row breaks only when it already holds something, so a child wider than the content
            // width still gets a row of its own rather than leaving an empty row. Example: content
            // width 300 and children 120, 120 and 120 wide give a first row of 240; the third
            // would reach 360, so it starts row two.
            if (lineWidth > 0 && lineWidth + childWidth > contentWidth) {
                mLines.add(line);
                totalHeight += lineHeightOf(line);
                maxLineWidth = Math.max(maxLineWidth, lineWidth);
                line = new ArrayList<>();
                lineWidth = 0;
            }
            line.add(child);
            lineWidth += childWidth;
        }
        // Closes the last open row, which the loop never flushes; with no visible children nothing
        // is added and the size is just the padding.
        if (!line.isEmpty()) {
            mLines.add(line);
            totalHeight += lineHeightOf(line);
            maxLineWidth = Math.max(maxLineWidth, lineWidth);
        }

        // Under AT_MOST or UNSPECIFIED the width shrinks to the widest row plus padding; under
        // EXACTLY the given size is kept.
        if (widthMode != MeasureSpec.EXACTLY) {
            width = maxLineWidth + getPaddingLeft() + getPaddingRight();
        }
        if (heightMode != MeasureSpec.EXACTLY) {
            height = Math.max(totalHeight, getSuggestedMinimumHeight());
        }
        // Both are resolved against their specs, so a child wider than an AT_MOST limit does not
        // widen the layout past it.
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    /**
     * Row height is the tallest child including vertical margins, read from measured sizes, so it
     * only means something after a measure pass.
     */
    private int lineHeightOf(List<View> line) {
        int height = 0;
        for (View child : line) {
            MarginLayoutParams params = (MarginLayoutParams) child.getLayoutParams();
            height = Math.max(height, child.getMeasuredHeight() + params.topMargin + params.bottomMargin);
        }
        return height;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int currentLeft = getPaddingLeft();
        int currentTop = getPaddingTop();
        for (List<View> line : mLines) {
            int height = lineHeightOf(line);
            for (View child : line) {
                MarginLayoutParams params = (MarginLayoutParams) child.getLayoutParams();
                int childLeft = currentLeft + params.leftMargin;
                int childTop = currentTop + params.topMargin;
                child.layout(childLeft, childTop,
                        childLeft + child.getMeasuredWidth(),
                        childTop + child.getMeasuredHeight());
                // Advances by the whole margin box, so the next child's left margin is added after
                // this one's right margin.
                currentLeft += child.getMeasuredWidth() + params.leftMargin + params.rightMargin;
            }
            currentLeft = getPaddingLeft();
            currentTop += height;
        }
    }

    /**
     * checkLayoutParams rejects any other type, so the framework converts such params through
     * generateLayoutParams and every child ends up with MarginLayoutParams, which keeps the casts
     * in measure and layout valid.
     */
    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateLayoutParams(LayoutParams params) {
        return new MarginLayoutParams(params);
    }

    @Override
    protected boolean checkLayoutParams(LayoutParams params) {
        return params instanceof MarginLayoutParams;
    }
}
