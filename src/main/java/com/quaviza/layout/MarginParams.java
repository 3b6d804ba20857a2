/*
 * Adds left and top margins to a size, which measuring subtracts as padding and layout adds as
 * offset.
 */
package com.quaviza.layout;

public class MarginParams extends SizeParams {

    public int leftMargin;

    public int topMargin;

    private int cachedWidthMode = Integer.MIN_VALUE;

    private int cachedHeightMode = Integer.MIN_VALUE;


    public MarginParams(int w, int h) {
        super(w, h);
    }

}
