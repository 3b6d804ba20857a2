/*
 * A value whose get returns 0 and whose text form is "0".
 */
package com.quaviza.layout;

public class ZeroValue {
    public int get() {
        return 0;
    }
    @Override
    public String toString() {
        return "0";
    }
}
