package com.quaviza.sheet.view.task;

/**
 * A cell as the host sees it (showCellInfo), and a merged range (SheetProvider.getMergeAt): row and
 * col are its first cell, lastRow and lastCol its last.
 */
public class CellInfo {
    public int sheetIndex = -1;
    public int row;
    public int col;
    public int lastRow;
    public int lastCol;
    public int xfIndex;
    public String text;
    public String hyperlink;
    public boolean hasFormula;
    public String formula;

    public CellInfo(int row, int col) {
        this(row, col, row, col);
    }

    public CellInfo(int row, int col, int lastRow, int lastCol) {
        this.row = row;
        this.col = col;
        this.lastRow = lastRow;
        this.lastCol = lastCol;
    }

    public int getRow() {
        return row;
    }

    public int getCol() {
        return col;
    }

    public boolean contains(int r, int c) {
        return r >= row && r <= lastRow && c >= col && c <= lastCol;
    }
}
