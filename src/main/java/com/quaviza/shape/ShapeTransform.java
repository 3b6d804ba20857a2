/*
 * Positions a shape on a canvas. draw applies translation, rotation about the box centre,
 * horizontal and vertical mirroring and a pivot shift, in that order, so each step works in the
 * frame set up by the earlier ones. Only translateX and translateY place the shape here; x and y
 * are stored but not read by draw. copyFrom copies the public fields and leaves the private ones
 * unchanged.
 */
package com.quaviza.shape;

import android.graphics.Canvas;

public class ShapeTransform {
    public float x;
    public float y;
    public float translateX;
    public float translateY;
    public float height;
    public float width;
    public boolean flipHorizontal;
    public boolean flipVerticalFlag;
    public float rotationAngle;
    public float pivotX;
    public float pivotY;
    public float scaleX;
    public float scaleY;
    private float cachedX;
    private float cachedY;
    private boolean flipped;
    private float skewX;
    private float skewY;

    public ShapeTransform() {
        this.x = 0.0f;
        this.y = 0.0f;
        this.translateX = 0.0f;
        this.translateY = 0.0f;
        this.height = 0.0f;
        this.width = 0.0f;
        this.flipHorizontal = false;
        this.flipVerticalFlag = false;
        this.rotationAngle = 0.0f;
        this.pivotX = 0.0f;
        this.pivotY = 0.0f;
        this.scaleX = 1.0f;
        this.scaleY = 1.0f;
        this.cachedX = -1.0f;
        this.cachedY = -1.0f;
        this.flipped = false;
        this.skewX = 1.0f;
        this.skewY = 1.0f;
    }

    public void copyFrom(ShapeTransform other) {
        this.x = other.x;
        this.y = other.y;
        this.translateX = other.translateX;
        this.translateY = other.translateY;
        this.height = other.height;
        this.width = other.width;
        this.flipHorizontal = other.flipHorizontal;
        this.flipVerticalFlag = other.flipVerticalFlag;
        this.rotationAngle = other.rotationAngle;
        this.pivotX = other.pivotX;
        this.pivotY = other.pivotY;
        this.scaleX = other.scaleX;
        this.scaleY = other.scaleY;
    }

    public void draw(Canvas canvas) {
        canvas.translate(this.translateX, this.translateY);
        if (this.rotationAngle != 0.0f) {
            // Rotates around the centre of the shape's box, measured after the translation, so the
            // shape turns in place.
            canvas.rotate(this.rotationAngle, this.width / 2.0f, this.height / 2.0f);
        }
        if (this.flipHorizontal) {
            // Translating by the width before mirroring keeps the shape in its box: with width
            // 100, a point at x 10 ends up at x 90.
            canvas.translate(this.width, 0.0f);
            canvas.scale(-1.0f, 1.0f);
        }
        if (this.flipVerticalFlag) {
            canvas.translate(0.0f, this.height);
            canvas.scale(1.0f, -1.0f);
        }
        // The pivot is scaled, so pivot 20 with scale 2 shifts the content by -40 along x in the
        // current frame.
        canvas.translate((-this.pivotX) * this.scaleX, (-this.pivotY) * this.scaleY);
    }
}
