/*
 * Keeps an ordered, growable array of LayoutView children, passes this container's host down to
 * each added child and its subtree, and measures and draws them. addView gives a child without
 * params wrap-content GravityLayoutParams and appends it through insertChild. getChildMeasureSpec
 * turns a parent spec and a child's requested size into the child's spec, and
 * measureChildWithMargins applies it using only the left and top margins. dispatchDraw draws the
 * children in array order, each translated to its own left and top.
 */
package com.quaviza.layout;

import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

import com.IxraNia.ChildContainer;

public class ContainerView extends LayoutView implements ChildContainer {

    /**
     * Bit 0x4 is cleared when drawing starts; if it is set again by the end of dispatchDraw, the
     * container marks itself dirty for relayout.
     */
    private int containerFlags;
    /**
     * Stays null until the first insertion; slots from childTotal up are unused.
     */
    private LayoutView[] childArray;
    private int childTotal;

    public final int getChildCount() {
        return childTotal;
    }

    public final void addView(LayoutView child) {
        addViewInternal(child, -1);
    }

    /**
     * The child always goes at the end, because -1 is what reaches insertChild.
     */
    private void addViewInternal(LayoutView child, int index) {
        SizeParams params = child.getLayoutParams();
        // Children without params wrap their content in both directions, as GravityLayoutParams so
        // that the margin and gravity casts at measure and layout time hold.
        if (params == null) {
            params = new GravityLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            child.setLayoutParams(params);
        }

        insertChild(child, -1);
    }

    /**
     * A negative index appends; an index from 0 to count-1 shifts the later children one slot
     * right. When the array is full it grows by 12. For example, appending to 12 children makes a
     * 24-slot array, copies the 12 across and stores the child at 12.
     */
    private void insertChild(LayoutView child, int index) {
        if (this.childArray == null) {
            this.childArray = new LayoutView[12];
            this.childTotal = 0;
        }
        if (index < 0) {
            index = this.childTotal;
        }

        LayoutView[] children = this.childArray;
        int count = this.childTotal;
        int capacity = children.length;

        if (index == count) {
            if (capacity == count) {
                this.childArray = new LayoutView[capacity + 12];
                System.arraycopy(children, 0, this.childArray, 0, capacity);
                children = this.childArray;
            }
            children[this.childTotal++] = child;
            attachHost(child);
        } else {

            // An index equal to count was handled as an append above, so only larger indexes get
            // here.
            if (index >= count) {
                throw new IndexOutOfBoundsException("index=" + index + " count=" + count);
            }

            // Two copies into the larger array leave a gap at index. For example, with count 12
            // and index 3, slots 0 to 2 copy straight across and slots 3 to 11 move to 4 to 12.
            if (capacity == count) {
                this.childArray = new LayoutView[capacity + 12];
                System.arraycopy(children, 0, this.childArray, 0, index);
                System.arraycopy(children, index, this.childArray, index + 1, count - index);
                children = this.childArray;
            } else {
                // System.arraycopy handles the overlapping ranges as if it went through a
                // temporary copy, so the shift doesn't overwrite entries it hasn't moved yet.
                System.arraycopy(children, index, children, index + 1, count - index);
            }

            children[index] = child;
            this.childTotal++;
            attachHost(child);
        }
    }

    /**
     * Recurses through nested containers so the whole subtree gets the host. Nothing happens while
     * this container's host is null.
     */
    private void attachHost(LayoutView element) {
        if (element != null && this.host != null) {
            element.setHost(this.host);

            if (element instanceof ContainerView) {
                ContainerView container = (ContainerView)element;
                for (int i = 0; i < container.childTotal; i++) {
                    attachHost(container.getChildAt(i));
                }
            }
        }
    }

    /**
     * Returns null for an out-of-range index instead of throwing.
     */
    public final LayoutView getChildAt(int index) {
        if (index < 0 || index >= this.childTotal) {
            return null;
        }
        return this.childArray[index];
    }


    /**
     * The params must be MarginParams or the cast throws. addView supplies GravityLayoutParams,
     * which qualify.
     */
    protected final void measureChildWithMargins(LayoutView child,
                                                 int parentWidthMeasureSpec, int widthUsed,
                                                 int parentHeightMeasureSpec, int heightUsed) {
        final MarginParams lp = (MarginParams) child.getLayoutParams();

        final int childWidthMeasureSpec = getChildMeasureSpec(parentWidthMeasureSpec,
                0 + lp.leftMargin + widthUsed, lp.width);
        final int childHeightMeasureSpec = getChildMeasureSpec(parentHeightMeasureSpec,
                0 + lp.topMargin + heightUsed, lp.height);

        child.measure(childWidthMeasureSpec, childHeightMeasureSpec);
    }

    /**
     * For example, with a parent at AT_MOST 500 and padding 20, WRAP_CONTENT gives AT_MOST 480 and
     * a fixed 100 gives EXACTLY 100. Under UNSPECIFIED, only a fixed size yields a spec; anything
     * else gives size 0 in UNSPECIFIED mode.
     */
    public static int getChildMeasureSpec(int spec, int padding, int childDimension) {
        // The top two bits hold the mode and the low 30 bits hold the size.
        int specMode = spec & 0xC000_0000;
        int specSize = spec & 0x3FFF_FFFF;

        // Clamped so padding larger than the parent's size gives 0 instead of a negative size.
        int size = Math.max(0, specSize - padding);

        int resultSize = 0;
        int resultMode = View.MeasureSpec.UNSPECIFIED;

        switch (specMode) {
            case View.MeasureSpec.AT_MOST:
                if (childDimension >= 0) {
                    resultSize = childDimension;
                    resultMode = View.MeasureSpec.EXACTLY;
                } else if (childDimension == ViewGroup.LayoutParams.MATCH_PARENT) {
                    resultSize = size;
                    resultMode = View.MeasureSpec.AT_MOST;
                } else if (childDimension == ViewGroup.LayoutParams.WRAP_CONTENT) {
                    resultSize = size;
                    resultMode = View.MeasureSpec.AT_MOST;
                }
                break;
            case View.MeasureSpec.UNSPECIFIED:
                if (childDimension >= 0) {
                    resultSize = childDimension;
                    resultMode = View.MeasureSpec.EXACTLY;
                }
                break;
            case View.MeasureSpec.EXACTLY:
                if (childDimension >= 0) {
                    resultSize = childDimension;
                    resultMode = View.MeasureSpec.EXACTLY;
                } else if (childDimension == ViewGroup.LayoutParams.MATCH_PARENT) {
                    resultSize = size;
                    resultMode = View.MeasureSpec.EXACTLY;
                } else if (childDimension == ViewGroup.LayoutParams.WRAP_CONTENT) {
                    resultSize = size;
                    resultMode = View.MeasureSpec.AT_MOST;
                }
                break;
        }

        // While the size stays below 2^30 it doesn't touch the two mode bits, so adding them packs
        // the spec just as OR would.
        return resultSize + resultMode;
    }


    @Override
    protected final void dispatchDraw(Canvas canvas) {
        final LayoutView[] children = this.childArray;
        final int count = this.childTotal;

        int flags = this.containerFlags;
        this.containerFlags &= 0xFFFFFFFB;

        if ((flags & 0x400) == 0) {
            for (int i = 0; i < count; i++) {
                final LayoutView child = children[i];
                drawChild(canvas, child);
            }
        } else {
            for (int i = 0; i < count; i++) {
                final LayoutView child = children[i];
                drawChild(canvas, child);
            }
        }

        if ((this.containerFlags & 0x00_0004) == 4) {
            this.markDirty(true);
        }
    }

    /**
     * save and restore keep each child's translation from carrying over to the next child, so
     * every child draws in its own coordinates.
     */
    private static void drawChild(Canvas canvas, LayoutView child) {
        canvas.save();
        canvas.translate(child.left, child.top);
        child.draw(canvas);
        canvas.restore();
    }
}
