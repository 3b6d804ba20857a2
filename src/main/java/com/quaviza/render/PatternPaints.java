package com.quaviza.render;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;

/**
 * Paints for preset patterns: an 8x8 tile of fg marks over bg, repeated, one tile pixel per drawing
 * unit at scale 1.
 */
public final class PatternPaints {

    private static final int[] PERCENTS = {5, 10, 20, 25, 30, 40, 50, 60, 70, 75, 80, 90};

    /**
     * type numbers: 0 solid; 1 to 12 pct5 to pct90; then in the DrawingML preset order 13 horz,
     * 14 vert, 15 ltHorz, 16 ltVert, 17 dkHorz, 18 dkVert, 19 narHorz, 20 narVert, 21 dashHorz,
     * 22 dashVert, 23 cross, 24 dnDiag, 25 upDiag, 26 ltDnDiag, 27 ltUpDiag, 28 dkDnDiag,
     * 29 dkUpDiag, 30 wdDnDiag, 31 wdUpDiag, 32 dashDnDiag, 33 dashUpDiag, 34 diagCross,
     * 35 smCheck, 36 lgCheck, 37 smGrid, 38 lgGrid. Any other type, -1 (unset) included, paints bg
     * alone.
     */
    public static Paint createPaint(int type, int bg, int fg, float scale) {
        int[] pixels = new int[64];
        for (int y = 0; y < 8; y++) {
            for (int x = 0; x < 8; x++) {
                pixels[y * 8 + x] = isMark(type, x, y) ? fg : bg;
            }
        }
        Bitmap tile = Bitmap.createBitmap(pixels, 8, 8, Bitmap.Config.ARGB_8888);
        BitmapShader shader = new BitmapShader(tile, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        Matrix matrix = new Matrix();
        float tileScale = scale > 0.0f ? scale : 1.0f;
        matrix.setScale(tileScale, tileScale);
        shader.setLocalMatrix(matrix);

        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
        // Without filtering the scaled tile keeps hard edges.
        paint.setFilterBitmap(false);
        paint.setShader(shader);
        return paint;
    }

    private static boolean isMark(int type, int x, int y) {
        // d is constant along a line going down to the right, u along one going up to the right.
        int d = (x - y) & 7;
        int u = (x + y) & 7;
        if (type >= 1 && type <= PERCENTS.length) {
            return bayer(x, y) < Math.round(PERCENTS[type - 1] * 64 / 100.0f);
        }
        switch (type) {
            case 0: return true;
            case 13: return y == 0;
            case 14: return x == 0;
            case 15: return y % 4 == 0;
            case 16: return x % 4 == 0;
            case 17: return y % 4 < 2;
            case 18: return x % 4 < 2;
            case 19: return y % 2 == 0;
            case 20: return x % 2 == 0;
            case 21: return (y == 0 && x < 4) || (y == 4 && x >= 4);
            case 22: return (x == 0 && y < 4) || (x == 4 && y >= 4);
            case 23: return x == 0 || y == 0;
            case 24: return d % 4 == 0;
            case 25: return u % 4 == 0;
            case 26: return d == 0;
            case 27: return u == 0;
            case 28: return d % 4 < 2;
            case 29: return u % 4 < 2;
            case 30: return d < 3;
            case 31: return u < 3;
            case 32: return d % 4 == 0 && y < 4;
            case 33: return u % 4 == 0 && y < 4;
            case 34: return d == 0 || u == 0;
            case 35: return ((x >> 1) + (y >> 1)) % 2 == 0;
            case 36: return ((x >> 2) + (y >> 2)) % 2 == 0;
            case 37: return x % 4 == 0 || y % 4 == 0;
            case 38: return x == 0 || y == 0;
            default: return false;
        }
    }

    /**
     * The 8x8 ordered-dither rank, 0 to 63, so pixels below n*64/100 cover n percent evenly; 50
     * gives a checkerboard.
     */
    private static int bayer(int x, int y) {
        int rank = 0;
        for (int bit = 0; bit < 3; bit++) {
            int xb = (x >> bit) & 1;
            int yb = (y >> bit) & 1;
            rank = (rank << 2) | ((xb ^ yb) << 1) | yb;
        }
        return rank;
    }
}
