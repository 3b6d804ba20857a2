package com.quaviza.shape;

import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import com.quaviza.document.DocumentContext;
import com.quaviza.render.DrawCanvas;
import com.quaviza.render.PatternPaints;

/**
 * A pattern of fgColor over bgColor; type is -1 until set. The paint is rebuilt on every draw at
 * the document's current render scale.
 */
public final class PatternFill extends FillBase {
    private DocumentContext source;
    public int type = -1;
    public int bgColor = 0;
    public int fgColor = 0;

    public PatternFill(DocumentContext dc) {
        source = dc;
    }

    @Override
    public final void draw(DrawCanvas dc, RectF rf) {
        try {
            dc.drawRect(rf, PatternPaints.createPaint(type, bgColor, fgColor, source.getRenderScale()));
        } catch (Exception ex) {
            new StringBuilder("TxPatternFill draw exception:").append(ex.toString());
        }
    }

    @Override
    public final void draw(DrawCanvas dc, RectF bounds, Path p) {
        try {
            dc.drawPath(p, PatternPaints.createPaint(type, bgColor, fgColor, source.getRenderScale()));
        } catch (Exception ex) {
            new StringBuilder("TxPatternFill draw exception:").append(ex.toString());
        }
    }

    @Override
    public final void draw(DrawCanvas dc, RectF bounds, Path p, int fill) {
        try {
            Paint paint = PatternPaints.createPaint(type, bgColor, fgColor, source.getRenderScale());
            // fill is the geometry's blend mode. A color filter is applied only when one is
            // returned for it.
            final ColorFilter cf = buildColorFilter(fill, null);
            if (cf != null) paint.setColorFilter(cf);
            dc.drawPath(p, paint);
        } catch (Exception ex) {
            new StringBuilder("TxPatternFill draw exception:").append(ex.toString());
        }
    }
}
