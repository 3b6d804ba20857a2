/*
 * Hosts a stack of child views, one of them a PageContentView, and splits each vertical drag
 * between scrolling this container and scrolling or offsetting that content view. onMeasure and
 * onLayout stack the children top to bottom and record the content child, which every later hook
 * depends on. Once a touch moves past the slop, a drag starts. onScroll passes each step to the
 * content view and to clampToBounds in an order chosen by isOutOfBounds, while applyDragOffset
 * tracks a shared offset kept between -scrollInitHeight and 0. On release, a fast gesture is
 * forwarded as a fling, and settleScroll moves the offset according to how far the drag went.
 */
package com.quaviza.layout2;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.Scroller;

import com.quaviza.sheet.ui.widget.PageScrollHandler;
import com.quaviza.view.PageContentView;

/**
 * 滚动容器
 */
public final class DocumentScrollLayout extends ViewGroup
{
    /**
     * 记录滚动容器方向
     */
    private int orientation = LinearLayout.VERTICAL;
    /**
     * 记录总长度
     */
    private int totalLength = 0;
    /**
     * 记录内部容器最大尺寸
     */
    private int maxSize = -1;

    private boolean layoutDone = false;

    //内容是否是第一个子节点。
    private boolean firstChildIsContent = false;

    public DocumentScrollLayout(Context context)
    {
        super(context);
        try
        {
            //初始化 scroller。
            scroller = new Scroller(getContext());
            // Slop and fling limits come already scaled for screen density; any failure here is
            // only printed, and the limits keep their defaults of 0.
            ViewConfiguration vc = ViewConfiguration.get(getContext());
            mTouchSlop = vc.getScaledTouchSlop();
            mMinimumVelocity = vc.getScaledMinimumFlingVelocity();
            mMaximumVelocity = vc.getScaledMaximumFlingVelocity();
        }
        catch (Throwable e)
        {
            e.printStackTrace();
        }
    }

    /**
     * True only when the container sits at its initial scroll of -scrollInitHeight and the content
     * reports a current Y of 0; before layout has found a content view getContentCurY yields 0, so
     * only the scroll position then matters.
     */
    public final boolean isDocumentTop()
    {
        return getScrollY() == -scrollInitHeight && getContentCurY() == 0;
    }

    private int viewWidth = 0;
    private int viewHeight = 0;
    /**
     * Set in onLayout to the laid-out height of child 0 when that child is not the content view,
     * and kept otherwise; onTouchEvent subtracts the scroll position from it to give the content
     * view a Y value.
     */
    private int firstChildHeight = 0;

    /**
     * 是否需要联动拖动
     */
    private boolean dragPending = false;

    /**
     * Height of the band above the content: currentOffset is kept between -scrollInitHeight and 0,
     * clampToBounds never lets the container scroll above -scrollInitHeight, and settleScroll uses
     * half of it as its snap threshold.
     */
    private int scrollInitHeight = 0;

    public final void setScrollInitHeight(int height)
    {
        scrollInitHeight = height;
        // A negative scroll Y draws the children lower, so the content starts pushed down by
        // height pixels; currentOffset is set to match, so after its first call getLayoutHeight
        // reports height.
        scrollTo(0, -scrollInitHeight);
        currentOffset = -scrollInitHeight;
    }

    /**
     * The velocity reaches the content view only when it implements PageScrollHandler; otherwise
     * it is dropped. The result is always true and the caller ignores it.
     */
    private boolean dispatchScroll(int velocityX, int velocityY)
    {
        if (contentView instanceof PageScrollHandler)
        {
            ((PageScrollHandler) contentView).fling(velocityX, velocityY);
        }
        return true;
    }

    /**
     * 首次调用返回 0，之后返回当前偏移的相反数。
     */
    final int getLayoutHeight()
    {
        // The flag is shared by computeScroll, clampToBounds and isOutOfBounds, so whichever runs
        // first gets 0 and consumes it. After that the result is -currentOffset truncated to int,
        // for example 120 for an offset of -120.
        if (firstLayoutPending)
        {
            firstLayoutPending = false;
            return 0;
        }
        else
        {
            return (int) -currentOffset;
        }
    }

    private boolean firstLayoutPending = true;

    @Override
    public final void computeScroll()
    {
        // Called on each draw pass; advancing the scroller first gives the position read below,
        // and the getLayoutHeight call here also consumes its first-call flag.
        boolean isScrolling = scroller.computeScrollOffset();
        int layoutH = getLayoutHeight();
        int curY = 0;
        int curX = 0;
        int scrollMaxHeight = (int) getContentMaxY() + layoutH;
        if (isScrolling)
        {
            curY = scroller.getCurrY();
            curX = scroller.getCurrX();

            // Only the step since the previous scroller position is passed on, so a scroller run
            // moves content along the same path as a finger drag.
            float dy = curY - mLastScrollY;
            float dx = curX - mLastScrollX;
            onScroll(dx, dy);

            mLastScrollY = curY;
            mLastScrollX = curX;
            // 0：正在滚动
            notifyScrollState(0);
        }
        else
        {
            // Once, for a drag that ended without ACTION_UP settling it (a cancel); never mid-drag.
            if (!dragging && dragPending)
            {
                notifyContentDrag(mLastX, mLastY);
            }
            // 1：滚动结束
            notifyScrollState(1);
        }

        // Runs on every pass, scrolling or not; settleScroll itself waits until the scroller has
        // finished and no finger is dragging.
        settleScroll();
    }

    /**
     * These three getters forward to the content view and fall back to 0 until onLayout has found
     * a PageContentView child, or after reset clears it.
     */
    final float getContentMinY()
    {
        if (contentView != null)
        {
            return contentView.getContentMinY();
        }
        return 0;
    }

    final float getContentMaxY()
    {
        if (contentView != null)
        {
            return contentView.getContentMaxY();
        }
        return 0;
    }

    public final float getContentCurY()
    {
        if (contentView != null)
        {
            return contentView.getContentCurY();
        }
        return 0;
    }

    /**
     * 在滚动范围内移动容器，返回超出范围的偏移。
     */
    private float clampToBounds(float dy)
    {
        int curY = getScrollY();

        int bottom = getLayoutHeight();
        int top;
        top = -scrollInitHeight;
        bottom = (int) Math.max(bottom, 0);
        // With the content as first child, the bounds are narrowed to one side of 0 so a single
        // step can't carry the container across 0: from a negative scroll it can rise no further
        // than 0, and from a positive scroll it can fall no lower than 0.
        if (firstChildIsContent)
        {
            // 滚动范围
            if (curY < 0)
            {
                bottom = 0;
            }
            else if (curY > 0)
            {
                top = 0;
            }
        }

        float newY = curY + dy;
        float offset = 0;
        // Overflow is signed: positive past bottom, negative past top. Example: scrollInitHeight
        // 200 and currentOffset -50 give bottom 50 and top -200; from curY 30 a dy of 40 reaches
        // 70, so the container scrolls by 20 to 50 and 20 is returned.
        if (newY > bottom)
        {
            offset = newY - bottom;
            newY = bottom;
            dy = bottom - curY;
        }
        if (newY < top)
        {
            offset = newY - top;
            newY = top;
            dy = top - curY;
        }
        // The cast truncates toward zero, so a fractional part of dy moves nothing and is not
        // included in the returned overflow.
        scrollBy(0, (int) dy);

        return offset;
    }

    private boolean onScroll(float dx, float dy)
    {
        //只保留主方向的偏移。
        if (Math.abs(dy) > Math.abs(dx))
        {
            if (dy != -scrollInitHeight)
            {
                dx = 0;
            }
        }
        else if (Math.abs(dx) > Math.abs(dy))
        {
            dy = 0;
        }

        float offsetY;
        // Inside bounds the content view scrolls first and only its result reaches the container;
        // once out of bounds the container moves first and only its overflow reaches the content
        // view.
        if (!isOutOfBounds())
        {
            offsetY = clampToBounds(computeOverScroll(1, dx, dy));
        }
        else
        {
            offsetY = computeOverScroll(1, dx, clampToBounds(dy));
        }
        // The drag offset advances by the part of dy not returned as overflow, so dy 40 with
        // overflow 20 moves it by 20; applyDragOffset ignores this outside a pending drag.
        applyDragOffset(0, dy - offsetY);
        return false;
    }

    private boolean isOutOfBounds()
    {
        int currY = getScrollY();

        int minY = (int) getContentMinY();
        int pageDisplayHeight = getLayoutHeight();
        float maxY = getContentMaxY();

        //用于判定边界.
        int deltaY = currY;
        // Any nonzero drag offset counts as out of bounds, as does a container scroll Y below the
        // content's minimum Y or above 0.
        boolean isOutOfBounds = deltaY < minY ||
                pageDisplayHeight != 0 ||
                deltaY > 0;

        return isOutOfBounds;
    }

    private void notifyScrollState(int mode)
    {
        if (contentView != null)
        {
            contentView.onScrollStateChanged(mode);
        }
    }

    /**
     * eventID is not forwarded: the content view always receives 1 with both deltas. Without a
     * content view the result is 0.
     */
    private float computeOverScroll(int eventID, float x, float y)
    {
        if (contentView != null)
        {
            return contentView.scrollContent(1, x, y);
        }
        return 0;
    }

    @Override
    protected final void onLayout(boolean changed, int l, int t, int r, int b)
    {
        int count = getChildCount();
        int childTop, childLeft;
        int paddingTop, paddingLeft;
        if (count == 0)
        {
            totalLength = 0;
            return;
        }
        // Only the vertical orientation places children; in any other orientation nothing is laid
        // out and totalLength is 0.
        if (orientation == LinearLayout.VERTICAL)
        {
            //调整成从顶上下来, 这样可以计算滚动范围.
            paddingTop = getPaddingTop();
            paddingLeft = getPaddingLeft();
            childTop = paddingTop;
            for (int i = 0; i < count; i++)
            {
                View child = getChildAt(i);
                if (child != null && child.getVisibility() != View.GONE)
                {
                    LayoutParams lp = child.getLayoutParams();
                    int childHeight = child.getMeasuredHeight();

                    int childBottomMargin = 0;
                    int childLeftMargin = 0;
                    int childRightMargin = 0;
                    int childTopMargin = 0;
                    if (lp instanceof MarginLayoutParams)
                    {
                        final ViewGroup.MarginLayoutParams params =
                                (ViewGroup.MarginLayoutParams) lp;
                        childLeftMargin = params.leftMargin;
                        childRightMargin = params.rightMargin;

                        childTopMargin = params.topMargin;
                        childBottomMargin = params.bottomMargin;
                    }
                    childTop += childTopMargin;
                    int childWidth = child.getMeasuredWidth();
                    // Each child is centred across the full width between its margins: width 1080,
                    // child 800 and no margins give left (1080 - 800) / 2 = 140.
                    childLeft =
                            childLeftMargin
                                    + (getWidth()
                                    - childLeftMargin
                                    - childRightMargin
                                    - childWidth)
                                    / 2;

                    child.layout(
                            childLeft,
                            childTop,
                            childLeft + child.getMeasuredWidth(),
                            childTop + childHeight);
                    // The next child starts below this one's bottom margin, so children stack with
                    // their margins and no other gap.
                    childTop =
                            childTop
                                    + childHeight
                                    + childBottomMargin;

                    // Each PageContentView met replaces the previous one, so the last visible one
                    // becomes the content view every scroll and touch hook talks to; contentBottom
                    // records where it and its bottom margin end.
                    if (child instanceof PageContentView)
                    {
                        contentView = (PageContentView) child;
                        contentBottom = childTop;
                    }
                }
            }
            //加上底部内边距。
            totalLength = childTop + getPaddingBottom();
        }
        else
        {
            totalLength = 0;
        }

        // Child 0 is checked even when GONE, and the result decides whether clampToBounds narrows
        // its bounds around 0.
        if (getChildCount() > 0)
        {
            View firstChild = getChildAt(0);
            if (firstChild instanceof PageContentView)
            {
                firstChildIsContent = true;
            }
            else
            {
                firstChildIsContent = false;
                firstChildHeight = firstChild.getHeight();
            }
        }
        viewHeight = getHeight();
        viewWidth = getWidth();
    }

    @Override
    protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int maxHeight = 0;
        int maxWidth = 0;
        int childrenCount = getChildCount();

        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        for (int i = 0; i < childrenCount; i++)
        {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE)
                continue;

            LayoutParams lp = child.getLayoutParams();
            // WRAP_CONTENT children get an UNSPECIFIED spec, so they may measure larger than the
            // size offered to this view.
            boolean wrapWidth = lp.width == LayoutParams.WRAP_CONTENT;
            boolean wrapHeight = lp.height == LayoutParams.WRAP_CONTENT;

            int childWidthMeasureSpec;
            int childHeightMeasureSpec;

            //支持MarginLayoutParams的布局。
            int childBottomMargin = 0;
            int childLeftMargin = 0;
            int childRightMargin = 0;
            int childTopMargin = 0;
            if (child.getLayoutParams() instanceof ViewGroup.MarginLayoutParams)
            {
                final ViewGroup.MarginLayoutParams params =
                        (ViewGroup.MarginLayoutParams) lp;
                childBottomMargin = params.bottomMargin;
                childLeftMargin = params.leftMargin;
                childTopMargin = params.topMargin;
                childRightMargin = params.rightMargin;
                childWidthMeasureSpec =
                        wrapWidth
                                ? MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.UNSPECIFIED)
                                : getChildMeasureSpec(
                                widthMeasureSpec,
                                getPaddingLeft()
                                        + getPaddingRight()
                                        + params.leftMargin
                                        + params.rightMargin,
                                lp.width);
                childHeightMeasureSpec =
                        wrapHeight
                                ? MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.UNSPECIFIED)
                                : getChildMeasureSpec(
                                heightMeasureSpec,
                                getPaddingTop()
                                        + getPaddingBottom()
                                        + params.topMargin
                                        + params.bottomMargin,
                                params.height);
            }
            else
            {
                childWidthMeasureSpec =
                        wrapWidth
                                ? MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.UNSPECIFIED)
                                : getChildMeasureSpec(
                                widthMeasureSpec, getPaddingLeft() + getPaddingRight(), lp.width);
                childHeightMeasureSpec =
                        wrapHeight
                                ? MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.UNSPECIFIED)
                                : getChildMeasureSpec(
                                heightMeasureSpec, getPaddingTop() + getPaddingBottom(), lp.height);
            }
            child.measure(childWidthMeasureSpec, childHeightMeasureSpec);

            //竖向 计算的是高度 的叠加。
            if (orientation == LinearLayout.VERTICAL)
            {
                // Vertically, child heights plus vertical margins add up, and the widest child
                // plus its horizontal margins sets the width.
                maxHeight += child.getMeasuredHeight() + childTopMargin + childBottomMargin;
                maxWidth =
                        Math.max(
                                maxWidth,
                                child.getMeasuredWidth()
                                        + childLeftMargin
                                        + childRightMargin);
            }
            else
            {
                //横向 计算的是宽度的叠加。
                maxHeight =
                        Math.max(
                                maxHeight,
                                child.getMeasuredHeight()
                                        + childTopMargin
                                        + childBottomMargin);
                maxWidth += child.getMeasuredWidth() + childLeftMargin + childRightMargin;
            }
        }

        ViewGroup.LayoutParams lp = getLayoutParams();

        // maxSize caps the stacked dimension only when it is not -1 and this view wraps that
        // dimension.
        if ((maxSize != -1)
                && (lp.width == ViewGroup.LayoutParams.WRAP_CONTENT
                || lp.height == ViewGroup.LayoutParams.WRAP_CONTENT))
        {
            if (orientation == LinearLayout.VERTICAL && lp.height == ViewGroup.LayoutParams.WRAP_CONTENT)
            {
                maxHeight = Math.min(maxHeight, maxSize);
            }
            else if (orientation == LinearLayout.HORIZONTAL
                    && lp.width == ViewGroup.LayoutParams.WRAP_CONTENT)
            {
                maxWidth = Math.min(maxWidth, maxSize);
            }
        }
        // Report our final dimensions.
        setMeasuredDimension(
                resolveSize(maxWidth, widthMeasureSpec),
                resolveSize(maxHeight, heightMeasureSpec));
    }

    /**
     * 累加拖动距离，并把限制后的偏移通知给内容视图。
     */
    private void applyDragOffset(float dx, float dy)
    {
        // Only active while a drag is pending; a zero step is skipped, so the content view is not
        // sent an unchanged offset.
        if (!dragPending)
        {
            return;
        }
        if (dy == 0)
        {
            return;
        }
        dragDistance += dy;
        // The running total is measured from the offset at drag start and clamped into
        // -scrollInitHeight..0: start -200 with total 50 gives -150, while total 300 gives 100,
        // clamped to 0.
        float targetOffset = Math.min(Math.max(dragStartOffset + dragDistance, -scrollInitHeight), 0);

        // The content view receives the clamped offset under the key touch_y, with touch_x always
        // 0.
        Bundle bundle = new Bundle();
        bundle.putFloat("touch_x", 0);
        bundle.putFloat("touch_y", targetOffset);

        if (contentView != null)
        {
            contentView.setTouchOffset(bundle);
        }
        currentOffset = targetOffset;
    }

    private void clampOffset()
    {
        // Pulls currentOffset back into -scrollInitHeight..0 once settleScroll has applied its
        // final step.
        if (currentOffset >= 0)
        {
            currentOffset = 0;
        }
        if (currentOffset <= -scrollInitHeight)
        {
            currentOffset = -scrollInitHeight;
        }
    }

    /**
     * Last scroller position seen by computeScroll, used to turn absolute scroller positions into
     * per-frame steps.
     */
    private float mLastScrollY = 0;
    private float mLastScrollX = 0;

    private void settleScroll()
    {
        if (!dragPending)
        {
            //当前不需要联动
            return;
        }
        boolean scrollFinished = scroller.isFinished();
        // Integer halving happens before the cast, so scrollInitHeight 201 gives a threshold of
        // 100.
        float threshold = (float) (scrollInitHeight / 2);
        // Settling waits for both the finger to lift and any scroller run to end; computeScroll
        // calls back in on each frame until then.
        if (dragging || !scrollFinished)
        {
            return;
        }
        float dy = 0;
        int scrollY = getScrollY();
        // With scrollInitHeight 200 the threshold is 100. From a start of -200, a drag of 150
        // gives dy = |-200 + 150| = 50, so applyDragOffset sees a total of 200 and sets offset 0;
        // a drag of 40 gives dy = -240, total -200, and the offset clamps back to -200. From a
        // start of 0, a drag of -150 gives total -300, clamped to -200.
        if (Math.abs(dragDistance) > threshold)
        {
            if (dragDistance > 0)
            {
                dy = Math.abs(dragStartOffset + Math.min(dragDistance, scrollInitHeight));
            }
            else if (dragDistance < 0)
            {
                dy = dragStartOffset + Math.max(dragDistance, -scrollInitHeight);
            }
        }
        else
        {
            dy = dragStartOffset - Math.max(Math.min(dragDistance, scrollInitHeight), -scrollInitHeight);
        }
        // Strictly between the two ends, the step goes through onScroll so it is shared with the
        // content view; at or beyond an end, the whole step goes straight to the drag offset.
        if (scrollY < 0 && scrollY > -scrollInitHeight)
        {
            onScroll(0, dy);
        }
        else
        {
            applyDragOffset(0, dy);
        }
        // dragPending must be cleared only after the step above, because applyDragOffset returns
        // early while it is false.
        dragPending = false;
        clampOffset();
    }

    @Override
    public final boolean onTouchEvent(MotionEvent ev)
    {
        int currScrollY = getScrollY();

        // For example, 300 - (-100) = 400 when the container is scrolled to -100; every event
        // reaches the content view with this value before this view handles it.
        float firstY = firstChildHeight - currScrollY;
        //先给容器判断
        if (contentView != null)
        {
            contentView.dispatchParentTouch(ev, firstY);
        }
        super.onTouchEvent(ev);
        final int action = ev.getAction();

        // The tracker is obtained lazily and fed every event, so the release velocity covers the
        // gesture since it was last recycled on ACTION_UP.
        if (mVelocityTracker == null)
        {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(ev);

        final int actionMasked = action & MotionEvent.ACTION_MASK;
        switch (actionMasked)
        {
            case MotionEvent.ACTION_MOVE:
            {
                int activePointerIndex = ev.findPointerIndex(mActivePointerId);
                //单点手势才发生滚动
                if (activePointerIndex == -1 || mMultiPointer)
                {
                    break;
                }
                if (Math.abs(ev.getX() - mDownX) < 10 && Math.abs(ev.getY() - mDownY) < 10)
                {
                }
                else
                {
                    receivedActionDown = false;
                }

                final int y = (int) ev.getY(activePointerIndex);
                final int x = (int) ev.getX(activePointerIndex);
                int deltaY = mDownY - y;
                int deltaX = mDownX - x;
                // A drag starts once movement from the down point exceeds the touch slop on either
                // axis; the parent is then told not to intercept, and the offset at this moment
                // becomes dragStartOffset.
                if (!dragging && (Math.abs(deltaY) > mTouchSlop || Math.abs(deltaX) > mTouchSlop))
                {

                    final ViewParent parent = getParent();
                    if (parent != null)
                    {
                        parent.requestDisallowInterceptTouchEvent(true);
                    }
                    dragging = true;
                    // Resetting the last point here makes the first delta below 0, so the slop
                    // distance is not applied as a jump.
                    mLastY = y;
                    mLastX = x;
                    dragDistance = 0;
                    dragStartOffset = currentOffset;
                    dragPending = true;
                }
                // Deltas are previous minus current: a finger moving up by 15 gives deltaY 15,
                // which scrolls toward larger Y.
                deltaX = mLastX - x;
                deltaY = mLastY - y;
                mLastX = x;
                mLastY = y;
                if (dragging)
                {
                    float touchX = mLastX;
                    float touchY = mLastY;

                    // 滚动
                    if (contentView != null)
                    {
                        contentView.onDrag(touchX, touchY);
                    }
                    onScroll(deltaX, deltaY);
                }
                break;
            }
            case MotionEvent.ACTION_UP:
            {
                if (dragging)
                {

                    VelocityTracker velocityTracker = mVelocityTracker;
                    // Units of 800 give velocities in pixels per 800 ms, capped at the scaled
                    // maximum; above ECLAIR_MR1 the velocity of the active pointer is read.
                    velocityTracker.computeCurrentVelocity(
                            800, mMaximumVelocity);
                    int initialYVelocity =
                            (int)
                                    (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1
                                            ? velocityTracker.getYVelocity(mActivePointerId)
                                            : velocityTracker.getYVelocity());
                    int initialXVelocity =
                            (int)
                                    (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1
                                            ? velocityTracker.getXVelocity(mActivePointerId)
                                            : velocityTracker.getXVelocity());
                    velocityTracker = null;

                    // The Y axis wins ties, and a fling needs the dominant speed above the scaled
                    // minimum; velocities are negated to match the move deltas, where a finger
                    // moving down gives a negative step.
                    if ((Math.abs(initialYVelocity) >= Math.abs(initialXVelocity))
                            && Math.abs(initialYVelocity) > mMinimumVelocity)
                    {
                        this.dispatchScroll(0, -initialYVelocity);
                    }
                    else if ((Math.abs(initialXVelocity) > Math.abs(initialYVelocity))
                            && Math.abs(initialXVelocity) > mMinimumVelocity)
                    {
                        this.dispatchScroll(-initialXVelocity, 0);
                    }
                    else
                    {
                        // A release too slow to fling ends the drag on the content view at once,
                        // before settleScroll below runs.
                        notifyContentDrag(mLastX, mLastY);
                    }

                    // The pointer is reset only for a drag that was under way; the tracker is
                    // released either way.
                    mActivePointerId = MotionEvent.INVALID_POINTER_ID;
                    dragging = false;
                }
                if (mVelocityTracker != null)
                {
                    mVelocityTracker.clear();
                    mVelocityTracker.recycle();
                    mVelocityTracker = null;
                }
                settleScroll();
                break;
            }
            case MotionEvent.ACTION_DOWN:
            {
                // A new touch ends any running scroller run, so the gesture starts from rest; the
                // multi-finger flag is cleared and the first pointer becomes the active one.
                receivedActionDown = scroller.isFinished();
                final int y = (int) ev.getY();
                final int x = (int) ev.getX();
                mDownX = x;
                mDownY = y;
                mMultiPointer = false;
                mActivePointerId = ev.getPointerId(0);

                if (!scroller.isFinished())
                {
                    scroller.abortAnimation();
                    scroller.forceFinished(true);
                }
                break;
            }
            case MotionEvent.ACTION_CANCEL:
            {
                // Only dragging is cleared; dragPending stays set, so the next computeScroll ends
                // the drag on the content view and settleScroll runs.
                dragging = false;
                break;
            }
            case MotionEvent.ACTION_POINTER_DOWN:
            {
                //非单指的情况不发生滚动
                mMultiPointer = true;
                break;
            }
            default:
                break;
        }
        // Every event is reported as handled, so this view keeps receiving the rest of each
        // gesture.
        return true;
    }

    private void notifyContentDrag(float x, float y)
    {
        if (contentView != null)
        {
            contentView.onDragEnd(x, y);
        }
    }

    private Scroller scroller;
    private int mDownX = 0;
    private int mDownY = 0;
    private int mLastY = 0;
    private int mLastX = 0;
    private int mTouchSlop = 0;
    private int mMinimumVelocity = 0;
    private int mMaximumVelocity = 0;
    private int mActivePointerId = MotionEvent.INVALID_POINTER_ID;
    private boolean mMultiPointer = false;
    private boolean receivedActionDown = false;
    private VelocityTracker mVelocityTracker;
    private boolean dragging = false;
    /**
     * Offset of the content band, kept in -scrollInitHeight..0 by applyDragOffset and clampOffset;
     * getLayoutHeight reports its negation.
     */
    private float currentOffset = 0;
    /**
     * currentOffset captured when a drag starts; applyDragOffset measures its running total from
     * it.
     */
    private float dragStartOffset = 0;
    /**
     * Unclamped sum of the vertical steps given to applyDragOffset since the drag started;
     * settleScroll compares it with half of scrollInitHeight.
     */
    private float dragDistance = 0;
    /**
     * Found in onLayout and nulled by reset; every hook that talks to the content does nothing
     * while it is null.
     */
    private PageContentView contentView = null;
    private int contentBottom = 0;

    /**
     * 重置：移除所有子视图，停止滚动并释放速度追踪器。
     */
    public final void reset()
    {
        // Removing the children does not clear contentView, so it is nulled at the end; scroll
        // position, offsets and drag flags are left as they are.
        this.removeAllViews();

        if (scroller != null)
        {
            scroller.abortAnimation();
            scroller.forceFinished(true);
        }
        if (mVelocityTracker != null)
        {
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }
        contentView = null;
    }
}
