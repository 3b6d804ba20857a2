package com.quaviza.sheet.model.drawing;

import com.quaviza.dom.XmlNode;

/**
 * An xdr:from or xdr:to marker: a 0-based cell (col, row) and the offsets into it in EMU
 * (colOff, rowOff). A missing or unreadable value reads as 0.
 */
public class AnchorMarker extends XmlNode {
    public AnchorMarker(String name) {
        super(name);
    }

    public int getCol() {
        return (int) read("col");
    }

    public long getColOffset() {
        return read("colOff");
    }

    public int getRow() {
        return (int) read("row");
    }

    public long getRowOffset() {
        return read("rowOff");
    }

    private long read(String childName) {
        XmlNode child = getChild(childName);
        if (child == null || child.value == null) {
            return 0;
        }
        try {
            return Long.parseLong(child.value.trim());
        } catch (NumberFormatException ex) {
            return 0;
        }
    }
}
