/*
 * Draws and lays out a shape's list of outline paths with a given fill and line style, under a
 * vertical scale of scaleY. When the first path is marked combinable and the platform has Path.op,
 * all paths are merged into one union, which is filled and stroked once using the first path's
 * blend mode and stroke flag. Otherwise each path is filled and then stroked, in list order.
 * layoutGeometry walks the same list and lets the fill and line prepare before drawing.
 */
package com.quaviza.shape;

import android.graphics.Path;
import android.graphics.RectF;
import android.os.Build;

import com.quaviza.render.DrawCanvas;

import java.util.ArrayList;
import java.util.List;

public final class ShapeGeometry {
    public List<GeometryPath> shapes = new ArrayList<>();
    public float scaleY = 1.0f;

    public final void drawGeometry(DrawCanvas dc, FillBase fill, LineStyle line, RectF bounds) {
        dc.save();
        // scaleY applies to everything drawn below, fill and stroke alike, and restore undoes it.
        dc.scale(1.0f, scaleY);
        try {
            if (shapes.size() > 0) {
                final GeometryPath gp = shapes.get(0);
                // combinable paths are merged into one before filling and stroking
                if (gp != null && gp.combinable == true && Build.VERSION.SDK_INT >= 19) {
                    Path path = new Path();
                    for (int i = 0; i < shapes.size(); i++) {
                        final Path p = shapes.get(i).getPath();
                        if (p != null) {
                            path.op(p, Path.Op.UNION);
                        }
                    }
                    final int blendMode = gp.getBlendMode();
                    if (fill != null && blendMode != GeometryPath.BLEND_NONE) {
                        fill.draw(dc, bounds, path, blendMode);
                    }
                    if (line != null && gp.stroked == true) {
                        // The merged path permanently replaces the first path's cache, so later
                        // getPath calls on it return the union.
                        gp.cachedPath = path;
                        line.drawShape(dc, gp);
                    }
                } else {
                    // Later paths paint over earlier ones, and each path's fill is drawn before
                    // its stroke.
                    for (int i = 0; i < shapes.size(); i++) {
                        final GeometryPath current = shapes.get(i);
                        final Path p = current.getPath();
                        if (p != null) {
                            final int blendMode = current.getBlendMode();
                            if (fill != null && blendMode != GeometryPath.BLEND_NONE) {
                                fill.draw(dc, bounds, p, blendMode);
                            }
                            if (line != null && current.stroked == true) {
                                line.drawShape(dc, current);
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
        }
        dc.restore();
    }

    public final void layoutGeometry(FillBase fill, LineStyle line, RectF bounds) {
        try {
            for (int i = 0; i < shapes.size(); i++) {
                final GeometryPath gp = shapes.get(i);
                final Path p = gp.getPath();
                if (p != null) {
                    final int blendMode = gp.getBlendMode();
                    if (fill != null && blendMode != GeometryPath.BLEND_NONE) {
                        // onBounds is called once for each filled path, always with the same
                        // bounds.
                        fill.onBounds(bounds);
                    }
                    if (line != null && gp.stroked == true) {
                        line.layoutShape(gp);
                    }
                }
            }
        } catch (Exception ex) {
        }
    }
}
