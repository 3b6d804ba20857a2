/*
 * Holds one sheet's autoFilter state; ParseCallback.onAutoFilter fills in the range and the
 * column, and the column stays -1 when no column is filtered.
 */
package com.quaviza.sheet.view;

import com.quaviza.sheet.view.action.FilterAction;

import java.util.HashSet;

/** A sheet's autoFilter: its range, the column being filtered, the hidden rows and a pending action. */
public class FilterState {
    private String filterRange;
    private int filterColumn = -1;
    /**
     * The getter returns this set itself, so callers change the hidden rows directly on it; it is
     * never replaced.
     */
    private final HashSet<Integer> filteredRows = new HashSet<>();
    private FilterAction pendingAction;

    public String getFilterRange() {
        // null until onAutoFilter receives a ref.
        return filterRange;
    }

    public void setFilterRange(String range) {
        filterRange = range;
    }

    public int getFilterColumn() {
        return filterColumn;
    }

    public void setFilterColumn(int column) {
        filterColumn = column;
    }

    public HashSet<Integer> getFilteredRows() {
        return filteredRows;
    }

    public FilterAction getPendingAction() {
        return pendingAction;
    }

    public void setPendingAction(FilterAction action) {
        pendingAction = action;
    }
}
