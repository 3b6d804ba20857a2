/*
 * Abstract base that holds only a transform, starting as a new ShapeTransform.
 */
package com.quaviza.shape;

public abstract class ShapeBase {
    public ShapeTransform transform = new ShapeTransform();
}
