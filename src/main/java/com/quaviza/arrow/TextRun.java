/*
 * Draws an arrowhead marker at a point on a DrawCanvas, in the style named by type and turned by
 * an angle in radians. draw matches type to one branch and sizes the shape from the paint's stroke
 * width. It builds the outline with trigonometry, strokes it with the caller's paint and, for
 * closed shapes, fills the same geometry again with a new anti-aliased FILL paint of the same
 * color. clone and copy each return a new instance that carries the type and both size fields.
 */
package com.quaviza.arrow;

import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.RectF;
import com.quaviza.render.DrawCanvas;

public final class TextRun
{
  private float width = 1.0f;
  private float length = 1.0f;
  /**
   * Style name, matched case-insensitively in draw; null makes draw return at once, and a name
   * matching no branch draws nothing.
   */
  public String type = null;

  @Override
  public final Object clone()
  {
    // Delegates to copy, so Object.clone is never called and the class needs no Cloneable.
    return copy();
  }

  public TextRun(String arrowType)
  {
    this.type = arrowType;
  }

  public final void draw(DrawCanvas canvas, Point point, double arrowAngle, Paint paint)
  {
    // The head extends from point in the direction of arrowAngle, so the angle points from the tip
    // back along the shaft.
    double x;
    double y;
    double margin, side, yc, arrowAng;
    // canvas is not tested here; a null canvas throws inside the try below, the exception is
    // discarded, and nothing is drawn.
    if ((paint == null) || (point == null) || (this.type == null))
      return;
    // Any exception while drawing is caught and discarded, so a failed call leaves on the canvas
    // whatever it had already drawn.
    try
    {
      x = point.x;
      y = point.y;
      // Stroke width is added to every margin, so heads grow with line thickness; stroke 2 gives
      // an oval radius of 7 and a triangle side of 12.
      side = paint.getStrokeWidth();

      if (this.type.equalsIgnoreCase("none"))
      {
        return;

      } else if (this.type.equalsIgnoreCase("oval"))
      {
        // Circle centered on point: stroke 2 at (100,100) gives the box 93..107 on both axes.
        margin = 5.0 + side;
        float left = (float)(x - margin); 
        float top = (float)(y - margin);
        float right = (float)(x + margin); 
        float bottom = (float)(y + margin);
        RectF rectCircle = new RectF(left, top, right, bottom);

        // outline path
        canvas.drawArc(rectCircle, 0.0F, 360.0F, false, paint);

        // filled path
        Paint closedPaint = new Paint();
        closedPaint.setAntiAlias(true);
        closedPaint.setColor(paint.getColor());
        closedPaint.setStyle(Paint.Style.FILL);
        // The fill is drawn after the stroke with a paint of default stroke width, so it covers
        // the inside while the outer half of the stroked edge stays visible.
        canvas.drawArc(rectCircle, 0.0F, 360.0F, false, closedPaint);

      } else if (this.type.equalsIgnoreCase("diamond"))
      {
        // The four vertices sit at quarter turns around point, the first along arrowAngle, so this
        // diamond is centered on point rather than tipped at it; angle 0, margin 7 at (0,0) gives
        // (7,0), (0,7), (-7,0), (0,-7).
        margin = 5.0D + side;

        float x1 = (float)(x + margin * Math.cos(arrowAngle));
        float y1 = (float)(y + margin * Math.sin(arrowAngle));
        float x2 = (float)(x + margin * Math.cos(arrowAngle+(Math.PI/2)));
        float y2 = (float)(y + margin * Math.sin(arrowAngle+(Math.PI/2)));
        float x3 = (float)(x + margin * Math.cos(arrowAngle+(Math.PI)));
        float y3 = (float)(y + margin * Math.sin(arrowAngle+(Math.PI)));
        float x4 = (float)(x + margin * Math.cos(arrowAngle+((3*Math.PI)/2)));
        float y4 = (float)(y + margin * Math.sin(arrowAngle+((3*Math.PI)/2)));

        // outline path
        Path path = new Path();
        path.moveTo(x1, y1);
        path.lineTo(x2, y2);
        path.lineTo(x3, y3);
        path.lineTo(x4, y4);
        path.close();
        canvas.drawPath(path, paint);

        // filled path
        Paint closedPaint = new Paint();
        closedPaint.setAntiAlias(true);
        closedPaint.setColor(paint.getColor());
        closedPaint.setStyle(Paint.Style.FILL);
        canvas.drawPath(path, closedPaint);
  
      } else if (this.type.equalsIgnoreCase("stealth"))
      {
        margin = 10.0D + side;
        // distance of the notch point from the tip
        yc = margin * Math.cos(Math.PI / 4.0D) - margin * Math.sin(Math.PI / 4.0D) * Math.tan(Math.PI / 12.0D);
        arrowAng = arrowAngle + (Math.PI / 4.0D);
        float x1 = (float)(x + margin * Math.cos(arrowAng));
        float y1 = (float)(y + margin * Math.sin(arrowAng));
        float x2 = (float)(x + yc * Math.cos(arrowAngle));
        float y2 = (float)(y + yc * Math.sin(arrowAngle));
        arrowAng = arrowAngle - (Math.PI / 4.0D);
        float x3 = (float)(x + margin * Math.cos(arrowAng));
        float y3 = (float)(y + margin * Math.sin(arrowAng));

        // outline path
        Path path = new Path();
        path.moveTo((float)x, (float)y);
        path.lineTo(x1, y1);
        path.lineTo(x2, y2);
        path.lineTo(x3, y3);
        path.close();
        canvas.drawPath(path, paint);

        // filled path
        Paint closedPaint = new Paint();
        closedPaint.setAntiAlias(true);
        closedPaint.setColor(paint.getColor());
        closedPaint.setStyle(Paint.Style.FILL);
        canvas.drawPath(path, closedPaint);

      } else if (this.type.equalsIgnoreCase("triangle"))
      {
        // Tip at point and two barbs at distance margin, 45° either side of arrowAngle, forming a
        // right angle at the tip; angle 0, margin 12 gives barbs near (8.49, 8.49) and (8.49,
        // -8.49).
        margin = 10.0D + side;
        arrowAng = arrowAngle + (Math.PI / 4.0D);
        float x1 = (float)(x + margin * Math.cos(arrowAng));
        float y1 = (float)(y + margin * Math.sin(arrowAng));

        arrowAng = arrowAngle - (Math.PI / 4.0D);
        float x2 = (float)(x + margin * Math.cos(arrowAng));
        float y2 = (float)(y + margin * Math.sin(arrowAng));

        // outline path
        Path path = new Path();
        path.moveTo((float)x, (float)y);
        path.lineTo(x1, y1);
        path.lineTo(x2, y2);
        path.close();
        canvas.drawPath(path, paint);

        // filled path
        Paint closedPaint = new Paint();
        closedPaint.setAntiAlias(true);
        closedPaint.setColor(paint.getColor());
        closedPaint.setStyle(Paint.Style.FILL);
        canvas.drawPath(path, closedPaint);

      } else  if (this.type.equalsIgnoreCase("open"))
      {
        margin = 10.0D + side;
        arrowAng = arrowAngle + (Math.PI / 4.0D);
        float x1 = (float)(x + margin * Math.cos(arrowAng));
        float y1 = (float)(y + margin * Math.sin(arrowAng));

        arrowAng = arrowAngle - (Math.PI / 4.0D);
        float x2 = (float)(x + margin * Math.cos(arrowAng));
        float y2 = (float)(y + margin * Math.sin(arrowAng));

        // outline path
        Path path = new Path();
        // Same vertices as triangle, but the path is left open and only stroked, giving two lines
        // meeting at the tip with no fill.
        path.moveTo(x1, y1);
        path.lineTo((float)x, (float)y);
        path.lineTo(x2, y2);
        canvas.drawPath(path, paint);

      } else if (this.type.equalsIgnoreCase("block"))
      {
        // Vertices and drawing steps match the triangle branch exactly.
        margin = 10.0D + side;
        arrowAng = arrowAngle + (Math.PI / 4.0D);
        float x1 = (float)(x + margin * Math.cos(arrowAng));
        float y1 = (float)(y + margin * Math.sin(arrowAng));

        arrowAng = arrowAngle - (Math.PI / 4.0D);
        float x2 = (float)(x + margin * Math.cos(arrowAng));
        float y2 = (float)(y + margin * Math.sin(arrowAng));

        // outline path
        Path path = new Path();
        path.moveTo((float)x, (float)y);
        path.lineTo(x1, y1);
        path.lineTo(x2, y2);
        path.close();
        canvas.drawPath(path, paint);
  
        // filled path
        Paint closedPaint = new Paint();
        closedPaint.setAntiAlias(true);
        closedPaint.setColor(paint.getColor());
        closedPaint.setStyle(Paint.Style.FILL);
        canvas.drawPath(path, closedPaint);

      } else if (this.type.equalsIgnoreCase("classic"))
      {
        // Geometry matches stealth: tip, barb, notch at yc on the axis, barb, closed and then
        // filled.
        margin = 10.0D + side;
        // distance of the notch point from the tip
        yc = margin * Math.cos(Math.PI / 4.0D) - margin * Math.sin(Math.PI / 4.0D) * Math.tan(Math.PI / 12.0D);
        arrowAng = arrowAngle + (Math.PI / 4.0D);
        float x1 = (float)(x + margin * Math.cos(arrowAng));
        float y1 = (float)(y + margin * Math.sin(arrowAng));
        float x2 = (float)(x + yc * Math.cos(arrowAngle));
        float y2 = (float)(y + yc * Math.sin(arrowAngle));

        arrowAng = arrowAngle - (Math.PI / 4.0D);
        float x3 = (float)(x + margin * Math.cos(arrowAng));
        float y3 = (float)(y + margin * Math.sin(arrowAng));

        // outline path
        Path path = new Path();
        path.moveTo((float)x, (float)y);
        path.lineTo(x1, y1);
        path.lineTo(x2, y2);
        path.lineTo(x3, y3);
        path.close();
        canvas.drawPath(path, paint);
  
        // filled path
        Paint closedPaint = new Paint();
        closedPaint.setAntiAlias(true);
        closedPaint.setColor(paint.getColor());
        closedPaint.setStyle(Paint.Style.FILL);
        canvas.drawPath(path, closedPaint);

      } else if (this.type.equalsIgnoreCase("arrow"))
      {
        margin = 10.0D + side;
        arrowAng = arrowAngle + (Math.PI / 4.0D);
        float x1 = (float)(x + margin * Math.cos(arrowAng));
        float y1 = (float)(y + margin * Math.sin(arrowAng));

        arrowAng = arrowAngle - (Math.PI / 4.0D);
        float x2 = (float)(x + margin * Math.cos(arrowAng));
        float y2 = (float)(y + margin * Math.sin(arrowAng));

        // outline path
        Path path = new Path();
        // Drawn like open: an unclosed stroked path through barb, tip and barb.
        path.moveTo(x1, y1);
        path.lineTo((float)x, (float)y);
        path.lineTo(x2, y2);
        canvas.drawPath(path, paint);
      }

    } catch (Exception e) {
    }
    return;
  }

  public final TextRun copy()
  {
    // The type string reference is passed on, then width and length are set after construction,
    // since the constructor only takes the type.
    TextRun result = new TextRun(this.type);
    result.width = this.width;
    result.length = this.length;
    return result;
  }
}
