package com.quaviza.render;

import android.graphics.Bitmap;
import android.graphics.Canvas;

/**
 * The canvas shapes draw on. widthScale and heightScale are the device pixels per drawing unit that
 * picture fills decode their bitmaps for, and page is the page being drawn, or null when there is
 * none. new DrawCanvas(null) gives a canvas with no bitmap, for decoding only.
 */
public class DrawCanvas extends Canvas {
    public float widthScale = 1.0f;
    public float heightScale = 1.0f;
    public Page page = null;

    public DrawCanvas(Bitmap bitmap) {
        super();
        if (bitmap != null) {
            setBitmap(bitmap);
        }
    }

    /**
     * Only the page size is read, by picture frames that build their views at the page size.
     */
    public static final class Page {
        public final Size size = new Size();

        public Page(int width, int height) {
            size.width = width;
            size.height = height;
        }
    }

    public static final class Size {
        public int width;
        public int height;
    }
}
