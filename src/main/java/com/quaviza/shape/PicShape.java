/*
 * Draws a picture shape whose fill, outline and content can come from an embedded view host.
 * initRenderer must run first for the host to exist. draw then creates any missing fill and line
 * styles from the host and paints the fill and outline. On the first draw it sizes the host to the
 * page and initializes it, and on every draw it measures, lays out and draws the host on top.
 */
package com.quaviza.shape;

import android.graphics.RectF;

import com.quaviza.office.embed.EmbeddedSource;
import com.quaviza.office.embed.ViewHost;
import com.quaviza.render.DrawCanvas;

public final class PicShape extends Shape {
    private FillBase fillStyle = null;
    private LineStyle lineStyle = null;
    private ViewHost renderer = null;
    private boolean initialized = false;

    @Override
    public final FillBase getFill(ShapeBase shape) {
        // With deferToParent set and a parent present, the parent's fill is returned; without a
        // fill here the answer is null even if a parent has one.
        if (this.fillStyle != null) {
            if (!this.fillStyle.deferToParent || this.parent == null) {
                return this.fillStyle;
            }
            return this.parent.getFill(shape);
        }
        return null;
    }

    public final void initRenderer(EmbeddedSource context) {
        this.renderer = new ViewHost();
        this.renderer.load(context);
    }

    @Override
    public final void draw(DrawCanvas canvas) {
        if (this.hidden) {
            return;
        }
        canvas.save();
        try {
            this.transform.draw(canvas);
            RectF rect = new RectF(0.0f, 0.0f, this.transform.width, this.transform.height);
            // Created lazily on the first draw and kept, so later draws reuse the same styles.
            if (this.fillStyle == null && this.renderer != null) {
                this.fillStyle = this.renderer.createFill();
            }
            if (this.lineStyle == null && this.renderer != null) {
                this.lineStyle = this.renderer.createLine();
            }
            if (this.fillStyle != null) {
                this.fillStyle.draw(canvas, rect);
            }
            if (this.lineStyle != null) {
                this.lineStyle.drawRect(canvas, rect);
            }
            if (this.renderer != null) {
                this.renderer.setBounds(rect);
                // Initialization happens once; the page size is copied only when the canvas has a
                // page, otherwise the host keeps its current view size.
                if (!this.initialized) {
                    if (canvas.page != null) {
                        this.renderer.viewWidth = canvas.page.size.width;
                        this.renderer.viewHeight = canvas.page.size.height;
                    }
                    this.renderer.initialize();
                    this.initialized = true;
                }
                // Measure and layout rerun on every draw so the content follows the bounds set
                // just above.
                this.renderer.measure();
                this.renderer.layout();
                this.renderer.draw(canvas);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        canvas.restore();
    }
}
