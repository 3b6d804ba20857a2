package com.quaviza.util;

/**
 * convert unit to pixels
 */
public final class UnitConverter {
	
    private static int pointsPerInch = 72;
    private static int dotsPerInch = 96;
    /**
     * The float casts avoid integer division: 96/72 gives 1.333 rather than 1.
     */
    private static float pixelsPerPoint = (float)dotsPerInch / (float)pointsPerInch;
    private static int emuPerPixel = 914400 / dotsPerInch;    // 9525
    private static float percentScale = 100; 

    /**
     * convert EMU to pixels
     * 
     * @param value value - emu
     * @param defaultValue defaultValue
     * @return pixels, or defaultValue if the value is missing or invalid
     */
    public static float emuToPixelsOrDefault(String value, float defaultValue) {
        if(value == null) {
            return defaultValue;
        }

        try {
            defaultValue = Float.parseFloat(value);
            defaultValue = defaultValue / (float)emuPerPixel;
        } catch(Exception exception) {
            /* return default value if there's an issue */
        }

        return defaultValue;
    }
    
    /**
     * convert EMU to pixels
     * 
     * @param value value - emu
     * @return pixels
     */
    public final static float emuToPixels(double value) {
        return (float)value / (float)emuPerPixel;
    }

    /**
     * parse the long value
     * 
     * @param line line
     * @return scaled pixels
     */
    public static float parseLength(final String line) {
    	return parseScaledLong(line);
    }

    /**
     * parse the long value
     * 
     * @param in in
     * @return scaled pixels
     */
    public static float parseScaledLong(String in) {
        float result = 0;
        try {
            result = Long.parseLong(in);
        } catch(NumberFormatException exception){
        	exception.printStackTrace();
        }
    	return (result*pixelsPerPoint)/percentScale;
    }
}
