package com.quaviza.sheet.view;

import java.util.TreeMap;

/**
 * One row: its position and height in sheet pixels at zoom 1, whether it is hidden, and its cells
 * by column (null while the row's block is released).
 */
public class RowInfo {
    public int index;
    public float top;
    public float height;
    public boolean hidden;
    public int styleIndex = -1;
    /** Token index of the row element in the sheet's navigator, -1 when the file has no such row. */
    public int vtdIndex = -1;
    public TreeMap<Integer, SheetItem> cells;

    public RowInfo(int index) {
        this.index = index;
    }
}
