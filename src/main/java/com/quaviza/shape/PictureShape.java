/*
 * Draws a picture shape. An optional group is drawn first; then the shape's transform is applied
 * and the picture fill is painted, clipped to the group's geometry outlines when there are any.
 * getFill prefers the group's fill, then the shape's own fill, and defers to the parent when that
 * fill asks to. renderBitmap asks the fill for a bitmap of a given rectangle.
 */
package com.quaviza.shape;

import android.graphics.Bitmap;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Region;
import android.os.Build;

import com.quaviza.render.DrawCanvas;

import java.util.List;

public final class PictureShape extends Shape {
    public BlipFill fill = null;
    public GroupShape group;

    public PictureShape() {
        super();
        layerType = 1;
    }

    @Override
    public final FillBase getFill(final ShapeBase from_shape) {
        if (group != null) return group.getFill(from_shape);
        if (fill != null) {
            if (fill.deferToParent == true && parent != null) return parent.getFill(from_shape);
            return fill;
        }
        return null;
    }

    @Override
    public final void draw(DrawCanvas dc) {
        if (hidden == true) return;
        // The group draws before save, so it is not under this shape's transform or clip.
        if (group != null) group.draw(dc);
        dc.save();
        try {
            transform.draw(dc);
            RectF clipBnd = null;
            if (group != null)
            {
                List<GeometryPath> geometrypaths = null;
                if (group.geometry != null) geometrypaths = group.geometry.shapes;
                if (geometrypaths != null) {
                    int i, n = geometrypaths.size();
                    // clipBnd becomes the union of the bounds of every path. If all paths are null
                    // it stays an empty rect rather than null, so drawInRect is still used.
                    if (n > 0) clipBnd = new RectF();
                    for (i = 0; i < n; i++) {
                        final Path p = geometrypaths.get(i).getPath();
                        if (p != null) {
                            RectF pathBnd = new RectF();
                            p.computeBounds(pathBnd, false);
                            clipBnd.union(pathBnd);
                            if (i == 0) {
                                // Below API 28 the first path replaces the clip and later paths
                                // are unioned in. From API 28 only the first path is intersected
                                // with the clip, because clip-enlarging ops are not allowed there.
                                if (Build.VERSION.SDK_INT < 28) dc.clipPath(p, Region.Op.REPLACE);
                                else dc.clipPath(p);
                            } else {
                                if (Build.VERSION.SDK_INT < 28) dc.clipPath(p, Region.Op.UNION);
                            }
                        }
                    }
                }
            }
            // The bounds are the transform size times scale, placed at the local origin.
            final RectF bounds = new RectF(0, 0, transform.width * scale, transform.height * scale);
            if (fill != null) {
                if (clipBnd == null) fill.draw(dc, bounds);
                else fill.drawInRect(dc, bounds, clipBnd);
            }
        } catch (Exception ex) {
        }
        dc.restore();
    }

    @Override
    public final Bitmap renderBitmap(RectF elRect) {
        if(fill!=null) {
            return fill.getBitmap(elRect, new DrawCanvas(null));
        }
        return null;
    }
}
