/*
 * Holds a column span, a row span and a height, all starting at zero.
 */
package com.quaviza.shape;

public final class Dimensions
{
    public int colSpan = 0;
    public int rowSpan = 0;
    public float height = 0.0f;
}
