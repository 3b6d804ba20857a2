package com.quaviza.util;

import android.graphics.Paint;
import android.text.TextUtils;

import java.awt.Dimension;

/**
 * measures text in pixels
 */
public final class TextMeasurer {
	
	/**
	 * One Paint is shared by all calls, and each call resets its text size, so the last caller's
	 * settings remain.
	 */
	private static Paint paint = new Paint();

    /**
     * measure text size
     * 
     * @param text text
     * @param textSize textSize
     * @return measured width and height, zero for empty text
     */
    public static Dimension measureSize(String text, int textSize) {
    	Dimension result = 
                new Dimension(0, 0);
        if(TextUtils.isEmpty(text)) {
            return result;
        }
        
        TextMeasurer.paint.setTextSize(textSize);
        TextMeasurer.paint.setAntiAlias(true);
        // Rounded up so the text fits, e.g. 12.3 becomes 13.
        result.width = 
                (int)Math.ceil(TextMeasurer.paint.measureText(text));
        result.height = (int)TextMeasurer.paint.getTextSize(); 
        return result;
    }

}
