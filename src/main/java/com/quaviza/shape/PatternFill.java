/*
 * Fills a rectangle or path with a pattern paint that is rebuilt on every call from the pattern
 * type, the background and foreground colours and the document's render scale. The source context
 * passed to the constructor is read at each draw, so it must not be null. Any exception, whether
 * from the context or from drawing, is swallowed and nothing is drawn.
 */
package com.quaviza.shape;

import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import com.quaviza.document.DocumentContext;
import com.quaviza.render.DrawCanvas;
import com.quaviza.render.PatternPaints;

public final class PatternFill extends FillBase {
    private DocumentContext source;
    /**
     * Starts at -1 until set and is passed unchanged to PatternPaints.createPaint.
     */
    public int type = -1;
    public int bgColor = 0;
    public int fgColor = 0;

    public PatternFill(DocumentContext dc) {
        source = dc;
    }

    @Override
    public final void draw(DrawCanvas dc, RectF bounds) {
        try {
            dc.drawRect(bounds, PatternPaints.createPaint(type, bgColor, fgColor, source.getRenderScale()));
        } catch (Exception ex) {
        }
    }

    @Override
    public final void draw(DrawCanvas dc, RectF bounds, Path path) {
        try {
            dc.drawPath(path, PatternPaints.createPaint(type, bgColor, fgColor, source.getRenderScale()));
        } catch (Exception ex) {
        }
    }

    @Override
    public final void draw(DrawCanvas dc, RectF bounds, Path path, int blendMode) {
        try {
            Paint paint = PatternPaints.createPaint(type, bgColor, fgColor, source.getRenderScale());
            // blendMode comes from the geometry. A color filter is applied only when one is
            // returned for it.
            final ColorFilter cf = buildColorFilter(blendMode, null);
            if (cf != null) paint.setColorFilter(cf);
            dc.drawPath(path, paint);
        } catch (Exception ex) {
        }
    }
}
