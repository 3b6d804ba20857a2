package com.quaviza.shape;

/**
 * The colour of a line. noFill hides the line, and LineStyle then draws nothing.
 */
public final class LineFill {
    public int color = 0;
    public boolean noFill = false;

    public final LineFill copy() {
        LineFill result = new LineFill();
        result.color = this.color;
        result.noFill = this.noFill;
        return result;
    }
}
