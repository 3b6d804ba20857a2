/*
 * Stand-in: the product's WMF/EMF renderer is not rebuilt here. This one reads only the size in
 * the metafile's header and gives a plain white bitmap of the asked width with the metafile's
 * aspect ratio; none of the metafile's records are drawn.
 */
package com.quaviza.image.metafile;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.quaviza.document.DocumentContext;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class MetafileRenderer {
    public static final int TYPE_WMF = 1;
    public static final int TYPE_EMF = 2;

    private final int width;
    private final int height;

    /**
     * width is the bitmap width asked for, or 0 for the header's width; height 0 follows the
     * header's aspect ratio.
     */
    public MetafileRenderer(DocumentContext context, InputStream in, int type, int width, int height)
            throws IOException {
        byte[] header = new byte[64];
        new DataInputStream(in).readFully(header, 0, type == TYPE_WMF ? 16 : 48);
        int w;
        int h;
        if (type == TYPE_WMF && readInt(header, 0) == 0x9AC6CDD7) {
            // placeable header: bounding box left, top, right, bottom as 16-bit values
            w = (short) readShort(header, 10) - (short) readShort(header, 6);
            h = (short) readShort(header, 12) - (short) readShort(header, 8);
        } else if (type == TYPE_EMF && readInt(header, 0) == 1 && readInt(header, 40) == 0x464D4520) {
            // frame rectangle in 0.01 mm
            w = readInt(header, 32) - readInt(header, 24);
            h = readInt(header, 36) - readInt(header, 28);
        } else {
            throw new MetafileException("no size in the metafile header");
        }
        if (w <= 0 || h <= 0) {
            throw new MetafileException("empty metafile bounds");
        }
        this.width = width > 0 ? width : w;
        this.height = height > 0 ? height : Math.max(1, Math.round(this.width * (float) h / w));
    }

    public Bitmap getBitmap() {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        return bitmap;
    }

    private static int readShort(byte[] b, int i) {
        return (b[i] & 0xff) | (b[i + 1] & 0xff) << 8;
    }

    private static int readInt(byte[] b, int i) {
        return readShort(b, i) | readShort(b, i + 2) << 16;
    }
}
