/*
 * Builds and caches a fill Paint whose shader is a linear or radial gradient over ZOrderItem
 * stops, then draws rectangles or paths with it. createPaint makes the Paint on first use through
 * createShader and buildColorFilter, and reuses it afterwards. createShader picks a linear
 * gradient along an angle when gradientType is empty, otherwise a radial one positioned by center.
 * Every draw call swallows exceptions.
 */
package com.quaviza.shape;

import android.graphics.ColorMatrixColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.text.TextUtils;

import com.quaviza.render.DrawCanvas;

import java.util.ArrayList;
import java.util.List;

public final class GradientFill extends FillBase
{

	/**
	 * Direction in radians; the default of π/2 runs from the top to the bottom of the bounds.
	 */
	public float angle = (float) Math.PI / 2F;	

	
	/**
	 * Empty or null selects linear; "rect" in any case and any other value select the two radial
	 * layouts.
	 */
	public String gradientType;

	
	/**
	 * Holds ZOrderItem entries: color is the stop color and zOrder is its position passed to the
	 * shader.
	 */
	public List stops = new ArrayList();
	/**
	 * Fractions of the bounds size, read only by the radial branches, which throw when this is
	 * null.
	 */
	public RectF center = null;
	private Paint paint = null;

	private String cachedStart = null;
	private String cachedEnd = null;

	@Override
	public final Paint createPaint(RectF bounds, int blendMode, ColorMatrixColorFilter grayscaleFilter)
	{

		// Without stops no paint is built; the cached paint, possibly null, is returned.
		if (stops == null || stops.size() == 0) return paint;

		// Built once and cached; later calls ignore new bounds, blend mode or filter. A failure leaves
		// null so the next call retries.
		if (paint == null)
		{
			try
			{
				paint = new Paint();
				paint.setStyle(Paint.Style.FILL);
				paint.setAntiAlias(true);
				paint.setShader(createShader(bounds));
				paint.setColorFilter(buildColorFilter(blendMode, grayscaleFilter));
			}
			catch (Throwable tr)
			{
				tr.printStackTrace();
				paint = null;
			}
		}

		return paint;
	}

	public final Shader createShader(RectF bounds)
	{
		if (stops != null && stops.size() != 0)
		{
			if (TextUtils.isEmpty(gradientType))
			{
				int[] colors = new int[stops.size()];
				float[] positions = new float[stops.size()];

				for (int i = 0; i < stops.size(); i++)
				{
					colors[i] = ((ZOrderItem) stops.get(i)).color;
					positions[i] = ((ZOrderItem) stops.get(i)).zOrder;
				}

				double leftX = bounds.left;
				double topY = bounds.top;
				double width = bounds.width();
				double height = bounds.height();
				double rightX = bounds.left + bounds.width();

				double startX;
				double startY;
				double endX;
				double endY;

				// The gradient line's end points depend on the quadrant of the angle
				if ((0F <= angle) && (angle < (Math.PI / 2D)))
				{
					// At angle 0, sin is 0 and cos is 1, so the line runs from (leftX, topY) to
					// (rightX, topY), left to right.
					double sin = Math.sin(angle);
					double cos = Math.cos(angle);
					startX = leftX + width * sin * sin;
					startY = topY - width * cos * sin;
					endX = rightX + cos * height * sin;
					endY = topY + height * sin * sin;
				}
				else if ((Math.PI / 2D) <= angle && angle < Math.PI)
				{
					// At π/2, sin is 1 and cos is 0, giving start (leftX, topY) and end (leftX,
					// topY + height).
					double sin = Math.sin(Math.PI - angle);
					double cos = Math.cos(Math.PI - angle);
					startX = width * cos * cos + leftX;
					startY = topY - width * cos * sin;
					endX = leftX - cos * height * sin;
					endY = topY + height * sin * sin;
				}
				else if (Math.PI <= angle && angle < (3D * Math.PI) / 2D)
				{
					double sin = Math.sin(angle);
					double cos = Math.cos(angle);
					startX = cos * height * sin + rightX;
					startY = topY + height * sin * sin;
					endX = width * sin * sin + leftX;
					endY = topY - width * cos * sin;
				}
				else
				{
					// Angles from 3π/2 up land here, and so do negative angles, since every
					// earlier test fails for them.
					double sin = Math.sin(2D * Math.PI - angle);
					double cos = Math.cos(2D * Math.PI - angle);
					startX = leftX - cos * height * sin;
					startY = height * sin * sin + topY;
					endX = leftX + width * cos * cos;
					endY = topY - width * cos * sin;
				}

				RectF r = new RectF();
				// RectF.set stores the values as given without sorting, so it carries the start
				// and end points unchanged.
				r.set((float) startX, (float) startY, (float) endX, (float) endY);

				return new LinearGradient(r.left, r.top, r.right, r.bottom, colors, positions, Shader.TileMode.CLAMP);
			}
			
			else
			{
				int[] colors = new int[stops.size()];
				float[] positions = new float[stops.size()];

				for (int i = 0; i < stops.size(); i++)
				{
					colors[i] = ((ZOrderItem) stops.get(i)).color;
					positions[i] = ((ZOrderItem) stops.get(i)).zOrder;
				}

				
				// The center corners scale by the bounds size without adding bounds.left or
				// bounds.top.
				if (gradientType.equalsIgnoreCase("rect"))
				{
					float centerLeft = center.left * bounds.width();
					float centerRight = center.right * bounds.width();
					float centerTop = center.top * bounds.height();
					float centerBottom = center.bottom * bounds.height();

					// The radius is the diagonal between the scaled corners. For example, center
					// (0.5, 0.5, 0.5, 0.5) on 100x50 gives 0, which is replaced by the larger
					// side, 100, with the center at (50, 25).
					float radius = (float) Math.sqrt(Math.pow(centerRight - centerLeft, 2D) + Math.pow(centerBottom - centerTop, 2D));
					// When a corner lies past its opposite, the difference is used as the center
					// coordinate.
					centerLeft = centerLeft > centerRight ? centerLeft - centerRight : centerLeft;
					centerTop = centerTop > centerBottom ? centerTop - centerBottom : centerTop;

					if (radius == 0)
						radius = bounds.width() > bounds.height() ? bounds.width() : bounds.height();
					return new RadialGradient(centerLeft, centerTop, radius, colors, positions, Shader.TileMode.CLAMP);
				}
				else
				{
					float centerLeft = center.left * bounds.width();
					// Here right and bottom are insets from the far edges; center (0, 0, 0, 0) on
					// 100x50 gives cx 50, cy 25 and radius 50.
					float centerRight = (1F - center.right) * bounds.width();
					float centerTop = center.top * bounds.height();
					float centerBottom = (1F - center.bottom) * bounds.height();

					float cx = (centerLeft + centerRight) / 2F;
					float cy = (centerTop + centerBottom) / 2F;
					float radius = Math.abs(Math.max(cx, cy));
					return new RadialGradient(cx, cy, radius, colors, positions, Shader.TileMode.CLAMP);
				}
			}
		}

		return null;
	}

	@Override
	public final void draw(DrawCanvas canvas, RectF bounds)
	{
		try
		{
			// Blend 0 and no filter are passed, but an already cached paint keeps whatever it was
			// built with.
			canvas.drawRect(bounds, createPaint(bounds, 0, null));
		}
		catch (Exception ex) { }
	}

	@Override
	public final void draw(DrawCanvas canvas, RectF bounds, Path path)
	{
		try
		{
			canvas.drawPath(path, createPaint(bounds, 0, null));
		}
		catch (Exception ex) { }
	}

	@Override
	public final void draw(DrawCanvas canvas, RectF bounds, Path path, int blendMode)
	{
		try
		{
			canvas.drawPath(path, createPaint(bounds, blendMode, null));
		}
		catch (Exception ex) { }
	}

}
