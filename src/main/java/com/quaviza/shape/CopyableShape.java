/*
 * Transform whose copyFrom takes the position, translation, size, flip flags, rotation angle,
 * pivot and scale from another transform, while drawing is left entirely to ShapeTransform.
 */
package com.quaviza.shape;

import android.graphics.Canvas;

public final class CopyableShape extends ShapeTransform
{
	@Override
	public final void copyFrom(ShapeTransform other)
	{
		// The other transform must be non-null.
		x = other.x;
		y = other.y;
		translateX = other.translateX;
		translateY = other.translateY;

		height = other.height;
		width = other.width;
		flipHorizontal = other.flipHorizontal;
		flipVerticalFlag = other.flipVerticalFlag;

		rotationAngle = other.rotationAngle;
		pivotX = other.pivotX;
		pivotY = other.pivotY;

		scaleX = other.scaleX;
		scaleY = other.scaleY;
	}

	@Override
	public final void draw(Canvas canvas)
	{
		super.draw(canvas);
	}

}
