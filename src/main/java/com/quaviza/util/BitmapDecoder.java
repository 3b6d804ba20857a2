package com.quaviza.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.File;
import java.nio.file.Files;

/**
 * decodes pictures that BitmapFactory cannot read
 */
public final class BitmapDecoder {

    /**
     * Reads a baseline TIFF: uncompressed, chunky, 8 bits a sample, in strips, as gray (1 sample),
     * RGB (3) or RGBA (4). Any other file, or a failure, gives null. The context is not needed for
     * these formats.
     *
     * @param context context
     * @param path file path
     * @return the bitmap, or null
     */
    public static Bitmap decode(Context context, String path) {
        try {
            byte[] data = Files.readAllBytes(new File(path).toPath());
            boolean little;
            if (data[0] == 'I' && data[1] == 'I') {
                little = true;
            } else if (data[0] == 'M' && data[1] == 'M') {
                little = false;
            } else {
                return null;
            }
            if (read(data, 2, 2, little) != 42) {
                return null;
            }
            int ifd = read(data, 4, 4, little);
            int entries = read(data, ifd, 2, little);
            int width = 0, height = 0, compression = 1, photometric = -1, samples = 1, bits = 8;
            int rowsPerStrip = Integer.MAX_VALUE, planar = 1, alphaType = 0;
            int[] offsets = null;
            for (int i = 0; i < entries; i++) {
                int entry = ifd + 2 + i * 12;
                int tag = read(data, entry, 2, little);
                int[] values = readValues(data, entry, little);
                if (tag == 256) width = values[0];
                else if (tag == 257) height = values[0];
                else if (tag == 258) bits = values[0];
                else if (tag == 259) compression = values[0];
                else if (tag == 262) photometric = values[0];
                else if (tag == 273) offsets = values;
                else if (tag == 277) samples = values[0];
                else if (tag == 278) rowsPerStrip = values[0];
                else if (tag == 284) planar = values[0];
                else if (tag == 338) alphaType = values[0];
            }
            boolean gray = (photometric == 0 || photometric == 1) && samples == 1;
            boolean rgb = photometric == 2 && (samples == 3 || samples == 4);
            if (width <= 0 || height <= 0 || offsets == null || compression != 1 || bits != 8
                    || planar != 1 || !(gray || rgb)) {
                return null;
            }
            int[] pixels = new int[width * height];
            for (int y = 0; y < height; y++) {
                int pos = offsets[y / rowsPerStrip] + (y % rowsPerStrip) * width * samples;
                for (int x = 0; x < width; x++, pos += samples) {
                    int r = data[pos] & 0xff;
                    if (gray) {
                        int v = photometric == 0 ? 255 - r : r;
                        pixels[y * width + x] = Color.rgb(v, v, v);
                        continue;
                    }
                    int g = data[pos + 1] & 0xff;
                    int b = data[pos + 2] & 0xff;
                    int a = samples == 4 ? data[pos + 3] & 0xff : 255;
                    // Extra sample type 1 is premultiplied alpha; the bitmap takes straight colour.
                    if (alphaType == 1 && a > 0 && a < 255) {
                        r = Math.min(255, r * 255 / a);
                        g = Math.min(255, g * 255 / a);
                        b = Math.min(255, b * 255 / a);
                    }
                    pixels[y * width + x] = Color.argb(a, r, g, b);
                }
            }
            return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The values of one IFD entry. Types 3 (SHORT) and 4 (LONG) are read; values that do not fit
     * in the entry's 4 bytes are at the offset it holds.
     */
    private static int[] readValues(byte[] data, int entry, boolean little) {
        int type = read(data, entry + 2, 2, little);
        int count = read(data, entry + 4, 4, little);
        int size = type == 3 ? 2 : 4;
        int pos = count * size <= 4 ? entry + 8 : read(data, entry + 8, 4, little);
        int[] values = new int[Math.max(1, count)];
        for (int i = 0; i < count; i++) {
            values[i] = read(data, pos + i * size, size, little);
        }
        return values;
    }

    private static int read(byte[] data, int pos, int size, boolean little) {
        int value = 0;
        for (int i = 0; i < size; i++) {
            int b = data[pos + (little ? size - 1 - i : i)] & 0xff;
            value = (value << 8) | b;
        }
        return value;
    }
}
