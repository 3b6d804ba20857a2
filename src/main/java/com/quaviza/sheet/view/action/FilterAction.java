package com.quaviza.sheet.view.action;

import com.quaviza.sheet.view.CellLayer;

/** A filter chosen for a column: the values to keep, applied to a CellLayer. */
public class FilterAction {
    public boolean pending;
    public int anchorRow;
    public int anchorCol;
    public CellLayer cellLayer;

    public String getFilterText() {
        return null;
    }

    public boolean apply() {
        return false;
    }
}
