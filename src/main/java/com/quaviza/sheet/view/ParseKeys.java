package com.quaviza.sheet.view;

import android.os.Bundle;

import com.quaviza.sheet.model.CellRef;
import com.quaviza.sheet.model.rels.Relationships;
import com.quaviza.sheet.view.task.CellInfo;
import com.ximpleware.AutoPilot;
import com.ximpleware.NavException;
import com.ximpleware.VTDNav;

import java.util.ArrayList;

/**
 * Reads the sections of a sheet part (cols, sheetFormatPr and dimension, hyperlinks, sheetViews,
 * mergeCells, conditional formats) from the navigator and passes them to a ParseCallback.
 * Elements are matched by local name, so a prefixed or a default namespace reads alike. The
 * navigator is held only while reading; the callback runs after, with no lock held.
 */
public final class ParseKeys {
    public static final String KEY_DIMENSION = "dimension";
    public static final String KEY_DEFAULT_COL_WIDTH = "defaultColWidth";
    public static final String KEY_DEFAULT_ROW_HEIGHT = "defaultRowHeight";
    public static final String KEY_ZOOM_SCALE = "zoomScale";
    public static final String KEY_PAGE_SCALE = "pageScale";
    public static final String KEY_TOP_LEFT_CELL = "topLeftCell";
    public static final String KEY_SHOW_GRID = "showGridLines";
    public static final String KEY_SHOW_HEADERS = "showRowColHeaders";
    public static final String KEY_ACTIVE_CELL = "activeCell";
    /** Excel's defaults: 64 px columns (in chars of 7 px) and 15 pt rows. */
    static final float DEFAULT_COL_CHARS = 64f / 7f;
    static final float DEFAULT_ROW_POINTS = 15f;
    private static final String REL_NS = "http://schemas.openxmlformats.org/officeDocument/2006/relationships";

    interface Section {
        void read(VTDNav n) throws NavException;
    }

    private ParseKeys() {
    }

    /**
     * sheetFormatPr, then the col ranges. Both are always passed on, so a sheet without its own
     * defaults does not keep the previous sheet's.
     */
    public static void parseCols(ParseCallback callback, VTDNav nav, AutoPilot pilot) throws NavException {
        Bundle format = new Bundle();
        ArrayList<ColumnInfo> columns = new ArrayList<>();
        read(nav, n -> {
            float colWidth = DEFAULT_COL_CHARS;
            float rowHeight = DEFAULT_ROW_POINTS;
            if (toChild(n, "sheetFormatPr")) {
                String base = attr(n, "baseColWidth");
                colWidth = parse(attr(n, "defaultColWidth"), base == null ? colWidth : parse(base, 8f) + 5f / 7f);
                rowHeight = parse(attr(n, "defaultRowHeight"), rowHeight);
                n.toElement(VTDNav.PARENT);
            }
            format.putFloat(KEY_DEFAULT_COL_WIDTH, colWidth);
            format.putFloat(KEY_DEFAULT_ROW_HEIGHT, rowHeight);
            each(n, "cols", cols -> each(cols, "col", col -> {
                int min = (int) parse(attr(col, "min"), 0f);
                if (min >= 1) {
                    ColumnInfo info = new ColumnInfo(min - 1);
                    info.lastIndex = Math.max(min, (int) parse(attr(col, "max"), min)) - 1;
                    info.width = Math.round(parse(attr(col, "width"), -1f) * 7f);
                    info.hidden = flag(attr(col, "hidden"), false);
                    info.styleIndex = (int) parse(attr(col, "style"), -1f);
                    columns.add(info);
                }
            }));
        });
        callback.onSheetFormat(format);
        callback.onCols(columns);
    }

    /** The dimension (the last row of its ref, 0-based; -1 when absent). Rows are RowLayer's. */
    public static void parseRows(ParseCallback callback, VTDNav nav, AutoPilot pilot) throws NavException {
        Bundle bundle = new Bundle();
        bundle.putInt(KEY_DIMENSION, -1);
        read(nav, n -> {
            String ref = toChild(n, "dimension") ? attr(n, "ref") : null;
            if (ref != null) {
                bundle.putInt(KEY_DIMENSION, range(ref).lastRow);
            }
        });
        callback.onDimension(bundle);
        parseAutoFilter(callback, nav);
    }

    /** The autoFilter's ref and the colId of its (first) filterColumn (-1 when none). */
    static void parseAutoFilter(ParseCallback callback, VTDNav nav) throws NavException {
        String[] filter = new String[2];
        read(nav, n -> {
            if (toChild(n, "autoFilter")) {
                filter[0] = attr(n, "ref");
                filter[1] = toChild(n, "filterColumn") ? attr(n, "colId") : null;
            }
        });
        callback.onAutoFilter(filter[0], (int) parse(filter[1], -1f));
    }

    /** hyperlink ranges: CellInfo with hyperlink = the external target (r:id), "#" + location, or both. */
    public static void parseHyperlinks(ParseCallback callback, VTDNav nav, AutoPilot pilot) throws NavException {
        ArrayList<CellInfo> links = new ArrayList<>();
        ArrayList<String> ids = new ArrayList<>();
        ArrayList<String> locations = new ArrayList<>();
        read(nav, n -> {
            each(n, "hyperlinks", list -> each(list, "hyperlink", link -> {
                String ref = attr(link, "ref");
                if (ref != null) {
                    int id = link.getAttrValNS(REL_NS, "id");
                    links.add(range(ref));
                    ids.add(id == -1 ? null : link.toString(id));
                    locations.add(attr(link, "location"));
                }
            }));
        });
        ArrayList<CellInfo> resolved = new ArrayList<>();
        for (int i = 0; i < links.size(); i++) {
            String target = ids.get(i) == null ? null : callback.getTarget(ids.get(i));
            String location = locations.get(i);
            if (location != null && !location.isEmpty()) {
                target = (target == null ? "" : target) + "#" + location;
            }
            if (target != null) {
                links.get(i).hyperlink = target;
                resolved.add(links.get(i));
            }
        }
        callback.onHyperlinks(resolved);
    }

    /**
     * The first sheetView: zoom (as a fraction), grid lines, headers, topLeftCell, the active
     * cell of the active pane's selection, and a frozen pane's rows and columns.
     */
    public static void parseSheetViews(ParseContext context, ParseCallback callback, VTDNav nav, AutoPilot pilot, int dimension) throws NavException {
        Bundle bundle = new Bundle();
        int[] freeze = new int[2];
        read(nav, n -> {
            if (!toChild(n, "sheetViews") || !toChild(n, "sheetView")) {
                return;
            }
            float zoom = parse(attr(n, "zoomScale"), 0f);
            if (zoom > 0f) {
                bundle.putFloat(KEY_ZOOM_SCALE, zoom / 100f);
            }
            float pageZoom = parse(attr(n, "zoomScalePageLayoutView"), 0f);
            if (pageZoom > 0f) {
                bundle.putFloat(KEY_PAGE_SCALE, pageZoom / 100f);
            }
            bundle.putBoolean(KEY_SHOW_GRID, flag(attr(n, "showGridLines"), true));
            bundle.putBoolean(KEY_SHOW_HEADERS, flag(attr(n, "showRowColHeaders"), true));
            String topLeft = attr(n, "topLeftCell");
            if (topLeft != null) {
                bundle.putString(KEY_TOP_LEFT_CELL, topLeft);
            }
            String activePane = null;
            if (toChild(n, "pane")) {
                activePane = attr(n, "activePane");
                String state = attr(n, "state");
                if ("frozen".equals(state) || "frozenSplit".equals(state)) {
                    freeze[0] = (int) parse(attr(n, "ySplit"), 0f);
                    freeze[1] = (int) parse(attr(n, "xSplit"), 0f);
                }
                n.toElement(VTDNav.PARENT);
            }
            String shownPane = activePane;
            each(n, "selection", selection -> {
                String active = attr(selection, "activeCell");
                if (active != null && (!bundle.containsKey(KEY_ACTIVE_CELL)
                        || (shownPane != null && shownPane.equals(attr(selection, "pane"))))) {
                    bundle.putString(KEY_ACTIVE_CELL, active);
                }
            });
        });
        callback.onSheetViews(bundle, freeze[0], freeze[1]);
    }

    public static void parseMergeCells(ParseCallback callback, VTDNav nav, AutoPilot pilot) throws NavException {
        ArrayList<CellInfo> merges = new ArrayList<>();
        read(nav, n -> {
            each(n, "mergeCells", list -> each(list, "mergeCell", merge -> {
                String ref = attr(merge, "ref");
                if (ref != null) {
                    merges.add(range(ref));
                }
            }));
        });
        callback.onMergeCells(merges);
    }

    /**
     * Each cfRule of each conditionalFormatting as a Bundle: "sqref", "type", "operator",
     * "dxfId" and "priority" (ints, -1 when absent) and "formula" (String[]).
     */
    public static void parseConditionalFormats(ParseCallback callback, VTDNav nav, AutoPilot pilot, Relationships relations) throws NavException {
        ArrayList<Bundle> rules = new ArrayList<>();
        read(nav, n -> {
            each(n, "conditionalFormatting", format -> {
                String sqref = attr(format, "sqref");
                each(format, "cfRule", rule -> {
                    Bundle bundle = new Bundle();
                    bundle.putString("sqref", sqref);
                    bundle.putString("type", attr(rule, "type"));
                    bundle.putString("operator", attr(rule, "operator"));
                    bundle.putInt("dxfId", (int) parse(attr(rule, "dxfId"), -1f));
                    bundle.putInt("priority", (int) parse(attr(rule, "priority"), -1f));
                    ArrayList<String> formulas = new ArrayList<>();
                    each(rule, "formula", formula -> formulas.add(text(formula)));
                    bundle.putStringArray("formula", formulas.toArray(new String[0]));
                    rules.add(bundle);
                });
            });
        });
        callback.onConditionalFormats(rules);
    }

    /** Runs a section from the root element with the navigator held, its position kept. */
    static void read(VTDNav nav, Section section) throws NavException {
        synchronized (nav) {
            nav.push();
            try {
                nav.toElement(VTDNav.ROOT);
                section.read(nav);
            } finally {
                nav.pop();
            }
        }
    }

    /** Runs body at each child named local, the position kept around each call and left as found. */
    static void each(VTDNav n, String local, Section body) throws NavException {
        if (toChild(n, local)) {
            do {
                n.push();
                body.read(n);
                n.pop();
            } while (toNext(n, local));
            n.toElement(VTDNav.PARENT);
        }
    }

    /** "A1:C4" (or "A1") as a range; a column or row left out ("A:A", "1:1") spans the sheet. */
    public static CellInfo range(String ref) {
        int colon = ref.indexOf(':');
        CellRef first = CellRef.parse(colon < 0 ? ref : ref.substring(0, colon));
        CellRef last = colon < 0 ? first : CellRef.parse(ref.substring(colon + 1));
        return new CellInfo(Math.max(first.row, 0), Math.max(first.col, 0),
                last.row < 0 ? 1048575 : last.row, last.col < 0 ? 16383 : last.col);
    }

    /** The local name of the current element: "row" for "row" and "x:row". */
    static String localName(VTDNav n) throws NavException {
        String name = n.toString(n.getCurrentIndex());
        return name.substring(name.indexOf(':') + 1);
    }

    /** Moves to the first child named local; stays put and gives false when there is none. */
    static boolean toChild(VTDNav n, String local) throws NavException {
        if (!n.toElement(VTDNav.FIRST_CHILD)) {
            return false;
        }
        if (local.equals(localName(n)) || toNext(n, local)) {
            return true;
        }
        n.toElement(VTDNav.PARENT);
        return false;
    }

    /** Moves to the next sibling named local; gives false at the last one, where it stays. */
    static boolean toNext(VTDNav n, String local) throws NavException {
        int start = n.getCurrentIndex();
        while (n.toElement(VTDNav.NEXT_SIBLING)) {
            if (local.equals(localName(n))) {
                return true;
            }
        }
        n.recoverNode(start);
        return false;
    }

    static String attr(VTDNav n, String name) throws NavException {
        int index = n.getAttrVal(name);
        return index == -1 ? null : n.toString(index);
    }

    /** The element's text with entities resolved, "" when it has none. */
    static String text(VTDNav n) throws NavException {
        int index = n.getText();
        return index == -1 ? "" : n.toString(index);
    }

    static float parse(String value, float fallback) {
        try {
            return value == null ? fallback : Float.parseFloat(value.trim());
        } catch (NumberFormatException ex) {
            return fallback;
        }
    }

    static boolean flag(String value, boolean fallback) {
        return value == null ? fallback : "1".equals(value) || "true".equals(value);
    }
}
