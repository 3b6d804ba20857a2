/*
 * Fill whose only behaviour is setting deferToParent, so GroupShape.getFill asks the group's
 * parent for the fill.
 */
package com.quaviza.shape;

public final class DeferringFill extends FillBase
{

	public DeferringFill()
	{
		super.deferToParent = true;
	}	

}
