/*
 * Describes one path command by a type code and coordinates and replays it onto an Android Path;
 * GeometryPath calls appendTo for each segment in order.
 */
package com.quaviza.shape;

import android.graphics.Path;
import android.graphics.RectF;

public final class PathSegment {
    public static int SEG_CLOSE = 0;
    public static int SEG_MOVE = 1;
    public static int SEG_LINE = 2;
    public static int SEG_ARC = 3;
    public static int SEG_QUAD = 4;
    public static int SEG_CUBIC = 5;

    public int type = 0;  // 0=Close; 1=MoveTo; 2=LineTo; 3=Arc; 4=Quad; 5=Cubic;
    public float x1 = 0.0f;
    public float y1 = 0.0f;
    public float x2 = 0.0f;
    public float y2 = 0.0f;
    public float x3 = 0.0f;
    public float y3 = 0.0f;
    public RectF oval = null;
    public float startAngle = 0.0f;
    public float sweepAngle = 0.0f;

    public final void appendTo(Path path) {
        // x1,y1 is the end point for move and line. Quad uses x1..y2 as control and end, and cubic
        // uses x1..y3. An unknown type appends nothing.
        if (type == SEG_MOVE) path.moveTo(x1, y1);
        else if (type == SEG_LINE) path.lineTo(x1, y1);
        else if (type == SEG_ARC) {
            // A full turn is lowered to 359.99 before arcTo, and the lowered value stays in
            // sweepAngle.
            if (sweepAngle == 360.0f) sweepAngle = 359.99f;
            path.arcTo(oval, startAngle, sweepAngle);
        }
        else if (type == SEG_QUAD) path.quadTo(x1, y1, x2, y2);
        else if (type == SEG_CUBIC) path.cubicTo(x1, y1, x2, y2, x3, y3);
        else if (type == SEG_CLOSE)
            path.close();
    }
}
