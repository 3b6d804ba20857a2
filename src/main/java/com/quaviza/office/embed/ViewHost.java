package com.quaviza.office.embed;

import android.graphics.Canvas;
import android.graphics.RectF;
import android.view.View;

import com.quaviza.layout.GravityLayout;
import com.quaviza.shape.FillBase;
import com.quaviza.shape.LineStyle;

/**
 * Hosts the LayoutView tree of an embedded source inside a picture frame. The tree is built once by
 * initialize, then measured to the frame, laid out and drawn on every frame.
 */
public final class ViewHost {
    public int viewWidth = 0;
    public int viewHeight = 0;
    private EmbeddedSource source = null;
    private GravityLayout root = null;
    private final RectF bounds = new RectF();

    public final void load(EmbeddedSource source) {
        this.source = source;
    }

    public final FillBase createFill() {
        return source == null ? null : source.getFill();
    }

    public final LineStyle createLine() {
        return source == null ? null : source.getLine();
    }

    public final void setBounds(RectF rect) {
        bounds.set(rect);
    }

    /**
     * The root gets this host before the source adds its views, so every view added below it gets
     * the host too. Without a page size the frame size is used.
     */
    public final void initialize() {
        if (viewWidth <= 0 || viewHeight <= 0) {
            viewWidth = (int) bounds.width();
            viewHeight = (int) bounds.height();
        }
        root = new GravityLayout();
        root.setHost(this);
        if (source != null) {
            source.addViews(root, viewWidth, viewHeight);
        }
    }

    public final void measure() {
        if (root == null) return;
        root.measure(View.MeasureSpec.makeMeasureSpec((int) bounds.width(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec((int) bounds.height(), View.MeasureSpec.EXACTLY));
    }

    public final void layout() {
        if (root == null) return;
        root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
    }

    /**
     * The tree draws at the frame's top-left and is clipped to the frame.
     */
    public final void draw(Canvas canvas) {
        if (root == null) return;
        canvas.save();
        canvas.clipRect(bounds);
        canvas.translate(bounds.left, bounds.top);
        root.draw(canvas);
        canvas.restore();
    }
}
