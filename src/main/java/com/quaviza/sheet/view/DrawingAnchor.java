package com.quaviza.sheet.view;

import com.quaviza.dom.XmlNode;

/** One anchored drawing object of a sheet and where it lies. */
public class DrawingAnchor {
    public AnchorType anchorType = AnchorType.TWO_CELL;
    public Integer fromCol;
    public Float fromColOffset;
    public Integer toCol;
    public Float toColOffset;
    public Integer fromRow;
    public Float fromRowOffset;
    public Integer toRow;
    public Float toRowOffset;
    public Float extWidth;
    public Float extHeight;
    public float left;
    public float top;
    public float right;
    public float bottom;
    public XmlNode shape;
    protected final ParseContext context;

    public DrawingAnchor(ParseContext context) {
        this.context = context;
    }

    public void bind(SheetProvider provider) {
    }

    public void layout() {
    }
}
