package com.quaviza.sheet.view;

import com.quaviza.sheet.view.action.FilterAction;
import com.quaviza.sheet.view.task.CellInfo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/** The distinct values of the filtered column, built by INIT_FILTER_COLUMN. */
public class DrawingSerializer {
    private final List<String> values = new ArrayList<>();

    /**
     * The shown texts of column under the range's first (header) row, each once as FilterAction
     * compares them (the first spelling kept), in row order; "" stands for blank cells.
     */
    public void init(ParseContext context, SheetProvider provider, String range, int column) {
        values.clear();
        CellLayer cells = provider.cellLayer;
        if (range == null || cells == null) {
            return;
        }
        CellInfo area = ParseKeys.range(range);
        LinkedHashMap<String, String> distinct = new LinkedHashMap<>();
        for (int row = area.row + 1; row <= Math.min(area.lastRow, cells.getLastRow()); row++) {
            String text = cells.getText(cells.getCell(row, column));
            distinct.putIfAbsent(FilterAction.key(text), text == null ? "" : text.trim());
        }
        values.addAll(distinct.values());
    }

    public List<String> getValues() {
        return values;
    }
}
