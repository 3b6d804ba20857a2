package com.quaviza.sheet.model;

/**
 * A cell address, 0-based: "B3" is row 2, column 1. Absolute markers ("$B$3") are ignored.
 */
public class CellRef {
    public final int row;
    public final int col;

    public CellRef(int row, int col) {
        this.row = row;
        this.col = col;
    }

    /**
     * Reads "B3" or "$B$3". A part that is missing ("B", "3") gives -1 for it.
     */
    public static CellRef parse(String ref) {
        int col = -1;
        int row = -1;
        for (int i = 0; i < ref.length(); i++) {
            char ch = Character.toUpperCase(ref.charAt(i));
            if (ch >= 'A' && ch <= 'Z') {
                col = (col + 1) * 26 + (ch - 'A');
            } else if (ch >= '0' && ch <= '9') {
                row = (row < 0 ? 0 : row * 10) + (ch - '0');
            }
        }
        return new CellRef(row < 0 ? -1 : row - 1, col);
    }

    /** The letters of a 0-based column: 0 is "A", 26 is "AA". */
    public static String columnName(int col) {
        StringBuilder name = new StringBuilder();
        for (int n = col + 1; n > 0; n = (n - 1) / 26) {
            name.insert(0, (char) ('A' + (n - 1) % 26));
        }
        return name.toString();
    }

    @Override
    public String toString() {
        return columnName(col) + (row + 1);
    }
}
