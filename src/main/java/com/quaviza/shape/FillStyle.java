/*
 * Holds a colour with shade and tint levels, all zero by default, plus static default style values
 * shared by every instance.
 */
package com.quaviza.shape;

public final class FillStyle {
    public static int defaultEffectStyle;
    public static int defaultFillStyle;
    public static int defaultLineStyle;
    public int color;
    public int shadeLevel;
    public int tintLevel;

    public FillStyle() {
        this.color = 0;
        this.shadeLevel = 0;
        this.tintLevel = 0;
    }
}
