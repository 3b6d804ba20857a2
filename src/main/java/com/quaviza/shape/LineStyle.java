/*
 * Turns stroke settings into an Android Paint and draws lines, rectangles and geometry outlines
 * with it. createPaint does the core work: it sets width, cap and join, turns dashType into a
 * DashPathEffect and compoundType into a PathDashPathEffect of parallel bands, joins the two, and
 * returns null when there is no visible line fill. Every draw method brackets its work in save and
 * restore on the DrawCanvas and drops any exception, so a failed stroke draws nothing. The layout
 * methods only build the paint, and clone copies every setting into a new instance.
 */
package com.quaviza.shape;

import android.graphics.ComposePathEffect;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathDashPathEffect;
import android.graphics.PathEffect;
import android.graphics.RectF;

import com.quaviza.arrow.TextRun;
import com.quaviza.render.DrawCanvas;

public final class LineStyle {
    /**
     * When set, createPaint returns this paint as it is. clone copies it with the Paint copy
     * constructor.
     */
    private Paint cachedPaint = null;
    private DashPreset preset;
    private float dashOffset = 0.0f;
    public TextRun startDecoration = null;
    public TextRun endDecoration = null;
    public float lineWidth = 1.0f;
    public Paint.Cap cap = Paint.Cap.BUTT;
    /**
     * The join flags are checked round, then bevel, then miter, so when several are true the later
     * check wins and miter takes priority.
     */
    public boolean roundJoin = false;
    public boolean bevelJoin = false;
    public boolean miterJoin = false;
    /**
     * Passed to setStrokeMiter only when miterJoin is true.
     */
    public float miterLimit = 1.0f;
    /**
     * Matched case-insensitively in createPaint. An unknown name, or one of dot, sysDashDot and
     * sysDashDotDot, adds no dash effect.
     */
    public String dashType = null;
    public LineFill lineFill = null;
    /**
     * One of dbl, thinThick, thickThin or tri, in any case; other values leave the line without
     * bands.
     */
    public String compoundType = null;

    // 返回 canvas 线条描绘样式
    public final Paint createPaint() {
        // A non-null cachedPaint skips every setting below, so changes made to the public fields
        // after it is set are not seen.
        if (cachedPaint != null) {
            return cachedPaint;
        }
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setAntiAlias(true);
        paint.setStrokeWidth(lineWidth);
        paint.setStrokeCap(cap);
        if (roundJoin == true) paint.setStrokeJoin(Paint.Join.ROUND);
        if (bevelJoin == true) paint.setStrokeJoin(Paint.Join.BEVEL);
        if (miterJoin == true) {
            paint.setStrokeJoin(Paint.Join.MITER);
            paint.setStrokeMiter(miterLimit);
        }

        DashPathEffect normalDash = null;
        // Dash lengths scale with lineWidth, so the pattern keeps its proportions at any width;
        // with lineWidth 2, dash gives 6 on and 8 off.
        if (dashType != null) {
            float[] values = null;
            if (dashType.equalsIgnoreCase("dot")) {
                values = null;
            } else if (dashType.equalsIgnoreCase("dash")) {
                values = new float[]{lineWidth * 3.0f, lineWidth * 4.0f};
            } else if (dashType.equalsIgnoreCase("shortDash")) {
                values = new float[]{lineWidth * 1.0f, lineWidth * 4.0f};
            } else if (dashType.equalsIgnoreCase("hyphen")) {
                values = new float[]{lineWidth * 4.0f, lineWidth * 1.0f};
            } else if (dashType.equalsIgnoreCase("lgDash")) {
                values = new float[]{lineWidth * 8.0f, lineWidth * 3.0f};
            } else if (dashType.equalsIgnoreCase("dashDot")) {
                // Four-entry arrays alternate on and off as dash, gap, dot, gap; with lineWidth 1,
                // dashDot is 4, 3, 1, 3.
                values = new float[]{lineWidth * 4.0f, lineWidth * 3.0f, lineWidth * 1.0f, lineWidth * 3.0f};
            } else if (dashType.equalsIgnoreCase("lgDashDot")) {
                values = new float[]{lineWidth * 8.0f, lineWidth * 3.0f, lineWidth * 1.0f, lineWidth * 3.0f};
            } else if (dashType.equalsIgnoreCase("shortDashDot")) {
                values = new float[]{lineWidth * 1.0f, lineWidth * 3.0f, lineWidth * 1.0f, lineWidth * 3.0f};
            } else if (dashType.equalsIgnoreCase("lgDashDotDot")) {
                // Six entries add a second dot and gap after the first.
                values = new float[]{lineWidth * 8.0f, lineWidth * 3.0f, lineWidth * 1.0f, lineWidth * 3.0f,
                        lineWidth * 1.0f, lineWidth * 3.0f};
            } else if (dashType.equalsIgnoreCase("shortDashDotDot")) {
                values = new float[]{lineWidth * 1.0f, lineWidth * 3.0f, lineWidth * 1.0f, lineWidth * 3.0f,
                        lineWidth * 1.0f, lineWidth * 3.0f};
            } else if (dashType.equalsIgnoreCase("sysDash")) {
                values = new float[]{lineWidth * 2.0f, lineWidth * 2.0f};
            } else if (dashType.equalsIgnoreCase("sysDot")) {
                values = new float[]{lineWidth, lineWidth};
            } else if (dashType.equalsIgnoreCase("sysDashDot")) {
                values = null;
            } else if (dashType.equalsIgnoreCase("sysDashDotDot")) {
                values = null;
            }
            // Only a known pattern creates an effect. The phase is always zero, so the pattern
            // starts at the start of the path.
            if (values != null) {
                normalDash = new DashPathEffect(values, 0.0f);
            }
        }

        // The compound path is a stamp one unit long that spans lineWidth across the centreline;
        // each moveTo begins one band.
        PathDashPathEffect compoundDash = null;
        if (this.compoundType != null) {
            Path path = new Path();
            if (this.compoundType.equalsIgnoreCase("dbl")) {
                // dbl gives two bands of lineWidth/3 with an equal gap around the centre; for
                // lineWidth 6, yt is 1 and the bands run from -1 to -3 and from 1 to 3.
                float yt = (lineWidth / 3.0f) / 2.0f;
                float ytNeg = yt * -1.0f;
                float bottom = ytNeg - (lineWidth / 3.0f);
                float top = yt + (lineWidth / 3.0f);
                path.moveTo(0, ytNeg);
                path.lineTo(0, bottom);
                path.lineTo(1, bottom);
                path.lineTo(1, ytNeg);
                path.moveTo(0, yt);
                path.lineTo(0, top);
                path.lineTo(1, top);
                path.lineTo(1, yt);
            } else if (this.compoundType.equalsIgnoreCase("thinThick")) {
                // thinThick works in fifths of lineWidth; for lineWidth 10, h is 2 and yb is 1, so
                // the bands run -3 to -5 (thin, one fifth) and -1 to 5 (thick, three fifths), with
                // a one-fifth gap.
                float h = lineWidth / 5.0f;
                float yb = h / 2.0f;
                float yt = h * 2.0f;
                float edge = yt + yb;
                float edgeNeg = -yt - yb;
                float innerNeg = -h - yb;
                path.moveTo(0, innerNeg);
                path.lineTo(0, edgeNeg);
                path.lineTo(1, edgeNeg);
                path.lineTo(1, innerNeg);
                path.moveTo(0, -yb);
                path.lineTo(0, edge);
                path.lineTo(1, edge);
                path.lineTo(1, -yb);
            } else if (this.compoundType.equalsIgnoreCase("thickThin")) {
                // thickThin mirrors thinThick: for lineWidth 10 the thin band runs 3 to 5 and the
                // thick band runs from 1 down to -5.
                float h = lineWidth / 5.0f;
                float yb = h / 2.0f;
                float yt = h * 2.0f;
                float inner = yb + h;
                float edge = yb + (h * 2.0f);
                float edgeNeg = -yt - yb;
                path.moveTo(0, inner);
                path.lineTo(0, edge);
                path.lineTo(1, edge);
                path.lineTo(1, inner);
                path.moveTo(0, yb);
                path.lineTo(0, edgeNeg);
                path.lineTo(1, edgeNeg);
                path.lineTo(1, yb);
            } else if (this.compoundType.equalsIgnoreCase("tri")) {
                // tri works in sixths of lineWidth; for lineWidth 12, h is 2, which gives outer
                // bands 4 to 6 and -4 to -6 and a middle band -2 to 2 that is twice as thick.
                float h = lineWidth / 6.0f;
                float y2 = h * 2.0f;
                float y3 = h * 3.0f;
                float y2Neg = -y2;
                float y3Neg = -y3;
                path.moveTo(0, y2);
                path.lineTo(0, y3);
                path.lineTo(1, y3);
                path.lineTo(1, y2);
                path.moveTo(0, h);
                path.lineTo(0, h * -1.0f);
                path.lineTo(1, h * -1.0f);
                path.lineTo(1, h);
                path.moveTo(0, y2Neg);
                path.lineTo(0, y3Neg);
                path.lineTo(1, y3Neg);
                path.lineTo(1, y2Neg);
            } else {
                path = null;
            }
            if (path != null) {
                // An advance of 1 matches the one-unit stamp length, so stamps meet end to end,
                // and MORPH bends each stamp along curves.
                compoundDash = new PathDashPathEffect(path, 1.0f, 0.0f, PathDashPathEffect.Style.MORPH);
            }
        }

        // With both effects, ComposePathEffect applies the dash first and stamps the bands along
        // each dash. With only one, that one is used. With neither, effect stays null.
        PathEffect effect = normalDash;
        if (compoundDash != null && normalDash != null) {
            effect = new ComposePathEffect(compoundDash, normalDash);
        } else if (normalDash == null) {
            effect = compoundDash;
        }
        if (effect != null) {
            paint.setPathEffect(effect);
        }

        // A missing fill, or noFill, returns null after all the work above, and every draw method
        // treats null as nothing to draw.
        if (lineFill == null || lineFill.noFill) {
            return null;
        }
        paint.setColor(lineFill.color);

        return paint;
    }

    /**
     * Uses the same width, cap, join and colour as createPaint but adds no path effect, so
     * line-end decorations are not dashed or banded. It also returns null without a visible fill.
     */
    private Paint createBasePaint() {
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setAntiAlias(true);
        paint.setStrokeWidth(lineWidth);
        paint.setStrokeCap(cap);
        if (roundJoin) paint.setStrokeJoin(Paint.Join.ROUND);
        if (bevelJoin) paint.setStrokeJoin(Paint.Join.BEVEL);
        if (miterJoin) {
            paint.setStrokeJoin(Paint.Join.MITER);
            paint.setStrokeMiter(miterLimit);
        }
        if (lineFill == null || lineFill.noFill) return null;
        paint.setColor(lineFill.color);
        return paint;
    }

    // 线条描绘
    public final void drawPath(DrawCanvas dc, Path path) {
        // save comes before the try and restore after the catch, so the canvas state is restored
        // even when drawing throws.
        dc.save();
        try {
            Paint paint = createPaint();
            if (paint != null) {
                // When a preset is set, its pattern replaces whatever dash or compound effect
                // createPaint attached.
                if (preset != null) {
                    paint.setPathEffect(new DashPathEffect(preset.dashPattern, 0.0f));
                }
                dc.drawPath(path, paint);
            }
        } catch (Exception ex) {
        }
        dc.restore();
    }

    public final void drawShape(DrawCanvas dc, GeometryPath gp) {
        if (gp == null) return;
        dc.save();
        try {
            Paint paint = createPaint();
            if (paint != null) {
                // getPath builds and caches the path from the segments on first use, unless
                // ShapeGeometry has already set cachedPath to a merged path.
                final Path path = gp.getPath();
                if (path != null) dc.drawPath(path, paint);
                // Decorations are drawn only when the line itself has a paint. Each gets a fresh
                // paint without path effects and is placed at the stored end point and rotation.
                if (startDecoration != null && gp.startPoint != null) {
                    paint = createBasePaint();
                    startDecoration.draw(dc, gp.startPoint, gp.startRotation, paint);
                }
                if (endDecoration != null && gp.endPoint != null) {
                    paint = createBasePaint();
                    endDecoration.draw(dc, gp.endPoint, gp.endRotation, paint);
                }
            }
        } catch (Exception ex) {
        }
        dc.restore();
    }

    public final void drawRect(DrawCanvas dc, RectF rf) {
        dc.save();
        try {
            Paint paint = createPaint();
            if (paint != null) {
                dc.drawRect(rf, paint);
            }
        } catch (Exception ex) {
        }
        dc.restore();
    }

    /**
     * Builds the paint and discards it, swallowing any exception; gp is only checked for null.
     */
    public final void layoutShape(GeometryPath gp) {
        if (gp == null) return;
        try {
            createPaint();
        } catch (Exception ex) {
        }
    }

    /**
     * Works like layoutShape but has no geometry check.
     */
    public final void layout() {
        try {
            createPaint();
        } catch (Exception ex) {
        }
    }

    @Override
    public final Object clone() {
        // Decorations and lineFill are copied through their copy methods, and cachedPaint through
        // the Paint copy constructor. The preset enum and the strings are shared.
        LineStyle clone = new LineStyle();
        clone.startDecoration = (startDecoration == null) ? null : startDecoration.copy();
        clone.endDecoration = (endDecoration == null) ? null : endDecoration.copy();
        clone.preset = preset;
        clone.lineWidth = lineWidth;
        clone.cap = cap;
        clone.roundJoin = roundJoin;
        clone.bevelJoin = bevelJoin;
        clone.miterJoin = miterJoin;
        clone.miterLimit = miterLimit;
        clone.dashType = dashType;
        clone.lineFill = (lineFill == null) ? null : lineFill.copy();
        clone.cachedPaint = (cachedPaint == null) ? null : new Paint(cachedPaint);
        clone.compoundType = compoundType;
        clone.dashOffset = dashOffset;
        return clone;
    }
}
