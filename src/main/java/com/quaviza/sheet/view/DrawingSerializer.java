package com.quaviza.sheet.view;

/** The distinct values of the filtered column, built by INIT_FILTER_COLUMN. */
public class DrawingSerializer {
    public void init(ParseContext context, SheetProvider provider, String range, int column) {
    }
}
