package com.quaviza.sheet.view;

import com.quaviza.sheet.model.CellRef;
import com.quaviza.sheet.view.action.SaveListener;
import com.quaviza.sheet.view.task.CellInfo;

import com.quaviza.xml.XmlWriter;
import com.ximpleware.NavException;
import com.ximpleware.VTDNav;

import org.xml.sax.helpers.AttributesImpl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Pattern;

/**
 * The cells of one sheet: rows by index (read from the navigator by RowLayer, released in blocks
 * outside the visible range and read again when shown), their positions, and the painting of the
 * visible part.
 */
public class CellLayer {
    /** Frozen rows and columns (pane ySplit and xSplit); 0 when none. */
    public volatile int freezeRow = 0;
    public volatile int freezeCol = 0;
    public volatile boolean showHidden = false;
    protected final ParseContext context;
    protected final SheetProvider provider;

    public CellLayer(ParseContext context, SheetProvider provider) {
        this.context = context;
        this.provider = provider;
    }

    // ---- data (rows, cells, positions) ----

    static final int MAX_ROW = 1048575;
    /** Rows whose cells are released together. */
    private static final int BLOCK = 64;
    /** The rows of the file (and of added items) by index. */
    private final TreeMap<Integer, RowInfo> rows = new TreeMap<>();
    /** Rows whose cells are read, and rows holding added items (never released). */
    private final TreeSet<Integer> loaded = new TreeSet<>();
    private final HashSet<Integer> pinned = new HashSet<>();
    private RowLayer rowLayer;
    /** This sheet's default row height in pixels, taken from the context when its rows are read. */
    private float defaultHeight = -1f;
    private int lastRow = -1;
    private int lastCol = -1;
    /** Rows whose shown height is not the default, and the running sum of their differences. */
    private int[] tallRows;
    private float[] tallSums;
    private boolean tallShowHidden;

    public synchronized void addRowLayer(RowLayer rowLayer) {
        this.rowLayer = rowLayer;
        defaultHeight();
    }

    /** Called by RowLayer.load with the rows of sheetData (height -1 for the default). */
    synchronized void setRows(ArrayList<RowInfo> list, int lastRow, int lastCol) {
        float height = defaultHeight();
        for (RowInfo row : list) {
            if (row.height < 0f) {
                row.height = height;
            }
            rows.put(row.index, row);
        }
        this.lastRow = Math.max(this.lastRow, lastRow);
        this.lastCol = Math.max(this.lastCol, lastCol);
        tallRows = null;
    }

    /** Puts a cell into its row; such rows are kept when blocks are released. */
    public synchronized void addItem(SheetItem item) {
        RowInfo row = rows.get(item.row);
        if (row == null) {
            row = new RowInfo(item.row);
            row.height = defaultHeight();
            row.cells = new TreeMap<>();
            rows.put(item.row, row);
        }
        loadCells(row).put(item.col, item);
        pinned.add(item.row);
        lastRow = Math.max(lastRow, item.row);
        lastCol = Math.max(lastCol, item.col);
    }

    /**
     * The row at index with its top, height and cells (a default row with no cells when the file
     * has none); null out of range. Hidden rows take no height above others unless showHidden.
     */
    public synchronized RowInfo getRowInfo(int row) {
        if (row < 0 || row > MAX_ROW) {
            return null;
        }
        RowInfo info = rows.get(row);
        if (info == null) {
            info = new RowInfo(row);
            info.height = defaultHeight();
            info.cells = new TreeMap<>();
        } else {
            loadCells(info);
        }
        info.top = top(row);
        return info;
    }

    /** The shown row at y (sheet pixels), -1 above the sheet. */
    public synchronized int getRowIndexAt(float y) {
        if (y < 0f) {
            return -1;
        }
        int low = 0;
        int high = MAX_ROW;
        while (low < high) {
            int middle = (low + high + 1) >>> 1;
            if (top(middle) <= y) {
                low = middle;
            } else {
                high = middle - 1;
            }
        }
        return low;
    }

    /** Shown rows overlapping y..y+height with their cells loaded; with isFrozen only the frozen rows. */
    public synchronized ArrayList getVisibleItems(float y, float height, boolean isFrozen) {
        ArrayList<RowInfo> list = new ArrayList<>();
        int first = isFrozen ? 0 : Math.max(getRowIndexAt(y), 0);
        for (int index = first; index <= MAX_ROW && (!isFrozen || index < freezeRow); index++) {
            RowInfo row = getRowInfo(index);
            if (!isFrozen && row.top >= y + height) {
                break;
            }
            if (shownHeight(row) > 0f) {
                list.add(row);
            }
        }
        return list;
    }

    /**
     * The cell at a point as a one-item list: the cell there (a blank item when the file has
     * none), or the first cell of the merged range there; empty outside the sheet.
     */
    public synchronized ArrayList getItemsAt(float x, float y) {
        ArrayList<SheetItem> list = new ArrayList<>();
        int row = getRowIndexAt(y);
        ColumnInfo column = provider.getColumnAt(x);
        if (row >= 0 && column != null) {
            CellInfo merge = provider.getMergeAt(row, column.index);
            int r = merge != null ? merge.row : row;
            int c = merge != null ? merge.col : column.index;
            SheetItem item = getCell(r, c);
            list.add(item != null ? item : new SheetItem(r, c));
        }
        return list;
    }

    public synchronized SheetItem getCell(int row, int col) {
        RowInfo info = rows.get(row);
        return info == null ? null : loadCells(info).get(col);
    }

    /** The text a cell shows: shared string, formatted number, TRUE/FALSE, error or string. */
    public String getText(SheetItem item) {
        if (item == null || item.value == null) {
            return item == null ? null : "";
        }
        if ("s".equals(item.type)) {
            try {
                return provider.getSharedString(Integer.parseInt(item.value.trim()));
            } catch (RuntimeException ex) {
                return "";
            }
        }
        if ("b".equals(item.type)) {
            return "1".equals(item.value) || "true".equalsIgnoreCase(item.value) ? "TRUE" : "FALSE";
        }
        if (item.type != null && !"n".equals(item.type)) {
            return item.value;
        }
        CellStyle style = provider.getCellStyle(item.styleIndex);
        return (style != null ? style : new CellStyle()).formatNumber(item.value);
    }

    /** The last row and column holding a cell (-1 when empty). */
    public int getLastRow() {
        return lastRow;
    }

    public int getLastCol() {
        return lastCol;
    }

    /**
     * Drops the cells of rows outside the 64-row blocks that top..bottom (sheet pixels) touch,
     * frozen rows aside; (-1, -1) drops all. They are read again when shown.
     */
    public void releaseBlocks(float top, float bottom) {
        provider.lockSheet();
        try {
            synchronized (this) {
                boolean all = top < 0f && bottom < 0f;
                int from = all ? 1 : Math.max(getRowIndexAt(top), 0) / BLOCK * BLOCK;
                int to = all ? 0 : (Math.max(getRowIndexAt(bottom), 0) / BLOCK + 1) * BLOCK - 1;
                for (Iterator<Integer> it = loaded.iterator(); it.hasNext(); ) {
                    int index = it.next();
                    if (!pinned.contains(index) && (index < from || index > to) && (all || index >= freezeRow)) {
                        rows.get(index).cells = null;
                        it.remove();
                    }
                }
            }
        } finally {
            provider.unlockSheet();
        }
    }

    private TreeMap<Integer, SheetItem> loadCells(RowInfo row) {
        if (row.cells == null) {
            if (rowLayer != null) {
                rowLayer.loadCells(row);
            } else {
                row.cells = new TreeMap<>();
            }
            loaded.add(row.index);
        }
        return row.cells;
    }

    private float defaultHeight() {
        if (defaultHeight < 0f) {
            defaultHeight = context.getDefaultRowHeight() * 4f / 3f;
        }
        return defaultHeight;
    }

    private float shownHeight(RowInfo row) {
        return row.hidden && !showHidden ? 0f : row.height;
    }

    /** The top of a row: the default rows above it plus the differences of the others. */
    private float top(int row) {
        float height = defaultHeight();
        if (tallRows == null || tallShowHidden != showHidden) {
            tallShowHidden = showHidden;
            int count = 0;
            int[] indices = new int[rows.size()];
            float[] sums = new float[rows.size()];
            for (RowInfo info : rows.values()) {
                float delta = shownHeight(info) - height;
                if (delta != 0f) {
                    indices[count] = info.index;
                    sums[count] = (count > 0 ? sums[count - 1] : 0f) + delta;
                    count++;
                }
            }
            tallRows = Arrays.copyOf(indices, count);
            tallSums = Arrays.copyOf(sums, count);
        }
        int above = Arrays.binarySearch(tallRows, row);
        above = above < 0 ? -above - 1 : above;
        return row * height + (above > 0 ? tallSums[above - 1] : 0f);
    }

    // ---- painting ----

    private static final int GRID_COLOR = 0xFFD9D9D9;
    private static final int HEADER_COLOR = 0xFFF3F3F3;
    private static final int HEADER_LINE_COLOR = 0xFFBFBFBF;
    private static final int FROZEN_LINE_COLOR = 0xFF9E9E9E;
    /** How many columns either side of a pane hold cells whose text may run on into it. */
    private static final int RUN_ON_COLS = 16;
    /** The font of rich text and of cells without one (one object, so the target's paint is reused). */
    private final FontRecord plainFont = new FontRecord();

    /**
     * Paints the shown part: the background picture, grid lines, cell fills, merged ranges as one
     * cell, each cell's text in its font and alignment (left or right text runs on over empty
     * neighbours), the drawings, then the headers. Frozen rows and columns stay after the headers;
     * the scrolling pane shows the sheet from target.left and target.top. A pane is {sheet start,
     * sheet end, view start} along one axis.
     */
    public void render(RenderTarget target, SheetListener listener) {
        float s = target.scale;
        float[][] rowPanes = panes(target.frozenHeight, target.top, target.headerHeight, target.height, s);
        float[][] colPanes = panes(target.frozenWidth, target.left, target.headerWidth, target.width, s);
        ArrayList<ArrayList<ColumnInfo>> colLists = new ArrayList<>();
        for (float[] cp : colPanes) {
            colLists.add(shownColumns(cp));
        }
        ArrayList<ArrayList<RowInfo>> rowLists = new ArrayList<>();
        for (float[] rp : rowPanes) {
            ArrayList<RowInfo> rows = shownRows(rp);
            rowLists.add(rows);
            for (int i = 0; i < colPanes.length; i++) {
                float[] cp = colPanes[i];
                target.canvas.save();
                target.canvas.clipRect(cp[2], rp[2], view(cp, cp[1], s), view(rp, rp[1], s));
                paintPane(target, listener, rp, cp, rows, colLists.get(i));
                target.canvas.restore();
            }
        }
        if (rowPanes.length > 1) {
            target.fillRect(0, rowPanes[1][2] - 1, target.width, rowPanes[1][2], FROZEN_LINE_COLOR);
        }
        if (colPanes.length > 1) {
            target.fillRect(colPanes[1][2] - 1, 0, colPanes[1][2], target.height, FROZEN_LINE_COLOR);
        }
        if (target.headerHeight > 0) {
            paintHeaders(target, rowPanes, rowLists, colPanes, colLists);
        }
    }

    private static float[][] panes(float frozen, float start, float header, int size, float s) {
        float end = start + Math.max(0, (size - header - frozen * s) / s);
        return frozen > 0 ? new float[][] {{0, frozen, header}, {start, end, header + frozen * s}}
                : new float[][] {{start, end, header}};
    }

    /** The view pixel where sheet position x of a pane falls. */
    private static float view(float[] pane, float x, float s) {
        return Math.round(pane[2] + (x - pane[0]) * s);
    }

    private boolean shown(RowInfo row) {
        return shownHeight(row) > 0f;
    }

    private ArrayList<RowInfo> shownRows(float[] pane) {
        ArrayList<RowInfo> rows = new ArrayList<>();
        for (int i = Math.max(0, getRowIndexAt(pane[0])); i <= MAX_ROW; i++) {
            RowInfo row = getRowInfo(i);
            if (row == null || row.top >= pane[1]) {
                break;
            }
            if (shown(row) && row.top + row.height > pane[0]) {
                rows.add(row);
            }
        }
        return rows;
    }

    private ArrayList<ColumnInfo> shownColumns(float[] pane) {
        ArrayList<ColumnInfo> cols = new ArrayList<>();
        ColumnInfo first = provider.getColumnAt(pane[0]);
        for (int i = first == null ? 0 : first.index; i <= ColumnLayout.MAX_COL; i++) {
            ColumnInfo col = provider.getColumnInfoAt(i);
            if (col == null || col.left >= pane[1]) {
                break;
            }
            if (col.width > 0 && col.left + col.width > pane[0]) {
                cols.add(col);
            }
        }
        return cols;
    }

    private void paintPane(RenderTarget target, SheetListener listener, float[] rp, float[] cp,
            ArrayList<RowInfo> rows, ArrayList<ColumnInfo> cols) {
        float s = target.scale;
        if (provider.getBackground() != null) {
            target.tile(provider.getBackground(), view(cp, 0, s), view(rp, 0, s));
        }
        if (provider.isGridShown()) {
            float right = view(cp, cp[1], s);
            float bottom = view(rp, rp[1], s);
            for (ColumnInfo col : cols) {
                float x = view(cp, col.left + col.width, s);
                target.fillRect(x - 1, rp[2], x, bottom, GRID_COLOR);
            }
            for (RowInfo row : rows) {
                float y = view(rp, row.top + row.height, s);
                target.fillRect(cp[2], y - 1, right, y, GRID_COLOR);
            }
        }
        // the cells near the pane, and the merged ranges as {row, col, lastRow, lastCol}
        int firstCol = cols.isEmpty() ? 0 : cols.get(0).index - RUN_ON_COLS;
        int lastCol = cols.isEmpty() ? -1 : cols.get(cols.size() - 1).index + RUN_ON_COLS;
        ArrayList<SheetItem> cells = new ArrayList<>();
        ArrayList<int[]> merges = new ArrayList<>();
        for (RowInfo row : rows) {
            if (row.cells == null) {
                continue;
            }
            for (SheetItem item : row.cells.values()) {
                if (item.col >= firstCol && item.col <= lastCol && !addMerge(merges, item.row, item.col)) {
                    cells.add(item);
                }
            }
        }
        for (RowInfo row : rows) {
            if (provider.isCellMerged(row.index)) {
                for (ColumnInfo col : cols) {
                    addMerge(merges, row.index, col.index);
                }
            }
        }
        for (SheetItem item : cells) {
            paintFill(target, rp, cp, item, new int[] {item.row, item.col, item.row, item.col}, false);
        }
        for (int[] merge : merges) {
            paintFill(target, rp, cp, getCell(merge[0], merge[1]), merge, true);
        }
        for (SheetItem item : cells) {
            paintText(target, listener, rp, cp, item, null);
        }
        for (int[] merge : merges) {
            SheetItem anchor = getCell(merge[0], merge[1]);
            if (anchor != null) {
                paintText(target, listener, rp, cp, anchor, merge);
            }
        }
        // the drawings over the cells (a later parse only adds anchors, so get(i) stays valid)
        java.util.Vector anchors = provider.getDrawingAnchors();
        for (int i = 0; i < anchors.size(); i++) {
            ((DrawingAnchor) anchors.get(i)).draw(target.canvas, view(cp, 0, s), view(rp, 0, s), s);
        }
    }

    /** Lists the merged range holding the cell once; false when the cell is not merged. */
    private boolean addMerge(ArrayList<int[]> merges, int row, int col) {
        var range = provider.getMergeAt(row, col);
        if (range == null) {
            return false;
        }
        for (int[] merge : merges) {
            if (merge[0] == range.row && merge[1] == range.col) {
                return true;
            }
        }
        merges.add(new int[] {range.row, range.col, range.lastRow, range.lastCol});
        return true;
    }

    /** The view box {left, top, right, bottom} of a range {row, col, lastRow, lastCol}. */
    private float[] box(float[] rp, float[] cp, int[] range, float s) {
        RowInfo top = getRowInfo(range[0]);
        RowInfo bottom = getRowInfo(range[2]);
        ColumnInfo left = provider.getColumnInfoAt(range[1]);
        ColumnInfo right = provider.getColumnInfoAt(range[3]);
        return new float[] {view(cp, left.left, s), view(rp, top.top, s),
                view(cp, right.left + right.width, s), view(rp, bottom.top + (shown(bottom) ? bottom.height : 0), s)};
    }

    /** The cell's fill inside the grid lines; a merged range without one is whitened over its inner lines. */
    private void paintFill(RenderTarget target, float[] rp, float[] cp, SheetItem item, int[] range, boolean merged) {
        CellStyle style = item == null ? null : provider.getCellStyle(item.styleIndex);
        int color = style != null && style.fillColor != 0 ? style.fillColor : merged ? 0xFFFFFFFF : 0;
        if (color != 0) {
            float[] box = box(rp, cp, range, target.scale);
            target.fillRect(box[0], box[1], box[2] - 1, box[3] - 1, color);
        }
    }

    private void paintText(RenderTarget target, SheetListener listener, float[] rp, float[] cp, SheetItem item, int[] merge) {
        CellStyle style = provider.getCellStyle(item.styleIndex);
        CharSequence text = "s".equals(item.type) && listener != null ? provider.getRichText(item, style) : null;
        boolean rich = text != null;
        if (!rich) {
            text = getText(item);
        }
        if (text == null || text.length() == 0) {
            return;
        }
        float s = target.scale;
        FontRecord font = style == null || style.font == null || rich ? plainFont : style.font;
        var paint = target.fontPaint(font);
        float width = target.drawText(text, 0, 0, paint, false);
        int align = align(item, style);
        float[] box = box(rp, cp, merge != null ? merge : new int[] {item.row, item.col, item.row, item.col}, s);
        float clipLeft = box[0];
        float clipRight = box[2];
        boolean number = item.type == null || "n".equals(item.type);
        // text runs on over empty neighbours on the side it grows to, up to the pane's edge
        for (int col = item.col - align; merge == null && !number && align != 0 && col >= 0 && col <= ColumnLayout.MAX_COL
                && width + 4 * s > clipRight - clipLeft && clipLeft >= cp[2] && clipRight <= view(cp, cp[1], s); col -= align) {
            SheetItem next = getCell(item.row, col);
            if (next != null && next.value != null && !next.value.isEmpty() || provider.getMergeAt(item.row, col) != null) {
                break;
            }
            ColumnInfo info = provider.getColumnInfoAt(col);
            if (align < 0) {
                clipRight = view(cp, info.left + info.width, s);
            } else {
                clipLeft = view(cp, info.left, s);
            }
        }
        target.drawCellText(text, paint, width, align, style == null ? null : style.vertical, box, clipLeft, clipRight);
    }

    /** -1 left, 0 center, 1 right: as the style says, else numbers right, booleans and errors center, text left. */
    private static int align(SheetItem item, CellStyle style) {
        String h = style == null ? null : style.horizontal;
        if ("center".equals(h) || "centerContinuous".equals(h)) {
            return 0;
        }
        if ("right".equals(h)) {
            return 1;
        }
        if (h != null && !"general".equals(h)) {
            return -1;
        }
        return item.type == null || "n".equals(item.type) ? 1 : "b".equals(item.type) || "e".equals(item.type) ? 0 : -1;
    }

    private void paintHeaders(RenderTarget target, float[][] rowPanes, ArrayList<ArrayList<RowInfo>> rowLists,
            float[][] colPanes, ArrayList<ArrayList<ColumnInfo>> colLists) {
        float s = target.scale;
        float hw = target.headerWidth;
        float hh = target.headerHeight;
        FontRecord font = new FontRecord();
        font.size = 9;
        font.color = 0xFF595959;
        var paint = target.fontPaint(font);
        target.fillRect(0, 0, target.width, hh, HEADER_COLOR);
        target.fillRect(0, 0, hw, target.height, HEADER_COLOR);
        for (int i = 0; i < colPanes.length; i++) {
            float[] cp = colPanes[i];
            target.canvas.save();
            target.canvas.clipRect(cp[2], 0, view(cp, cp[1], s), hh);
            for (ColumnInfo col : colLists.get(i)) {
                float[] box = {view(cp, col.left, s), 0, view(cp, col.left + col.width, s), hh};
                String name = CellRef.columnName(col.index);
                target.fillRect(box[2] - 1, 0, box[2], hh, HEADER_LINE_COLOR);
                target.drawCellText(name, paint, paint.measureText(name), 0, "center", box, box[0], box[2]);
            }
            target.canvas.restore();
        }
        for (int i = 0; i < rowPanes.length; i++) {
            float[] rp = rowPanes[i];
            target.canvas.save();
            target.canvas.clipRect(0, rp[2], hw, view(rp, rp[1], s));
            for (RowInfo row : rowLists.get(i)) {
                float[] box = {0, view(rp, row.top, s), hw, view(rp, row.top + row.height, s)};
                String name = String.valueOf(row.index + 1);
                target.fillRect(0, box[3] - 1, hw, box[3], HEADER_LINE_COLOR);
                target.drawCellText(name, paint, paint.measureText(name), 0, "center", box, box[0], box[2]);
            }
            target.canvas.restore();
        }
        target.fillRect(0, hh - 1, target.width, hh, HEADER_LINE_COLOR);
        target.fillRect(hw - 1, 0, hw, target.height, HEADER_LINE_COLOR);
    }

    // ---- edits and saving ----

    /** A number as typed: digits with an optional sign, point and exponent. */
    private static final Pattern NUMBER = Pattern.compile("[-+]?(\\d+\\.?\\d*|\\.\\d+)([eE][-+]?\\d+)?");
    /** The edits since the last save, oldest first, each {the cell before (null when none), after}. */
    private final ArrayList<SheetItem[]> edits = new ArrayList<>();
    /** The cell the file holds (null when none) of each cell edited, by key(row, col). */
    private final TreeMap<Long, SheetItem> original = new TreeMap<>();

    /**
     * Sets a cell to text as typed: a number when the trimmed text reads as one, else an inline
     * string ("" leaves no value). The cell keeps its style and loses its formula.
     */
    public void edit(int row, int col, String text) {
        provider.lockSheet();
        try {
            synchronized (this) {
                SheetItem before = getCell(row, col);
                SheetItem item = new SheetItem(row, col);
                if (before != null) {
                    item.styleIndex = before.styleIndex;
                    item.fontId = before.fontId;
                }
                if (NUMBER.matcher(text.trim()).matches()) {
                    item.value = text.trim();
                } else if (!text.isEmpty()) {
                    item.type = "inlineStr";
                    item.value = text;
                }
                if (!original.containsKey(key(row, col))) {
                    original.put(key(row, col), before);
                }
                edits.add(new SheetItem[] {before, item});
                addItem(item);
            }
        } finally {
            provider.unlockSheet();
        }
    }

    /** Undoes the last edit since the last save and gives its cell; null when none or without includeCells. */
    public synchronized CellRef consumeEdit(boolean includeCells) {
        if (!includeCells || edits.isEmpty()) {
            return null;
        }
        SheetItem[] edit = edits.remove(edits.size() - 1);
        TreeMap<Integer, SheetItem> cells = loadCells(rows.get(edit[1].row));
        if (edit[0] == null) {
            cells.remove(edit[1].col);
        } else {
            cells.put(edit[1].col, edit[0]);
        }
        return new CellRef(edit[1].row, edit[1].col);
    }

    /** Whether there are edits since the last save. */
    public synchronized boolean hasPendingChanges() {
        return !edits.isEmpty();
    }

    /** Whether a cell differs from the file the sheet was read from (what a save writes again). */
    public synchronized boolean isModified() {
        return !changed().isEmpty();
    }

    /** The workbook was saved: the edits so far are no longer pending nor undone. */
    public synchronized void markSaved() {
        edits.clear();
    }

    /** Hides or shows a row, as a filter does. */
    public synchronized void setRowHidden(int index, boolean hidden) {
        RowInfo row = rows.get(index);
        if (row == null && hidden) {
            row = new RowInfo(index);
            row.height = defaultHeight();
            rows.put(index, row);
        }
        if (row != null) {
            row.hidden = hidden;
            tallRows = null;
        }
    }

    /** The whole sheet as read, its sheetData rows written by writeCells; false when it was not read. */
    public boolean flush(OutputStream writer, SaveListener listener) throws IOException, NavException {
        VTDNav nav = rowLayer == null ? null : rowLayer.nav;
        long[] sheetData = {-1};
        if (nav != null) {
            ParseKeys.read(nav, n -> {
                if (ParseKeys.toChild(n, "sheetData")) {
                    sheetData[0] = n.getElementFragment();
                }
            });
        }
        if (sheetData[0] < 0) {
            return false;
        }
        byte[] doc = nav.getXML().getBytes();
        int end = (int) sheetData[0] + (int) (sheetData[0] >> 32);
        writer.write(doc, 0, (int) sheetData[0]);
        writer.write(SheetWriter.START);
        writer.write('>');
        writeCells(writer, listener);
        writer.write(SheetWriter.END);
        writer.write(doc, end, doc.length - end);
        return true;
    }

    /**
     * The rows of sheetData: a row without changed cells as the file holds it; a changed row again
     * with its attributes (spans aside), its other cells as held and each changed cell written with
     * XmlWriter (a number as v, text inline: t="inlineStr").
     */
    public void writeCells(OutputStream writer, SaveListener listener) throws IOException, NavException {
        VTDNav nav = rowLayer == null ? null : rowLayer.nav;
        byte[] doc = nav == null ? null : nav.getXML().getBytes();
        TreeMap<Long, SheetItem> changed;
        ArrayList<RowInfo> list;
        synchronized (this) {
            changed = changed();
            list = new ArrayList<>(rows.values());
        }
        for (RowInfo row : list) {
            Collection<SheetItem> cells = changed.subMap(key(row.index, 0), key(row.index + 1, 0)).values();
            boolean held = doc != null && row.vtdIndex >= 0;
            // each cell of the row by column: its place in doc (a Long) or a changed SheetItem
            TreeMap<Integer, Object> parts = new TreeMap<>();
            AttributesImpl attributes = new AttributesImpl();
            if (held) {
                ParseKeys.read(nav, n -> {
                    n.recoverNode(row.vtdIndex);
                    parts.put(-1, n.getElementFragment());
                    if (cells.isEmpty()) {
                        return;
                    }
                    for (int i = row.vtdIndex + 1; i < n.getTokenCount() && n.getTokenType(i) == VTDNav.TOKEN_ATTR_NAME; i += 2) {
                        String name = n.toRawString(i);
                        if (!"spans".equals(name)) {
                            attributes.addAttribute("", name, name, "CDATA", n.toString(i + 1));
                        }
                    }
                    ParseKeys.each(n, "c", c -> {
                        String ref = ParseKeys.attr(c, "r");
                        int col = ref != null ? CellRef.parse(ref).col : parts.lastKey() + 1;
                        parts.put(col, c.getElementFragment());
                    });
                });
            }
            if (cells.isEmpty()) {
                if (held) {
                    write(writer, doc, (Long) parts.get(-1));
                }
                continue;
            }
            parts.remove(-1);
            if (!held) {
                attributes.addAttribute("", "r", "r", "CDATA", String.valueOf(row.index + 1));
            }
            for (SheetItem item : cells) {
                parts.put(item.col, item);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            XmlWriter xml = new XmlWriter(out, false);
            xml.startTag(null, "row", attributes);
            xml.close();
            for (Object part : parts.values()) {
                if (part instanceof Long) {
                    write(out, doc, (Long) part);
                } else {
                    writeCell(out, (SheetItem) part);
                }
            }
            xml = new XmlWriter(out, false);
            xml.endTag("row");
            xml.close();
            out.writeTo(writer);
        }
    }

    private static void writeCell(OutputStream out, SheetItem item) {
        XmlWriter xml = new XmlWriter(out, false);
        AttributesImpl attributes = new AttributesImpl();
        attributes.addAttribute("", "r", "r", "CDATA", new CellRef(item.row, item.col).toString());
        if (item.styleIndex != 0) {
            attributes.addAttribute("", "s", "s", "CDATA", String.valueOf(item.styleIndex));
        }
        boolean text = item.type != null;
        if (text) {
            attributes.addAttribute("", "t", "t", "CDATA", item.type);
        }
        xml.startTag(null, "c", attributes);
        if (item.value != null) {
            AttributesImpl space = new AttributesImpl();
            if (text && !item.value.equals(item.value.trim())) {
                space.addAttribute("", "space", "xml:space", "CDATA", "preserve");
            }
            if (text) {
                xml.startTag(null, "is", null);
            }
            xml.startTag(null, text ? "t" : "v", space);
            char[] chars = item.value.toCharArray();
            xml.characters(chars, 0, chars.length);
            xml.endTag(text ? "t" : "v");
            if (text) {
                xml.endTag("is");
            }
        }
        xml.endTag("c");
        xml.close();
    }

    /** Copies an element's bytes, given as VTD gives a fragment (offset, and length << 32). */
    private static void write(OutputStream out, byte[] doc, long fragment) throws IOException {
        out.write(doc, (int) fragment, (int) (fragment >> 32));
    }

    private static long key(int row, int col) {
        return (long) row << 14 | col;
    }

    /** The edited cells that differ from the file now, by key(row, col). */
    private synchronized TreeMap<Long, SheetItem> changed() {
        TreeMap<Long, SheetItem> changed = new TreeMap<>();
        for (Map.Entry<Long, SheetItem> entry : original.entrySet()) {
            SheetItem now = getCell((int) (entry.getKey() >> 14), (int) (entry.getKey() & 16383));
            if (now != entry.getValue() && now != null) {
                changed.put(entry.getKey(), now);
            }
        }
        return changed;
    }
}
