/*
 * Holds child shapes that draw in insertion order inside one saved canvas state, with the group's
 * transform applied. It also resolves a fill, climbing to the parent when the fill defers.
 */
package com.quaviza.shape;

import com.quaviza.render.DrawCanvas;

import java.util.ArrayList;
import java.util.List;

public class GroupShape extends Shape
{
	
	private List children = new ArrayList();
	public FillBase fill = null;

	@Override
	public final FillBase getFill(ShapeBase shape)
	{
		if (fill != null)
		{
			// Deferral recurses up through parent.getFill; without a parent, the deferring fill
			// itself is returned.
			if (fill.deferToParent && this.parent != null)
			{ return this.parent.getFill(shape); }
			return fill;
		}
		return null;
	}

	@Override
	public final void draw(DrawCanvas canvas)
	{
		if (hidden) return;
		canvas.save();
		try
		{
			transform.draw(canvas);
			for (int i = 0; i < children.size(); i++)
			{
				((Shape) children.get(i)).draw(canvas);
			}
		}
		catch (Exception ex) { }
		// Restore still runs when a child throws, because the exception is swallowed above.
		canvas.restore();
	}	

	
	public final void addChild(Shape shape)
	{
		if (shape != null)
		{
			// Adding a shape sets its parent, which getFill deferral depends on.
			shape.parent = this;
			children.add(shape);
		}

	}

}
