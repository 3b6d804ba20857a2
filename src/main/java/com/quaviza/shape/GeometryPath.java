/*
 * Holds one outline of a shape as an ordered list of segments, together with end points and
 * rotations for line decorations, a blend-mode name, a stroke flag and a combinable flag that
 * ShapeGeometry reads. The Android Path is built once from the segments and then cached.
 */
package com.quaviza.shape;

import android.graphics.Path;
import android.graphics.Point;

import java.util.ArrayList;
import java.util.List;

public final class GeometryPath {
    public static int BLEND_NONE = 0;
    public static int BLEND_NORM = 1;
    public static int BLEND_LIGHTEN = 2;
    public static int BLEND_LIGHTEN_LESS = 3;
    public static int BLEND_DARKEN = 4;
    public static int BLEND_DARKEN_LESS = 5;

    public Point startPoint = null;
    public float startRotation = 0.0f;
    public Point endPoint = null;
    public float endRotation = 0.0f;

    public String blendMode = null;
    public boolean stroked = false;
    public List<PathSegment> segments = new ArrayList<PathSegment>();

    public Path cachedPath = null;
    public boolean combinable = false;

    /**
     * Names match case-insensitively. A null or unrecognised name gives BLEND_NORM, and only the
     * name none gives BLEND_NONE, which callers use to skip filling.
     */
    public final int getBlendMode() {
        if (blendMode != null) {
            if (blendMode.equalsIgnoreCase("none") == true) return BLEND_NONE;
            if (blendMode.equalsIgnoreCase("norm") == true) return BLEND_NORM;
            if (blendMode.equalsIgnoreCase("lighten") == true) return BLEND_LIGHTEN;
            if (blendMode.equalsIgnoreCase("lightenLess") == true) return BLEND_LIGHTEN_LESS;
            if (blendMode.equalsIgnoreCase("darken") == true) return BLEND_DARKEN;
            if (blendMode.equalsIgnoreCase("darkenLess") == true) return BLEND_DARKEN_LESS;
        }
        return BLEND_NORM;
    }

    public final Path getPath() {
        // The path is built on the first call with even-odd filling, so overlapping subpaths leave
        // holes. Segments added later are not seen while the cache is set.
        if (cachedPath == null) {
            cachedPath = new Path();
            cachedPath.setFillType(Path.FillType.EVEN_ODD);
            for (int i = 0; i < segments.size(); i++) {
                segments.get(i).appendTo(cachedPath);
            }
        }
        return cachedPath;
    }
}
