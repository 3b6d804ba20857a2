package com.quaviza.shape;

/**
 * Defaults: zero translation, unit scale, no flip, and skew factors of 1.
 */
public final class ShapeTransform2
{

	private float translateX = 0F;

	private float translateY = 0F;

	public float scaleX = 1F;

	
	public float scaleY = 1F;

	
	private boolean flipped = false;

	
	private float skewX = 1F;

	
	private float skewY = 1F;
}
