/*
 * Supplies shared fill machinery: a color-matrix filter for blend modes with an optional wash-out
 * pass, and pixel-level bitmap transforms (black-and-white threshold, near-color replacement,
 * two-color duotone). Subclasses override the paint and draw hooks, which do nothing here.
 * replaceColor and duotone recycle their source bitmap, so callers must use only the returned one.
 */
package com.quaviza.shape;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import com.quaviza.render.DrawCanvas;

public class FillBase
{

	/**
	 * When true, GroupShape.getFill passes the lookup to the group's parent instead of using this
	 * fill.
	 */
	public boolean deferToParent = false;	

	
	public ColorFilter buildColorFilter(int blendMode, ColorMatrixColorFilter grayscaleFilter)
	{
		// With no blend effect and no grayscale filter there is nothing to apply, so no filter is
		// returned; any other mode, or a present filter, builds a matrix.
		if(blendMode == GeometryPath.BLEND_NONE || blendMode == GeometryPath.BLEND_NORM)
		{
			if(grayscaleFilter==null) return null;
		}

		float mulVal = 1F;
		float addVal = 0F;
		if(blendMode == GeometryPath.BLEND_DARKEN)
		{
			mulVal = 0.6F;
		}
		else if(blendMode == GeometryPath.BLEND_DARKEN_LESS)
		{
			mulVal = 0.8F;
		}
		else if(blendMode == GeometryPath.BLEND_LIGHTEN)
		{
			// This rounds to 102, so with 0.6 scaling a channel of 0 becomes 102 and 255 stays
			// 255.
			addVal = (float) Math.round(101.99999F);
			mulVal = 0.6F;
		}
		else if(blendMode == GeometryPath.BLEND_LIGHTEN_LESS)
		{
			// Half of lighten, as darkenLess is of darken: 0 becomes 51 and 255 stays 255.
			addVal = 51F;
			mulVal = 0.8F;
		}
		
		
		// A 4x5 row-major matrix: each of R, G and B becomes mulVal*c + addVal, with the offset in
		// 0..255 units, while alpha passes through; darken maps 255 to 153.
		float[] mat = new float[]
		{ mulVal, 0, 0, 0, addVal, 0, mulVal, 0, 0, addVal, 0, 0, mulVal, 0, addVal, 0, 0, 0, 1, 0 };
		ColorMatrix cMatrix = new ColorMatrix(mat);
		

		// Only whether grayscaleFilter is present matters; its own matrix is never read.
		// postConcat applies this step after the blend step.
		if(grayscaleFilter!=null)
		{
			// Maps each channel to 0.5*c + 128, pulling 0 up to 128 and pushing 255 to the top.
			float[] matGray = new float[]
			{ 0.5F, 0, 0, 0, 128F, 0, 0.5F, 0, 0, 128F, 0, 0, 0.5F, 0, 128F, 0, 0, 0, 1, 0 };
			ColorMatrix cMatrixGray = new ColorMatrix(matGray);
			cMatrix.postConcat(cMatrixGray);	
		}

		
		return new ColorMatrixColorFilter(cMatrix);
	}

	/**
	 * These default hooks do nothing; subclasses such as GradientFill supply the paint and
	 * drawing.
	 */
	public Paint createPaint(RectF bounds, int blendMode, ColorMatrixColorFilter grayscaleFilter)
	{ return null; }

	public void draw(DrawCanvas canvas, RectF bounds)
	{	}

	public void draw(DrawCanvas canvas, RectF bounds, Path path)
	{	}

	public void draw(DrawCanvas canvas, RectF bounds, Path path, int blendMode)
	{	}

	public void onBounds(RectF b)
	{
	}

	public void reset()
	{
	}

	

	
	
	/**
	 * Turns each pixel white or black by its luminance while keeping its alpha; src is not
	 * recycled here.
	 */
	protected final Bitmap threshold(Bitmap src, int pct)
	{
		
		
		int width = src.getWidth();
		int height = src.getHeight();
		int[] pixels = new int[width * height];
		// Integer division: a pct of 50000 gives 50, which is a cutoff of 0.5 luminance. Any pct
		// under 1000 gives 0, so every pixel with luminance above zero turns white.
		int threshold = pct/1000;

		src.getPixels(pixels, 0, width, 0, 0, width, height);
		int pixel;

		
		
		for (int y = 0; y < height; y++)
		{
			for (int x = 0; x < width; x++)
			{
	            
				pixel = pixels[x + y * width];
				int red = Color.red(pixel);
				int green = Color.green(pixel);
				int blue = Color.blue(pixel);
				// Rec. 709 luma weights, normalised to the range 0..1.
				double luminance = (0.2126 * red + 0.7152 * green + 0.0722 * blue) / 255.0;
				if (luminance > ((double)threshold)/100.0)
				{
					
					int alpha = Color.alpha(pixel);
					pixels[x + y * width] = Color.argb(alpha, 255, 255, 255);
				}
				else
				{
					
					int alpha = Color.alpha(pixel);
					pixels[x + y * width] = Color.argb(alpha, 0, 0, 0);
				}
			}
		}
		
		
		Bitmap result = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
		return result;
	}

	
	/**
	 * Replaces each pixel whose alpha and RGB channels all lie within 10 of orig with repl,
	 * including repl's alpha.
	 */
	protected final Bitmap replaceColor(Bitmap src, int orig, int repl)
	{
		int origAlpha = 0;
		int origRed = 0;
		int origGreen = 0;
		int origBlue = 0;
		
		
		int width = src.getWidth();
		int height = src.getHeight();
		int[] pixels = new int[width * height];
		origAlpha = Color.alpha(orig);
		origRed = Color.red(orig);
		origGreen = Color.green(orig);
		origBlue = Color.blue(orig);
		
		
		src.getPixels(pixels, 0, width, 0, 0, width, height);
		int pixel;
		
		
		for (int y = 0; y < height; y++)
		{
			for (int x = 0; x < width; x++)
			{
				pixel = pixels[x + y * width];
				int alpha = Color.alpha(pixel);
				int red = Color.red(pixel);
				int green = Color.green(pixel);
				int blue = Color.blue(pixel);

				// The strict < 11 means a difference of exactly 10 still matches, e.g. red 200
				// against 210.
				if (Math.abs(origAlpha - alpha) < 11 && Math.abs(origRed - red) < 11 && Math.abs(origGreen - green) < 11 && Math.abs(origBlue - blue) < 11)
				{
					pixels[x + y * width] = repl;
				}
				else
				{
					pixels[x + y * width] = pixel;
				}
			}
		}

		
		// src is recycled before the result exists, so the caller must not touch src afterwards.
		src.recycle();
		
		
		Bitmap result = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
		return result;
	}
	

	
	/**
	 * Maps each pixel's gray level through a 256-entry ramp between two colors, keeping the source
	 * alpha.
	 */
	protected final Bitmap duotone(Bitmap src, int rgbColor1, int rgbColor2)
	{
		int pixel;
	    
		
	    int[] gradientMap = new int[256];
	    int c1r=(rgbColor1>>16)&0xFF;
	    int c1g=(rgbColor1>>8)&0xFF;
	    int c1b=(rgbColor1)&0xFF;
	    int c2r=(rgbColor2>>16)&0xFF;
	    int c2g=(rgbColor2>>8)&0xFF;
	    int c2b=(rgbColor2)&0xFF;
	    float p=(float)256/256;
	    
	    
	    int temp_r;
	    int temp_g;
	    int temp_b;
	    int temp_color;
	    for(int x=0;x<256;x++)
	    {
	    	
	        // The weight of color1 falls from 1 at x = 0 to 1/256 at x = 255. Dark pixels
	        // therefore take rgbColor1, and bright ones approach rgbColor2.
	        float r=(float)(256-x)/256;
	        temp_r=(int)((c1r*r)+(c2r*(p-r)));
	        temp_g=(int)((c1g*r)+(c2g*(p-r)));
	        temp_b=(int)((c1b*r)+(c2b*(p-r)));
	        temp_color=Color.rgb( temp_r,temp_g,temp_b);
	        // The alpha bits are masked off so the source alpha can be ORed in below.
	        gradientMap[x]=(temp_color)&0xFFFFFF;
	    }
	    
		
		int width = src.getWidth();
		int height = src.getHeight();
	    int[] destPix = new int[width*height];
	    int[] srcPix;

	    // If reading pixels fails, the error is printed and the unfilled entries of destPix stay
	    // 0, which is fully transparent.
	    try
	    {	    	
	    	
	    	int red,green,blue;
	    	srcPix = new int[width*height];
	    	src.getPixels(srcPix, 0, width, 0, 0, width, height);
	    	int gray;
	    	for(int y=0;y<height;y++)
	    	{
	    		for(int x=0;x<width;x++)
				{
	    			pixel=srcPix[x+(y*width)];
	    	        int alpha=pixel>>>24;
	    	        
	    	        red=(pixel>>16)&0xFF;
	    	        green=(pixel>>8)&0xFF;
	    	        blue=pixel&0xFF;
	    	        // The weights sum to 256, so the shift keeps gray in 0..255: white gives
	    	        // 255*256>>8 = 255.
	    	        gray=((28*blue+151*green+77*red)>>8);
	    	        destPix[x + y * width] = ((alpha) << 24) | gradientMap[gray];
	    		}
	    	}	    	
	    	
	    }
	    catch(Throwable tr){tr.printStackTrace();}	    
	    
	    
		
		src.recycle();

		
		Bitmap result = Bitmap.createBitmap(destPix, width, height, Bitmap.Config.ARGB_8888);
		return result;
	}

}
