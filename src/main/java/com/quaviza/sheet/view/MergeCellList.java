package com.quaviza.sheet.view;

import com.quaviza.sheet.view.task.CellInfo;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The sheet's merged ranges (also used for any list of cell ranges, such as hyperlinks). They are
 * kept sorted by first row with the greatest last row so far, so a lookup scans only the ranges
 * that can reach the row.
 */
public class MergeCellList {
    private ArrayList<CellInfo> merges = new ArrayList<>();
    private CellInfo[] sorted = new CellInfo[0];
    private int[] starts = new int[0];
    private int[] reach = new int[0];

    public synchronized void setMerges(ArrayList merges) {
        this.merges = new ArrayList<CellInfo>(merges);
        refresh();
    }

    /** The merged range holding the cell, or null. */
    public synchronized CellInfo getMergeAt(int row, int col) {
        for (int i = lastStartingBy(row); i >= 0 && reach[i] >= row; i--) {
            if (sorted[i].contains(row, col)) {
                return sorted[i];
            }
        }
        return null;
    }

    /** Whether a merged range covers any cell of the row. */
    public synchronized boolean isMerged(int row) {
        int i = lastStartingBy(row);
        return i >= 0 && reach[i] >= row;
    }

    /** Rebuilds the lookup from the ranges, after they changed. */
    public synchronized void refresh() {
        sorted = merges.toArray(new CellInfo[0]);
        Arrays.sort(sorted, (a, b) -> Integer.compare(a.row, b.row));
        starts = new int[sorted.length];
        reach = new int[sorted.length];
        for (int i = 0; i < sorted.length; i++) {
            starts[i] = sorted[i].row;
            reach[i] = Math.max(sorted[i].lastRow, i > 0 ? reach[i - 1] : -1);
        }
    }

    public synchronized void recycle() {
        merges = new ArrayList<>();
        refresh();
    }

    /** The last range whose first row is at or above row, -1 when none. */
    private int lastStartingBy(int row) {
        int i = Arrays.binarySearch(starts, row);
        if (i < 0) {
            return -i - 2;
        }
        while (i + 1 < starts.length && starts[i + 1] == row) {
            i++;
        }
        return i;
    }
}
