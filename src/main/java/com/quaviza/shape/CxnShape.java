/*
 * Draws a connector shape inside its transformed box. A connector geometry, when present, paints
 * fill and line along its own outline; otherwise the fill and a rectangle outline cover the whole
 * box.
 */
package com.quaviza.shape;

import android.graphics.RectF;

import com.quaviza.render.DrawCanvas;

public final class CxnShape extends Shape {
    public FillBase fillStyle = null;
    public LineStyle lineStyle = null;
    public ShapeGeometry connector = null;

    /**
     * Always returns null, whatever shape is passed.
     */
    @Override
    public final FillBase getFill(ShapeBase shape) {
        return null;
    }

    @Override
    public final void draw(DrawCanvas canvas) {
        if (this.hidden) {
            return;
        }
        canvas.save();
        try {
            this.transform.draw(canvas);
            // The rect starts at the origin because transform.draw has already moved the canvas to
            // the shape's position.
            RectF rect = new RectF(0.0f, 0.0f, this.transform.width, this.transform.height);
            if (this.connector != null) {
                this.connector.drawGeometry(canvas, this.fillStyle, this.lineStyle, rect);
            } else {
                if (this.fillStyle != null) {
                    this.fillStyle.draw(canvas, rect);
                }
                if (this.lineStyle != null) {
                    this.lineStyle.drawRect(canvas, rect);
                }
            }
        } catch (Exception e) {
        }
        canvas.restore();
    }
}
