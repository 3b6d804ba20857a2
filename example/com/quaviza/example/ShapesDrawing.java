package com.quaviza.example;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;

import com.quaviza.arrow.TextRun;
import com.quaviza.document.DocumentContext;
import com.quaviza.render.DrawCanvas;
import com.quaviza.shape.CxnShape;
import com.quaviza.shape.GeometryPath;
import com.quaviza.shape.GradientFill;
import com.quaviza.shape.GroupShape;
import com.quaviza.shape.LineFill;
import com.quaviza.shape.LineStyle;
import com.quaviza.shape.PathSegment;
import com.quaviza.shape.PatternFill;
import com.quaviza.shape.ShapeGeometry;
import com.quaviza.shape.ZOrderItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;

/**
 * The README's library example, run in the Robolectric sandbox: a gradient box and a patterned
 * box in a group, and a dashed connector with an arrowhead, drawn on a 320x200 bitmap and written
 * as a PNG (shapes-example.png, or the path in the system property shapes.example.output).
 */
@RunWith(RobolectricTestRunner.class)
public class ShapesDrawing {
    static final String OUTPUT = "shapes.example.output";

    @Test
    public void drawShapes() throws Exception {
        GradientFill gradient = new GradientFill();
        gradient.angle = (float) Math.PI / 4;   // top-left to bottom-right
        addStop(gradient, Color.rgb(255, 200, 0), 0f);
        addStop(gradient, Color.rgb(200, 0, 80), 1f);

        PatternFill pattern = new PatternFill(new DocumentContext(null, 2f));
        pattern.type = 34;                      // diagCross, tile doubled by the render scale
        pattern.bgColor = Color.WHITE;
        pattern.fgColor = Color.rgb(0, 90, 160);

        GroupShape group = new GroupShape();
        group.transform.translateX = 20;
        group.transform.translateY = 20;
        group.addChild(box(gradient, 0, stroke(2, Color.DKGRAY, null)));
        group.addChild(box(pattern, 150, stroke(3, Color.rgb(0, 90, 160), null)));

        // a dashed connector from left to right with a triangle head at its end
        CxnShape connector = new CxnShape();
        connector.connector = new ShapeGeometry();
        GeometryPath path = new GeometryPath();
        path.segments.add(segment(PathSegment.SEG_MOVE, 20, 165));
        path.segments.add(segment(PathSegment.SEG_LINE, 290, 165));
        path.stroked = true;
        path.endPoint = new Point(290, 165);
        path.endRotation = (float) Math.PI;     // the head points back along the line
        connector.connector.shapes.add(path);
        connector.lineStyle = stroke(3, Color.BLACK, "dash");
        connector.lineStyle.endDecoration = new TextRun("triangle");

        Bitmap bitmap = Bitmap.createBitmap(320, 200, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        DrawCanvas canvas = new DrawCanvas(bitmap);
        group.draw(canvas);
        connector.draw(canvas);
        try (FileOutputStream out = new FileOutputStream(System.getProperty(OUTPUT, "shapes-example.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void addStop(GradientFill fill, int color, float position) {
        ZOrderItem stop = new ZOrderItem();
        stop.color = color;
        stop.zOrder = position;
        fill.stops.add(stop);
    }

    private static LineStyle stroke(float width, int color, String dashType) {
        LineStyle line = new LineStyle();
        line.lineWidth = width;
        line.dashType = dashType;
        line.lineFill = new LineFill();
        line.lineFill.color = color;
        return line;
    }

    /** A 130x110 box at x in the group; without a geometry it paints its fill and outline. */
    private static CxnShape box(com.quaviza.shape.FillBase fill, float x, LineStyle line) {
        CxnShape shape = new CxnShape();
        shape.fillStyle = fill;
        shape.lineStyle = line;
        shape.transform.translateX = x;
        shape.transform.width = 130;
        shape.transform.height = 110;
        return shape;
    }

    private static PathSegment segment(int type, float x, float y) {
        PathSegment segment = new PathSegment();
        segment.type = type;
        segment.x1 = x;
        segment.y1 = y;
        return segment;
    }
}
