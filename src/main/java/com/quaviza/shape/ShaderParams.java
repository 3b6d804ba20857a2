package com.quaviza.shape;

import android.graphics.Shader;

/**
 * Holds a shader's offset, scale and tiling per axis, defaulting to no offset, unit scale and
 * repeat tiling.
 */
public final class ShaderParams
{
	public float offsetX = 0F;
	public float offsetY = 0F;
	public float scaleX = 1F;
	public float scaleY = 1F;
	public Shader.TileMode tileX = Shader.TileMode.REPEAT;
	public Shader.TileMode tileY = Shader.TileMode.REPEAT;
}
