/*
 * Wraps its children into rows the way words wrap. onMeasure sums each row's width and starts a
 * new row when the next child would pass the usable width; onLayout repeats the same walk to place
 * children at those positions. Both passes skip GONE children, count margins as part of a child's
 * size, and make each row as tall as its tallest child, so their rows agree when layout receives
 * the width that measure used.
 */
package com.lormeRel.app.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * @ClassName :AdjustableLayout.java
 * @Description :Lays its children out left to right and starts a new row when the next child
 * does not fit, so tag chips wrap like words. A child as wide as the layout takes a row alone.
 * It is a LinearLayout so that screens may treat it as one (and give its children LinearLayout
 * params); the orientation is not used.
 */
public class AdjustableLayout extends LinearLayout {

    public AdjustableLayout(Context foContext) {
        super(foContext);
    }

    public AdjustableLayout(Context foContext, AttributeSet foAttrs) {
        super(foContext, foAttrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // In UNSPECIFIED mode the spec size sets no limit, so the wrap check below is skipped and
        // all children share one row.
        int liMode = MeasureSpec.getMode(widthMeasureSpec);
        int liMaxWidth = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        int liRowWidth = 0;
        int liRowHeight = 0;
        int liHeight = 0;
        int liWidth = 0;

        for (int i = 0; i < getChildCount(); i++) {
            View loChild = getChildAt(i);
            if (loChild.getVisibility() == GONE) {
                continue;
            }
            // widthUsed is passed as 0, so each child may measure as wide as the whole content
            // width less its margins; a chip is never squeezed to fit what is left of a row.
            measureChildWithMargins(loChild, widthMeasureSpec, 0, heightMeasureSpec, 0);
            // LayoutParams here is LinearLayout.LayoutParams, which carries margins; the cast
            // relies on LinearLayout giving its children that type.
            LayoutParams loParams = (LayoutParams) loChild.getLayoutParams();
            int liChildWidth = loChild.getMeasuredWidth() + loParams.leftMargin + loParams.rightMargin;
            int liChildHeight = loChild.getMeasuredHeight() + loParams.topMargin + loParams.bottomMargin;

            // The liRowWidth > 0 test stops a too-wide child from wrapping onto an empty row. With
            // a 300 px limit and children of 120, 120 and 120, the third gives 360 > 300 and
            // starts row two, while a lone 400 px child stays on row one.
            if (liMode != MeasureSpec.UNSPECIFIED && liRowWidth > 0 && liRowWidth + liChildWidth > liMaxWidth) {
                liHeight += liRowHeight;
                liRowWidth = 0;
                liRowHeight = 0;
            }
            liRowWidth += liChildWidth;
            liRowHeight = Math.max(liRowHeight, liChildHeight);
            // The measured width is the widest row, not the limit; for 120, 120 and 120 in 300 px
            // it is 240.
            liWidth = Math.max(liWidth, liRowWidth);
        }
        // Adds the last row, which the loop never closes. With no visible children all counts stay
        // 0 and only the padding is measured.
        liHeight += liRowHeight;

        // resolveSize keeps the result within the spec: AT_MOST caps it at the given size, EXACTLY
        // uses the given size, and UNSPECIFIED takes the content size.
        setMeasuredDimension(
                resolveSize(liWidth + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(liHeight + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The right limit is in this view's own coordinates and comes from the final width rather
        // than the measure spec.
        int liMaxRight = r - l - getPaddingRight();
        int liX = getPaddingLeft();
        int liY = getPaddingTop();
        int liRowHeight = 0;

        for (int i = 0; i < getChildCount(); i++) {
            View loChild = getChildAt(i);
            if (loChild.getVisibility() == GONE) {
                continue;
            }
            LayoutParams loParams = (LayoutParams) loChild.getLayoutParams();
            int liChildWidth = loChild.getMeasuredWidth() + loParams.leftMargin + loParams.rightMargin;
            int liChildHeight = loChild.getMeasuredHeight() + loParams.topMargin + loParams.bottomMargin;

            // liX past the left padding means the row already holds something, the same rule as in
            // onMeasure, so a child wider than the row is placed on a row alone.
            if (liX > getPaddingLeft() && liX + liChildWidth > liMaxRight) {
                liX = getPaddingLeft();
                liY += liRowHeight;
                liRowHeight = 0;
            }
            // Each child sits at the top of its row plus its top margin; a shorter chip is not
            // centred against taller ones.
            int liLeft = liX + loParams.leftMargin;
            int liTop = liY + loParams.topMargin;
            loChild.layout(liLeft, liTop, liLeft + loChild.getMeasuredWidth(), liTop + loChild.getMeasuredHeight());
            // The cursor advances by the full width including both margins, matching how onMeasure
            // summed the row.
            liX += liChildWidth;
            liRowHeight = Math.max(liRowHeight, liChildHeight);
        }
    }
}
