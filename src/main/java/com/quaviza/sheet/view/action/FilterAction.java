package com.quaviza.sheet.view.action;

import com.quaviza.sheet.view.CellLayer;
import com.quaviza.sheet.view.FilterState;
import com.quaviza.sheet.view.ParseKeys;
import com.quaviza.sheet.view.task.CellInfo;

import java.util.Collection;
import java.util.HashSet;
import java.util.Locale;

/**
 * A filter chosen for a column: the values to keep, applied to a CellLayer. The range and column
 * are the FilterState's when the action is made; the anchor is the column's header cell (the
 * range's first row), where the view goes back to.
 */
public class FilterAction {
    public boolean pending;
    public int anchorRow;
    public int anchorCol;
    public CellLayer cellLayer;
    private final FilterState state;
    private final CellInfo range;
    private final HashSet<String> values = new HashSet<>();
    private final String text;

    public FilterAction(FilterState state, Collection<String> values) {
        this.state = state;
        this.range = ParseKeys.range(state.getFilterRange());
        this.anchorRow = range.row;
        this.anchorCol = state.getFilterColumn();
        for (String value : values) {
            this.values.add(key(value));
        }
        this.text = String.join(", ", values);
    }

    /** The values kept, joined by ", ". */
    public String getFilterText() {
        return text;
    }

    /**
     * Hides each row under the header whose shown text in the column (trimmed, ignoring case; a
     * blank cell is "") is none of the values, and shows the others; the hidden ones are listed in
     * the FilterState.
     */
    public boolean apply() {
        if (cellLayer == null) {
            return false;
        }
        int last = Math.min(range.lastRow, cellLayer.getLastRow());
        for (int row = range.row + 1; row <= last; row++) {
            boolean hide = !values.contains(key(cellLayer.getText(cellLayer.getCell(row, anchorCol))));
            cellLayer.setRowHidden(row, hide);
            if (hide) {
                state.getFilteredRows().add(row);
            }
        }
        return true;
    }

    /** How a shown text is compared: trimmed and lower case, null as "". */
    public static String key(String text) {
        return text == null ? "" : text.trim().toLowerCase(Locale.ROOT);
    }
}
