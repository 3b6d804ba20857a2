package com.quaviza.sheet.view;

/**
 * One column, or a col element's range index..lastIndex: its left edge and width in sheet pixels
 * at zoom 1, and whether it is hidden.
 */
public class ColumnInfo {
    public int index;
    public int lastIndex;
    public float left;
    public float width;
    public boolean hidden;
    public int styleIndex = -1;

    public ColumnInfo(int index) {
        this.index = index;
        this.lastIndex = index;
    }
}
