/*
 * Lays its children on top of one another and places each one inside the container by its gravity.
 * onMeasure measures every child, takes the largest size plus left or top margin, and resolves its
 * own size against the incoming specs. It then measures the match-parent children again against
 * that final size. onLayout positions each child within the container's own coordinate box. Each
 * child's params must be GravityLayoutParams, because both passes cast to them.
 */
package com.quaviza.layout;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;

public class GravityLayout extends ContainerView {

    /**
     * A scratch list, cleared and refilled on every onMeasure call.
     */
    private final ArrayList matchParentChildren = new ArrayList(1);

    private boolean remeasureEnabled = true;

    public GravityLayout() {

    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        int maxWidth = 0;
        int maxHeight = 0;

        int childState = 0;

        final int count = getChildCount();

        // 0xC000_0000 is the mode mask, 0x4000_0000 the exact mode
        final boolean bothSpecsExact = (widthSpec & 0xC000_0000) == View.MeasureSpec.EXACTLY &&
                (heightSpec & 0xC000_0000) == View.MeasureSpec.EXACTLY;
        // Match-parent children are collected for a second pass only when at least one spec is not
        // exact.
        final boolean remeasureEnabled = !bothSpecsExact;

        matchParentChildren.clear();

        for (int i = 0; i < count; i++) {
            LayoutView child = getChildAt(i);

            measureChildWithMargins(child, widthSpec, 0, heightSpec, 0);
            final GravityLayoutParams lp = (GravityLayoutParams) child.getLayoutParams();
            maxWidth = Math.max(maxWidth, child.getMeasuredWidth() + lp.leftMargin);
            maxHeight = Math.max(maxHeight, child.getMeasuredHeight() + lp.topMargin);
            // ORs together the state bits of all children so the too-small flags can be carried
            // into this container's own measured size.
            childState |= child.getMeasuredState();
            if (remeasureEnabled) {
                if (lp.width == ViewGroup.LayoutParams.MATCH_PARENT || lp.height == ViewGroup.LayoutParams.MATCH_PARENT) {
                    matchParentChildren.add(child);
                }
            }
        }

        maxWidth = Math.max(maxWidth, 0);
        maxHeight = Math.max(maxHeight, 0);

        // The child states are shifted left by MEASURED_HEIGHT_STATE_SHIFT for height. For
        // example, resolveSizeAndState(300, AT_MOST 200) gives 200 with MEASURED_STATE_TOO_SMALL
        // set.
        setMeasuredDimension(resolveSizeAndState(maxWidth, widthSpec, childState),
                resolveSizeAndState(maxHeight, heightSpec, childState << View.MEASURED_HEIGHT_STATE_SHIFT));

        final int matchParentCount = matchParentChildren.size();
        // With zero or one such child, the first-pass measurement is kept.
        if (matchParentCount > 1) {
            for (int i = 0; i < matchParentCount; i++) {
                final LayoutView child = (LayoutView) matchParentChildren.get(i);
                final MarginParams lp = (MarginParams) child.getLayoutParams();

                final int childWidthMeasureSpec;
                if (lp.width == ViewGroup.LayoutParams.MATCH_PARENT) {
                    // The exact size is this container's final measured width less the left
                    // margin, packed with EXACTLY by addition.
                    final int width = getMeasuredWidth() - lp.leftMargin;

                    childWidthMeasureSpec = width + View.MeasureSpec.EXACTLY;
                } else {
                    // A dimension that isn't match-parent is measured again from the original
                    // parent spec, with the margin as padding.
                    childWidthMeasureSpec = getChildMeasureSpec(widthSpec, lp.leftMargin,
                            lp.width);
                }

                final int childHeightMeasureSpec;
                if (lp.height == ViewGroup.LayoutParams.MATCH_PARENT) {
                    final int height = getMeasuredHeight() - lp.topMargin;

                    childHeightMeasureSpec = height + View.MeasureSpec.EXACTLY;
                } else {
                    childHeightMeasureSpec = getChildMeasureSpec(heightSpec, lp.topMargin,
                            lp.height);
                }

                child.measure(childWidthMeasureSpec, childHeightMeasureSpec);
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        final int count = getChildCount();

        // Positions are relative to this container, so the box runs from 0 to the container's
        // width and height.
        final int parentLeft = 0;
        final int parentRight = right - left;

        final int parentTop = 0;
        final int parentBottom = bottom - top;

        for (int i = 0; i < count; i++) {
            LayoutView child = getChildAt(i);

            final GravityLayoutParams lp = (GravityLayoutParams) child.getLayoutParams();

            final int width = child.getMeasuredWidth();
            final int height = child.getMeasuredHeight();

            int childLeft;
            int childTop;

            int gravity = lp.gravity;
            // A child with unspecified gravity is placed at the top left.
            if (gravity == FrameLayout.LayoutParams.UNSPECIFIED_GRAVITY) {
                gravity = Gravity.TOP | Gravity.LEFT;
            }

            final int verticalGravity = gravity & Gravity.VERTICAL_GRAVITY_MASK;

            switch (gravity & Gravity.HORIZONTAL_GRAVITY_MASK) {
                case Gravity.CENTER_HORIZONTAL:
                    // For example, a parent 300 wide, a child 100 wide and a left margin of 10
                    // give 100 + 10 = 110.
                    childLeft = parentLeft + (parentRight - parentLeft - width) / 2 +
                            lp.leftMargin;
                    break;
                case Gravity.RIGHT:
                    // The child sits flush against the right edge, and its margin is not applied.
                    childLeft = parentRight - width;
                    break;
                case Gravity.LEFT:
                default:
                    childLeft = parentLeft + lp.leftMargin;
                    break;
            }

            switch (verticalGravity) {
                case Gravity.CENTER_VERTICAL:
                    childTop = parentTop + (parentBottom - parentTop - height) / 2 +
                            lp.topMargin;
                    break;
                case Gravity.BOTTOM:
                    // The child sits flush against the bottom edge, and its margin is not applied.
                    childTop = parentBottom - height;
                    break;
                case Gravity.TOP:
                default:
                    childTop = parentTop + lp.topMargin;
                    break;
            }

            child.layout(childLeft, childTop, childLeft + width, childTop + height);
        }
    }
}
