package com.quaviza.sheet.view;

import com.quaviza.error.ErrorCodes;
import com.quaviza.sheet.model.CellRef;
import com.ximpleware.NavException;
import com.ximpleware.VTDNav;

import java.util.ArrayList;
import java.util.TreeMap;

/**
 * Reads the row elements of sheetData from the sheet's navigator into its CellLayer: each row's
 * index, height, hidden flag and style, and the row's cells when its block is shown.
 */
public class RowLayer {
    public boolean topLevel = false;
    protected final ParseContext context;
    protected final int level;
    protected final CellLayer cellLayer;
    protected final RowLayer parent;
    protected VTDNav nav;
    protected MergeCellList mergeCells;

    public RowLayer(ParseContext context, int level, CellLayer cellLayer, RowLayer parent) {
        this.context = context;
        this.level = level;
        this.cellLayer = cellLayer;
        this.parent = parent;
    }

    public void setNav(VTDNav nav) {
        this.nav = nav;
    }

    /**
     * Indexes every row of sheetData (r is 1-based; a row without r follows the previous one):
     * its height (ht points as pixels, -1 for the default), hidden flag, style (s with
     * customFormat) and token index; cells are read later by loadCells.
     */
    public void load() {
        ArrayList<RowInfo> rows = new ArrayList<>();
        int[] last = {-1, -1};
        try {
            ParseKeys.read(nav, n -> {
                if (ParseKeys.toChild(n, "sheetData")) {
                    ParseKeys.each(n, "row", row -> {
                        int previous = rows.isEmpty() ? -1 : rows.get(rows.size() - 1).index;
                        RowInfo info = new RowInfo((int) ParseKeys.parse(ParseKeys.attr(row, "r"), previous + 2) - 1);
                        float points = ParseKeys.parse(ParseKeys.attr(row, "ht"), -1f);
                        info.height = points < 0 ? -1f : points * 4f / 3f;
                        info.hidden = ParseKeys.flag(ParseKeys.attr(row, "hidden"), false);
                        if (ParseKeys.flag(ParseKeys.attr(row, "customFormat"), false)) {
                            info.styleIndex = (int) ParseKeys.parse(ParseKeys.attr(row, "s"), -1f);
                        }
                        info.vtdIndex = row.getCurrentIndex();
                        rows.add(info);
                        int lastCol = lastColumn(row);
                        if (lastCol >= 0) {
                            last[0] = Math.max(last[0], info.index);
                            last[1] = Math.max(last[1], lastCol);
                        }
                    });
                }
            });
        } catch (NavException ex) {
            context.reportError(ErrorCodes.XML_PARSE, "RowLayer:load", ex);
        }
        cellLayer.setRows(rows, last[0], last[1]);
    }

    public void setMergeCells(MergeCellList mergeCells) {
        this.mergeCells = mergeCells;
    }

    /** Reads the c elements of a row into row.cells (empty for a row not in the file). */
    void loadCells(RowInfo row) {
        TreeMap<Integer, SheetItem> cells = new TreeMap<>();
        if (row.vtdIndex >= 0 && nav != null) {
            try {
                ParseKeys.read(nav, n -> {
                    n.recoverNode(row.vtdIndex);
                    ParseKeys.each(n, "c", c -> {
                        String ref = ParseKeys.attr(c, "r");
                        int col = ref != null ? CellRef.parse(ref).col : cells.isEmpty() ? 0 : cells.lastKey() + 1;
                        cells.put(col, readCell(c, row.index, col));
                    });
                });
            } catch (NavException ex) {
                ex.printStackTrace();
            }
        }
        row.cells = cells;
    }

    private SheetItem readCell(VTDNav n, int row, int col) throws NavException {
        SheetItem item = new SheetItem(row, col);
        item.type = ParseKeys.attr(n, "t");
        item.styleIndex = (int) ParseKeys.parse(ParseKeys.attr(n, "s"), 0f);
        CellStyle style = cellLayer.provider.getCellStyle(item.styleIndex);
        item.fontId = style != null ? style.fontId : 0;
        StringBuilder inline = new StringBuilder();
        ParseKeys.each(n, "v", v -> item.value = ParseKeys.text(v));
        ParseKeys.each(n, "f", f -> item.formula = ParseKeys.text(f));
        ParseKeys.each(n, "is", is -> {
            ParseKeys.each(is, "t", t -> inline.append(ParseKeys.text(t)));
            ParseKeys.each(is, "r", r -> ParseKeys.each(r, "t", t -> inline.append(ParseKeys.text(t))));
        });
        if ("inlineStr".equals(item.type)) {
            item.value = inline.toString();
        }
        return item;
    }

    /** The column of the row's last c element, -1 when it has none (the position is left inside). */
    private static int lastColumn(VTDNav n) throws NavException {
        int col = -1;
        int after = 0;
        for (boolean more = n.toElement(VTDNav.LAST_CHILD); more; more = n.toElement(VTDNav.PREV_SIBLING)) {
            if ("c".equals(ParseKeys.localName(n))) {
                String ref = ParseKeys.attr(n, "r");
                if (ref != null) {
                    col = CellRef.parse(ref).col;
                    break;
                }
                after++;
            }
        }
        return col + after;
    }
}
