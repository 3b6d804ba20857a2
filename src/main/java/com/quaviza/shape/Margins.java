/*
 * Holds four edge insets, all starting at zero.
 */
package com.quaviza.shape;

public final class Margins
{
	public float marginLeft = 0F;
	public float marginTop = 0F;
	public float marginRight = 0F;
	public float marginBottom = 0F;
}
