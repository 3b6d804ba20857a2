package com.quaviza.sheet.view;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.TreeMap;

/**
 * Column widths and left edges in sheet pixels at zoom 1, from the sheet's col elements and the
 * context's default width. Hidden columns have width 0.
 */
public class ColumnLayout {
    static final int MAX_COL = 16383;
    protected final ParseContext context;
    /** This sheet's default width in pixels, taken from the context when its cols are set. */
    private float defaultWidth = -1f;
    /** The col ranges, sorted and apart, and the sum of their differences from the default before each. */
    private ColumnInfo[] ranges = new ColumnInfo[0];
    private int[] starts = new int[0];
    private float[] deltasBefore = new float[0];

    public ColumnLayout(ParseContext context) {
        this.context = context;
    }

    /** The col ranges (ColumnInfo index..lastIndex; width in pixels, negative for the default). */
    public synchronized void setColumns(ArrayList columns) {
        defaultWidth = -1f;
        float width = defaultWidth();
        ArrayList<ColumnInfo> sorted = new ArrayList<ColumnInfo>(columns);
        sorted.sort((a, b) -> Integer.compare(a.index, b.index));
        ArrayList<ColumnInfo> kept = new ArrayList<>();
        int next = 0;
        for (ColumnInfo range : sorted) {
            range.index = Math.max(range.index, next);
            if (range.index <= range.lastIndex) {
                range.width = range.hidden ? 0f : range.width < 0f ? width : range.width;
                kept.add(range);
                next = range.lastIndex + 1;
            }
        }
        ranges = kept.toArray(new ColumnInfo[0]);
        starts = new int[ranges.length];
        deltasBefore = new float[ranges.length];
        for (int i = 0; i < ranges.length; i++) {
            starts[i] = ranges[i].index;
        }
        for (int i = 1; i < ranges.length; i++) {
            ColumnInfo previous = ranges[i - 1];
            deltasBefore[i] = deltasBefore[i - 1] + (previous.width - width) * (previous.lastIndex - previous.index + 1);
        }
    }

    /** The column at index with its left edge and width; never null for an index >= 0. */
    public synchronized ColumnInfo getColumn(int index) {
        if (index < 0) {
            return null;
        }
        float width = defaultWidth();
        ColumnInfo column = new ColumnInfo(index);
        column.width = width;
        column.left = index * width;
        int k = Arrays.binarySearch(starts, index);
        k = k >= 0 ? k : -k - 2;
        if (k >= 0) {
            ColumnInfo range = ranges[k];
            int inside = Math.min(index, range.lastIndex + 1) - range.index;
            column.left += deltasBefore[k] + (range.width - width) * inside;
            if (index <= range.lastIndex) {
                column.width = range.width;
                column.hidden = range.hidden;
                column.styleIndex = range.styleIndex;
            }
        }
        return column;
    }

    /** The shown column at x, null left of the sheet. */
    public synchronized ColumnInfo getColumnAt(float x) {
        if (x < 0f) {
            return null;
        }
        int low = 0;
        int high = MAX_COL;
        while (low < high) {
            int middle = (low + high + 1) >>> 1;
            if (getColumn(middle).left <= x) {
                low = middle;
            } else {
                high = middle - 1;
            }
        }
        return getColumn(low);
    }

    /** Shown columns overlapping x..x+deltaX. */
    public ArrayList getColumnsInRange(float x, float deltaX) {
        return new ArrayList<ColumnInfo>(getColumnRangeMap(x, x + deltaX).values());
    }

    /** Shown columns overlapping start..end by index. */
    public synchronized TreeMap getColumnRangeMap(float start, float end) {
        TreeMap<Integer, ColumnInfo> map = new TreeMap<>();
        ColumnInfo column = getColumnAt(Math.max(start, 0f));
        for (int index = column.index; index <= MAX_COL; index++) {
            column = getColumn(index);
            if (column.left >= end) {
                break;
            }
            if (column.width > 0f) {
                map.put(index, column);
            }
        }
        return map;
    }

    /** Columns start..end (inclusive): float arrays "left" and "width". */
    public synchronized Bundle getColumnInfo(int start, int end) {
        start = Math.max(start, 0);
        int count = Math.max(end - start + 1, 0);
        float[] left = new float[count];
        float[] width = new float[count];
        for (int i = 0; i < count; i++) {
            ColumnInfo column = getColumn(start + i);
            left[i] = column.left;
            width[i] = column.width;
        }
        Bundle bundle = new Bundle();
        bundle.putFloatArray("left", left);
        bundle.putFloatArray("width", width);
        return bundle;
    }

    public synchronized void recycle() {
        ranges = new ColumnInfo[0];
        starts = new int[0];
        deltasBefore = new float[0];
    }

    private float defaultWidth() {
        if (defaultWidth < 0f) {
            defaultWidth = Math.round(context.getDefaultColumnWidth() * 7f);
        }
        return defaultWidth;
    }
}
