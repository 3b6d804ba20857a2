/*
 * Holds a requested width and height, each a pixel count or a MATCH_PARENT or WRAP_CONTENT
 * constant.
 */
package com.quaviza.layout;

public class SizeParams {

    public int width;
    public int height;

    SizeParams() {
    }
    public SizeParams(int w, int h) {
        this.width = w;
        this.height = h;
    }
}
