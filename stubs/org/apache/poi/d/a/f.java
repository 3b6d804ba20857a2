/*
 * Stand-in for outside code (stubs/): an obfuscated width/height pair that TextMeasurer fills. It
 * holds the two values and nothing else.
 */
package org.apache.poi.d.a;

public class f {
    /** width */
    public int gT;
    /** height */
    public int gU;

    public f(int width, int height) {
        gT = width;
        gU = height;
    }
}
