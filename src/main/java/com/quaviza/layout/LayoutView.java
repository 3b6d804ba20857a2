/*
 * A lightweight view node, separate from android View, that holds params, bounds, measured sizes
 * with state bits, a flags word and a host. measure calls onMeasure only when the specs differ
 * from the last call or bit 0x1000 is set, and it demands setMeasuredDimension. layout stores the
 * bounds and calls onLayout when they change or after a fresh measure. draw runs onDraw and then
 * dispatchDraw.
 */
package com.quaviza.layout;

import android.graphics.Canvas;
import android.view.View;

import com.quaviza.office.embed.ViewHost;

public class LayoutView {

    private SizeParams layoutParams;
    /**
     * These are bounds in the parent's coordinates; ContainerView translates by left and top
     * before drawing.
     */
    public int left;
    public int top;
    public int right;
    public int bottom;

    /**
     * The specs from the last measure call; a repeat with equal specs skips onMeasure.
     */
    private int lastWidthSpec = Integer.MIN_VALUE;
    private int lastHeightSpec = Integer.MIN_VALUE;

    int flags;
    /**
     * Low bits hold the size (MEASURED_SIZE_MASK) and the top byte holds state such as
     * MEASURED_STATE_TOO_SMALL.
     */
    int measuredWidthWithState;
    int measuredHeightWithState;
    ViewHost host;

    public final void measure(int widthMeasureSpec, int heightMeasureSpec) {

        boolean forceLayout = (this.flags & 0x0000_1000) == 0x1000;

        if (forceLayout || widthMeasureSpec != this.lastWidthSpec || heightMeasureSpec != this.lastHeightSpec) {
            // Clearing 0x800 first lets the check below prove that this onMeasure call set the
            // dimension.
            this.flags &= 0xFFFF_F7FF;

            onMeasure(widthMeasureSpec, heightMeasureSpec);
            int flags = this.flags;
            if ((flags & 0x0000_0800) != 0x0800) {
                throw new IllegalStateException(this.getClass().getName()
                        + "#onMeasure() did not set the"
                        + " measured dimension by calling"
                        + " setMeasuredDimension()");
            }
            // Bit 0x2000 makes the next layout call run onLayout even if the bounds are unchanged.
            this.flags = flags | 0x0000_2000;
        }
        // The cache is updated even when measuring was skipped.
        this.lastWidthSpec = widthMeasureSpec;
        this.lastHeightSpec = heightMeasureSpec;
    }

    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Gives 0 under UNSPECIFIED and the spec size under AT_MOST or EXACTLY.
        setMeasuredDimensionInternal(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));
    }

    protected final void setMeasuredDimension(int measuredWidth, int measuredHeight) {
        setMeasuredDimensionInternal(measuredWidth, measuredHeight);
    }

    private void setMeasuredDimensionInternal(int measuredWidth, int measuredHeight) {
        this.measuredWidthWithState = measuredWidth;
        this.measuredHeightWithState = measuredHeight;
        this.flags |= 0x0000_0800;
    }


    public final void layout(int l, int t, int r, int b) {

        boolean changed = this.left != l || this.right != r || this.top != t || this.bottom != b;
        boolean sizeChanged = false;

        if (changed) {
            // Saves bit 0x20 before markDirty can clear it.
            int drawn = this.flags & 0x0000_0020;

            int oldWidth = this.right - this.left;
            int oldHeight = this.bottom - this.top;
            int newWidth = r - l;
            int newHeight = b - t;
            sizeChanged = newWidth != oldWidth || newHeight != oldHeight;
            // markDirty is called once before and once after the bounds are stored. Because layout
            // sets 0x20 between the calls, the second call passes markDirty's guard again.
            this.markDirty(sizeChanged);

            this.left = l;
            this.top = t;
            this.right = r;
            this.bottom = b;

            this.flags |= 0x0000_0020;
            this.markDirty(sizeChanged);

            // restore the drawn bit that markDirty may have cleared
            this.flags |= drawn;
        }
        // Bit 0x2000 is cleared only after onLayout has run.
        if (changed || (this.flags & 0x0000_2000) == 0x2000) {
            onLayout(changed, l, t, r, b);
            this.flags = this.flags & 0xFFFF_DFFF;
        }

        // Clears the force bit 0x1000, so a later measure with the same specs is skipped.
        this.flags &= 0xFFFF_EFFF;
    }

    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    }

    public void draw(Canvas canvas) {
        onDraw(canvas);
        dispatchDraw(canvas);
    }

    protected void onDraw(Canvas canvas) {
    }
    protected void dispatchDraw(Canvas canvas) {
    }

    private static int getDefaultSize(int size, int measureSpec) {
        int result = size;
        int specMode = measureSpec & 0xC000_0000;
        int specSize = measureSpec & 0x3FFF_FFFF;

        switch (specMode) {
            case View.MeasureSpec.AT_MOST:
            case View.MeasureSpec.EXACTLY:
                result = specSize;
                break;
        }
        return result;
    }

    /**
     * EXACTLY takes the spec size, AT_MOST caps the size and flags MEASURED_STATE_TOO_SMALL when
     * capped, and UNSPECIFIED keeps the size; the child state is then ORed in.
     */
    public static int resolveSizeAndState(int size, int measureSpec, int childMeasuredState) {
        final int specMode = measureSpec & 0xC000_0000;
        final int specSize = measureSpec & 0x3FFF_FFFF;
        final int result;
        switch (specMode) {
            case View.MeasureSpec.EXACTLY:
                result = specSize;
                break;
            case View.MeasureSpec.AT_MOST:
                if (specSize < size) {
                    result = specSize | View.MEASURED_STATE_TOO_SMALL;
                } else {
                    result = size;
                }
                break;
            default:
                result = size;
                break;
        }
        return result | (childMeasuredState & View.MEASURED_STATE_MASK);
    }

    /**
     * Acts only when 0x20 is set or the top bit is clear. It clears 0x20 and sets 0x0020_0000;
     * with relayout it also sets the top bit and clears 0x8000.
     */
    final void markDirty(boolean relayout) {
        int flags = this.flags;
        if ((flags & 0x0000_0020) == 0x0000_0020 || (flags & 0x8000_0000) != 0x8000_0000) {

            this.flags &= 0xFFFF_FFDF;

            this.flags |= 0x0020_0000;

            if (relayout) {
                this.flags |= 0x8000_0000;
                this.flags &= 0xFFFF_7FFF;
            }
        }
    }

    public final void setLayoutParams(SizeParams params) {
        this.layoutParams = params;
    }

    public final SizeParams getLayoutParams() {
        return this.layoutParams;
    }

    public final int getMeasuredWidth() {
        return this.measuredWidthWithState & View.MEASURED_SIZE_MASK;
    }

    public final int getMeasuredHeight() {
        return measuredHeightWithState & View.MEASURED_SIZE_MASK;
    }

    public final int getWidth() {
        return right - left;
    }

    public final int getHeight() {
        return bottom - top;
    }

    public final int getMeasuredState() {
        // Width state stays in the top byte, and the height word's top byte moves down 16 bits to
        // bits 8 to 15.
        return (this.measuredWidthWithState & 0xFF00_0000) | ((this.measuredHeightWithState >> 16) & 0xFFFF_FF00);
    }

    public final void setHost(ViewHost host) {
        this.host = host;
    }

    public final ViewHost getHost() {
        return this.host;
    }
}
