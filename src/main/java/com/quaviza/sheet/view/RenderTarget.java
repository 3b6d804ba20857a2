package com.quaviza.sheet.view;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.CharacterStyle;

import java.util.HashMap;

/**
 * Where and what CellLayer.render paints: the canvas, the sheet area shown (left and top in sheet
 * pixels at zoom 1, width and height in view pixels) and the scale from sheet to view pixels.
 * left and top are the first point of the scrolling pane, just right of and below the frozen
 * columns and rows, which stay fixed after the headers.
 */
public class RenderTarget {
    public Canvas canvas;
    public float left;
    public float top;
    public int width;
    public int height;
    public float scale = 1f;
    /** Row header width and column header height in view pixels, 0 when headers are hidden. */
    public float headerWidth;
    public float headerHeight;
    /** Width of the frozen columns and height of the frozen rows in sheet pixels, 0 when none. */
    public float frozenWidth;
    public float frozenHeight;

    private final Paint fill = new Paint();
    /** The paints fontPaint made, by font, at paintScale: render asks once per cell. */
    private final HashMap<FontRecord, TextPaint> paints = new HashMap<>();
    private float paintScale = Float.NaN;

    /** Fills a rectangle given in view pixels. */
    public void fillRect(float left, float top, float right, float bottom, int color) {
        fill.setShader(null);
        fill.setColor(opaque(color));
        canvas.drawRect(left, top, right, bottom, fill);
    }

    /** Fills the clip with the picture repeated at scale from the view point of the sheet's origin. */
    public void tile(Bitmap picture, float originX, float originY) {
        BitmapShader shader = new BitmapShader(picture, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        matrix.postTranslate(originX, originY);
        shader.setLocalMatrix(matrix);
        fill.setShader(shader);
        canvas.drawPaint(fill);
        fill.setShader(null);
    }

    /**
     * A paint for a font: size in points at this scale, colour, bold, italic, underline, strike.
     * The same paint is given again for the same font, so callers do not change it.
     */
    public TextPaint fontPaint(FontRecord font) {
        if (paintScale != scale) {
            paints.clear();
            paintScale = scale;
        }
        return paints.computeIfAbsent(font, this::newFontPaint);
    }

    private TextPaint newFontPaint(FontRecord font) {
        TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        int style = (font.bold ? Typeface.BOLD : 0) | (font.italic ? Typeface.ITALIC : 0);
        paint.setTypeface(Typeface.create(Typeface.SANS_SERIF, style));
        paint.setTextSize(font.size * 4 / 3 * scale);
        paint.setColor(opaque(font.color));
        paint.setUnderlineText(font.underline);
        paint.setStrikeThruText(font.strike);
        return paint;
    }

    /**
     * Draws one line of text of the given width in a box {left, top, right, bottom} of view
     * pixels whose last row and column are the grid's: align -1 left, 0 center, 1 right; vertical
     * "top", "center", else bottom. It is clipped to the box's height and clipLeft..clipRight.
     */
    public void drawCellText(CharSequence text, TextPaint paint, float width, int align, String vertical,
            float[] box, float clipLeft, float clipRight) {
        float pad = 2 * scale;
        float x = align < 0 ? box[0] + pad : align > 0 ? box[2] - 1 - pad - width : (box[0] + box[2] - 1 - width) / 2;
        Paint.FontMetrics metrics = paint.getFontMetrics();
        float y = "top".equals(vertical) ? box[1] + pad - metrics.ascent
                : "center".equals(vertical) ? (box[1] + box[3] - 1 - metrics.ascent - metrics.descent) / 2
                : box[3] - 1 - pad - metrics.descent;
        canvas.save();
        canvas.clipRect(clipLeft, box[1], clipRight - 1, box[3] - 1);
        drawText(text, x, y, paint, true);
        canvas.restore();
    }

    /** An ARGB colour written without alpha is taken as opaque. */
    public static int opaque(int color) {
        return (color >>> 24) == 0 ? color | 0xFF000000 : color;
    }

    /**
     * Draws text on one line from x at baseline y and returns its width; with draw false only
     * measures. Spans (the page view's) apply over paint; AbsoluteSizeSpan sizes are sheet pixels.
     */
    public float drawText(CharSequence text, float x, float y, TextPaint paint, boolean draw) {
        if (!(text instanceof Spanned)) {
            if (draw) {
                canvas.drawText(text, 0, text.length(), x, y, paint);
            }
            return paint.measureText(text, 0, text.length());
        }
        Spanned spanned = (Spanned) text;
        TextPaint runPaint = new TextPaint();
        float start = x;
        for (int i = 0, next; i < text.length(); i = next) {
            next = spanned.nextSpanTransition(i, text.length(), CharacterStyle.class);
            runPaint.set(paint);
            for (CharacterStyle style : spanned.getSpans(i, next, CharacterStyle.class)) {
                if (style instanceof AbsoluteSizeSpan) {
                    runPaint.setTextSize(((AbsoluteSizeSpan) style).getSize() * scale);
                } else {
                    style.updateDrawState(runPaint);
                }
            }
            if (draw) {
                canvas.drawText(text, i, next, x, y, runPaint);
            }
            x += runPaint.measureText(text, i, next);
        }
        return x - start;
    }
}
