package com.quaviza.sheet.view;

/**
 * One cell of a sheet as read from its c element: type is the t attribute ("s", "str",
 * "inlineStr", "n", "b", "e"; null for a number or a blank styled cell), value the v text (or the
 * inline string), styleIndex the s attribute and formula the f text.
 */
public class SheetItem implements RichTextCell {
    public int row;
    public int col;
    public String type;
    public String value;
    public int styleIndex;
    public String formula;
    public int fontId;

    public SheetItem(int row, int col) {
        this.row = row;
        this.col = col;
    }

    @Override
    public String getValue() {
        return value;
    }

    @Override
    public int getStyleIndex() {
        return styleIndex;
    }

    @Override
    public int getFontId() {
        return fontId;
    }
}
