/*
 * Base for drawable shapes: it holds a transform, an optional geometry, a parent link and a scale,
 * and leaves drawing and fill lookup to subclasses. getBounds reads the transform and scale.
 * collectFlags reads the transform of each shape up the parent chain, and getPageID walks the same
 * chain to the root.
 */
package com.quaviza.shape;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;

import com.quaviza.render.DrawCanvas;

public abstract class Shape {
    public ShapeTransform transform = new ShapeTransform();
    protected Shape parent = null;
    protected int layerType = 0;  // 0:未指定; 1:图片
    public abstract FillBase getFill(final ShapeBase from_shape);
    public void setFill(FillBase fill) {
    }
    public ShapeGeometry geometry = null;
    private RectF boundsCache = null;
    public float scale = 1.0f;
    private float originX = 0.0f;
    private boolean visible = false;
    protected boolean hidden = false;
    private int pageId = -1;  //所处哪个页面内
    private int pageIndex = 0;
    public abstract void draw(DrawCanvas dc);
    private float originY = 0.0f;
    private float marginTop = 0.0f;

    /**
     * Only the root's pageId counts, so children take their page from the top of the parent chain;
     * the loop expects the chain to have no cycle.
     */
    public final int getPageID(){
        Shape shape = this;
        while (shape.parent != null)
            shape =shape.parent;
        return shape.pageId;
    }

    public final void setHidden(boolean hide) {
        hidden = hide;
    }

    /**
     * The first call computes and caches the box, and later calls return a copy of it. Changes to
     * transform or scale after that are not reflected, and callers may change the returned rect
     * freely.
     */
    public final RectF getBounds() {
        if (this.boundsCache != null) {
            return new RectF(this.boundsCache);
        }
        final float x = this.transform.translateX;
        final float y = this.transform.translateY;
        final float width = this.transform.width;
        final float height = this.transform.height;
        RectF bounds = new RectF(x, y, x + width, y + height);
        if (this.transform.rotationAngle != 0.0f) {
            Matrix matrix = new Matrix();
            // Rotating about the centre and mapping the rect gives the axis-aligned box of the
            // rotated shape; a 10 by 20 rect at the origin rotated 90 degrees becomes -5,5 to
            // 15,15.
            matrix.setRotate(this.transform.rotationAngle, x + width / 2.0f, y + height / 2.0f);
            matrix.mapRect(bounds);
        }
        if (this.scale != 1.0f) {
            final Matrix matrix = new Matrix();
            // Scaling is about the canvas origin, not the shape, so a scale of 2 also doubles the
            // position: -5,5 to 15,15 becomes -10,10 to 30,30.
            matrix.setScale(this.scale, this.scale);
            matrix.mapRect(bounds);
        }
        this.boundsCache = bounds;
        return new RectF(this.boundsCache);
    }

    public Bitmap renderBitmap(RectF elRect) {
        return null;
    }

    /**
     * The flips are XORed up the chain, so an even number cancels. flips needs length 2: flips[0] is
     * horizontal and flips[1] is vertical.
     */
    public final void collectFlags(boolean[] flips) {
        boolean flipHorizontal = false;
        boolean flipVertical = false;
        Shape shape = this;
        // The do-while takes this shape's own flags before moving to the parent.
        do {
            flipVertical ^= shape.transform.flipVerticalFlag;
            flipHorizontal ^= shape.transform.flipHorizontal;
            shape = shape.parent;
        } while (shape != null);
        flips[0] = flipHorizontal;
        flips[1] = flipVertical;
    }

}
