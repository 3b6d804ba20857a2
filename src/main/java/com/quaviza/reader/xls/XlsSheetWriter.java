/*
 * Turns one HSSFSheet at a time into worksheet XML on the Writer it shares with XlsBookReader.
 * Across all sheets it keeps the shared string table that cells of type s refer to. Plain texts
 * are deduplicated through a map, while each rich text gets an item of its own. references and
 * unique feed the sst header, so writeStrings must run after every sheet is written. The static
 * helpers font, color, rel, num and esc also serve XlsBookReader's styles and package parts.
 */
package com.quaviza.reader.xls;

import org.apache.poi.common.usermodel.HyperlinkType;
import org.apache.poi.hssf.record.ColumnInfoRecord;
import org.apache.poi.hssf.record.RecordBase;
import org.apache.poi.hssf.record.SCLRecord;
import org.apache.poi.hssf.record.aggregates.ColumnInfoRecordsAggregate;
import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.usermodel.HSSFHyperlink;
import org.apache.poi.hssf.usermodel.HSSFPalette;
import org.apache.poi.hssf.usermodel.HSSFRichTextString;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.FormulaError;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.CellReference;
import org.apache.poi.ss.util.PaneInformation;
import org.apache.poi.util.LittleEndian;

import java.io.IOException;
import java.io.Writer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Writes the worksheet parts of a converted .xls and collects their strings for
 * sharedStrings.xml.
 */
final class XlsSheetWriter {
    /**
     * XML declaration that starts every part written by both classes.
     */
    static final String HEAD = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\n";

    private final HSSFWorkbook workbook;
    private final Writer w;
    /**
     * Maps plain text to its shared index; rich texts never enter it.
     */
    private final Map<String, Integer> strings = new HashMap<>();
    /**
     * Concatenated si elements in index order, so item n has index n.
     */
    private final StringBuilder items = new StringBuilder();
    /**
     * Index the next si item gets, which equals the number of items so far.
     */
    private int unique = 0;
    /**
     * Number of calls to share, one per shared string cell, used for the sst count attribute.
     */
    private int references = 0;

    XlsSheetWriter(HSSFWorkbook workbook, Writer w) {
        this.workbook = workbook;
        this.w = w;
    }

    /** Writes one worksheet part; returns the relationships of its external links, or null. */
    String write(HSSFSheet sheet, boolean selected) throws IOException {
        w.write(HEAD + "<worksheet xmlns=\"" + XlsBookReader.NS + "\" xmlns:r=\"" + XlsBookReader.NS_R + "\">");
        // Column bounds over all rows. getLastCellNum is one past the last cell, so cells B..D
        // give first 1, last 4 and maxCol 3. Rows without cells report -1 and are skipped.
        int minCol = Integer.MAX_VALUE, maxCol = 0;
        for (Row row : sheet) {
            if (row.getFirstCellNum() >= 0) {
                minCol = Math.min(minCol, row.getFirstCellNum());
                maxCol = Math.max(maxCol, row.getLastCellNum() - 1);
            }
        }
        // False when no row has a cell, and then no dimension is written.
        if (minCol <= maxCol) {
            w.write("<dimension ref=\"" + new CellRangeAddress(sheet.getFirstRowNum(), sheet.getLastRowNum(), minCol, maxCol)
                    .formatAsString() + "\"/>");
        }
        // The sheetView start tag stays open so the zoom attribute can be appended.
        w.write("<sheetViews><sheetView workbookViewId=\"0\"" + (selected ? " tabSelected=\"1\"" : "")
                + (sheet.isDisplayGridlines() ? "" : " showGridLines=\"0\""));
        // POI reads the zoom record back as an unknown record: its body is numerator, denominator.
        org.apache.poi.hssf.record.Record zoom = sheet.getSheet().findFirstRecordBySid(SCLRecord.sid);
        byte[] scale = zoom == null ? null : zoom.serialize();
        // serialize includes the 4-byte record header, so the numerator sits at offset 4 and the
        // denominator at 6; a zero denominator is skipped. For example, 3/4 gives zoomScale 75,
        // and integer division makes 2/3 give 66.
        if (scale != null && scale.length >= 8 && LittleEndian.getShort(scale, 6) != 0) {
            w.write(" zoomScale=\"" + LittleEndian.getShort(scale, 4) * 100 / LittleEndian.getShort(scale, 6) + "\"");
        }
        w.write(">");
        PaneInformation pane = sheet.getPaneInformation();
        // Only frozen panes are written; split panes get no pane element.
        if (pane != null && pane.isFreezePane()) {
            int cols = pane.getVerticalSplitPosition(), rows = pane.getHorizontalSplitPosition();
            // topLeftCell is the first scrolling cell; top row 2 and left column 1, for example,
            // give B3.
            w.write("<pane" + (cols > 0 ? " xSplit=\"" + cols + "\"" : "") + (rows > 0 ? " ySplit=\"" + rows + "\"" : "")
                    + " topLeftCell=\"" + ref(pane.getHorizontalSplitTopRow(), pane.getVerticalSplitLeftColumn())
                    + "\" state=\"frozen\"/>");
        }
        // Heights are in twips, twentieths of a point, so a default of 255 becomes 12.75.
        w.write("</sheetView></sheetViews><sheetFormatPr baseColWidth=\"" + sheet.getDefaultColumnWidth()
                + "\" defaultRowHeight=\"" + num(sheet.getDefaultRowHeight() / 20.0) + "\"/>");
        StringBuilder cols = new StringBuilder();
        for (RecordBase record : sheet.getSheet().getRecords()) {
            if (record instanceof ColumnInfoRecordsAggregate) {
                ((ColumnInfoRecordsAggregate) record).visitContainedRecords(r -> {
                    ColumnInfoRecord info = (ColumnInfoRecord) r;
                    // Column info ranges are 0-based and become 1-based, with the last column
                    // capped at 255 first, so max is at most 256. Widths are in 1/256 of a
                    // character, so 2560 gives 10. XF 15 is left out, and any other index becomes
                    // a style attribute.
                    cols.append("<col min=\"").append(info.getFirstColumn() + 1).append("\" max=\"")
                            .append(Math.min(info.getLastColumn(), 255) + 1).append("\" width=\"")
                            .append(num(info.getColumnWidth() / 256.0)).append("\" customWidth=\"1\"")
                            .append(info.getHidden() ? " hidden=\"1\"" : "")
                            .append(info.getXFIndex() != 15 ? " style=\"" + info.getXFIndex() + "\"" : "").append("/>");
                });
            }
        }
        if (cols.length() > 0) {
            w.write("<cols>" + cols + "</cols>");
        }
        w.write("<sheetData>");
        for (Row r : sheet) {
            HSSFRow row = (HSSFRow) r;
            // ht appears only when the row height differs from the sheet default, written in
            // points; hidden marks zero-height rows, and s marks rows with their own style.
            w.write("<row r=\"" + (row.getRowNum() + 1) + "\""
                    + (row.getHeight() != sheet.getDefaultRowHeight() ? " ht=\"" + num(row.getHeight() / 20.0) + "\" customHeight=\"1\"" : "")
                    + (row.getZeroHeight() ? " hidden=\"1\"" : "")
                    + (row.isFormatted() ? " s=\"" + row.getRowStyle().getIndex() + "\" customFormat=\"1\"" : "") + ">");
            for (Cell cell : row) {
                writeCell((HSSFCell) cell);
            }
            w.write("</row>");
        }
        w.write("</sheetData>");
        // mergeCells is written only when the sheet has merged regions, and its count matches the
        // number of mergeCell elements.
        if (sheet.getNumMergedRegions() > 0) {
            w.write("<mergeCells count=\"" + sheet.getNumMergedRegions() + "\">");
            for (CellRangeAddress range : sheet.getMergedRegions()) {
                w.write("<mergeCell ref=\"" + range.formatAsString() + "\"/>");
            }
            w.write("</mergeCells>");
        }
        StringBuilder rels = new StringBuilder();
        // External link ids restart at rId1 for each sheet, because each sheet has its own rels
        // part.
        int external = 0;
        List<HSSFHyperlink> links = sheet.getHyperlinkList();
        if (!links.isEmpty()) {
            w.write("<hyperlinks>");
            for (HSSFHyperlink link : links) {
                // A link without an address gets an empty one.
                String address = link.getAddress() == null ? "" : link.getAddress();
                w.write("<hyperlink ref=\"" + new CellRangeAddress(link.getFirstRow(), link.getLastRow(),
                        link.getFirstColumn(), link.getLastColumn()).formatAsString() + "\"");
                // Links into the workbook use location; every other type goes through an external
                // relationship.
                if (link.getType() == HyperlinkType.DOCUMENT) {
                    w.write(" location=\"" + esc(address) + "\"/>");
                } else {
                    rels.append(rel(++external, "hyperlink", address, true));
                    w.write(" r:id=\"rId" + external + "\"/>");
                }
            }
            w.write("</hyperlinks>");
        }
        w.write("</worksheet>");
        // null tells the caller to write no rels part for this sheet.
        return rels.length() == 0 ? null : rels.toString();
    }

    /** The c element: t, s and the cached value in v; a formula's text in f before its value. */
    private void writeCell(HSSFCell cell) throws IOException {
        // For a formula, type is replaced by its cached result type, so the branches below write
        // the cached value next to the formula text.
        CellType type = cell.getCellType();
        String formula = null, t = null, v = null;
        if (type == CellType.FORMULA) {
            try {
                formula = cell.getCellFormula();
            } catch (RuntimeException e) {
                // a formula POI cannot render (an external reference): its cached value stays.
            }
            type = cell.getCachedFormulaResultType();
        }
        if (type == CellType.NUMERIC) {
            v = num(cell.getNumericCellValue());
        } else if (type == CellType.STRING && formula != null) {
            t = "str";
            v = esc(cell.getStringCellValue());
        } else if (type == CellType.STRING) {
            t = "s";
            v = Integer.toString(share(cell.getRichStringCellValue()));
        } else if (type == CellType.BOOLEAN) {
            t = "b";
            v = cell.getBooleanCellValue() ? "1" : "0";
        } else if (type == CellType.ERROR) {
            t = "e";
            byte code = cell.getErrorCellValue();
            // A known error code is written as its text, such as #DIV/0!, and an unknown one as
            // #VALUE!.
            v = FormulaError.isValidCode(code) ? esc(FormulaError.forInt(code).getString()) : "#VALUE!";
        }
        int style = cell.getCellStyle().getIndex();
        // A blank cell with style 0 or 15 carries nothing and is skipped; a blank cell with any
        // other style is kept so its s survives.
        if (v == null && formula == null && (style == 15 || style == 0)) {
            return;
        }
        // s is left out for style 0, the first cellXfs entry.
        w.write("<c r=\"" + ref(cell.getRowIndex(), cell.getColumnIndex()) + "\"" + (style != 0 ? " s=\"" + style + "\"" : "")
                + (t != null ? " t=\"" + t + "\"" : "") + ">" + (formula != null ? "<f>" + esc(formula) + "</f>" : "")
                + (v != null ? "<v>" + v + "</v>" : "") + "</c>");
    }

    /** The shared string index of a cell's text; a text with font runs gets an item of its own. */
    private int share(HSSFRichTextString text) {
        // Counted on every call, rich or plain, so count can exceed uniqueCount.
        references++;
        String value = text.getString();
        int runs = text.numFormattingRuns();
        // Only plain texts are looked up and stored in the map.
        if (runs == 0) {
            Integer index = strings.get(value);
            if (index != null) {
                return index;
            }
            strings.put(value, unique);
            items.append("<si>").append(t(value)).append("</si>");
            return unique++;
        }
        items.append("<si>");
        // Run offsets are clamped to the text length, and any text before the first run becomes an
        // unformatted r.
        int first = Math.min(text.getIndexOfFormattingRun(0), value.length());
        if (first > 0) {
            items.append("<r>").append(t(value.substring(0, first))).append("</r>");
        }
        HSSFPalette palette = workbook.getCustomPalette();
        for (int i = 0; i < runs; i++) {
            int start = Math.min(text.getIndexOfFormattingRun(i), value.length());
            // Each run spans from its start to the next run's start, and the last run to the end.
            // For example, "Hello world" with runs at 0 and 6 gives r elements "Hello " and
            // "world"; empty runs are skipped.
            int end = i + 1 < runs ? Math.min(text.getIndexOfFormattingRun(i + 1), value.length()) : value.length();
            if (end > start) {
                items.append("<r>").append(font("rPr", "rFont", workbook.getFontAt(text.getFontOfFormattingRun(i)), palette))
                        .append(t(value.substring(start, end))).append("</r>");
            }
        }
        items.append("</si>");
        // A rich text always takes a fresh index, even if the same text and runs occurred before.
        return unique++;
    }

    void writeStrings() throws IOException {
        // Must follow every sheet, since count and uniqueCount are final only then.
        w.write(HEAD + "<sst xmlns=\"" + XlsBookReader.NS + "\" count=\"" + references + "\" uniqueCount=\"" + unique + "\">");
        w.write(items.toString());
        w.write("</sst>");
    }

    private static String t(String text) {
        // xml:space preserve keeps the text's leading and trailing spaces.
        return "<t xml:space=\"preserve\">" + esc(text) + "</t>";
    }

    /** A font element (font in styles.xml, rPr in a string run, whose name element is rFont). */
    static String font(String tag, String nameTag, HSSFFont f, HSSFPalette palette) {
        // Children follow a fixed order: b, i, strike, u, vertAlign, sz, color, then the name
        // element.
        StringBuilder b = new StringBuilder("<").append(tag).append('>');
        b.append(f.getBold() ? "<b/>" : "").append(f.getItalic() ? "<i/>" : "").append(f.getStrikeout() ? "<strike/>" : "");
        switch (f.getUnderline()) {
            case HSSFFont.U_NONE:
                break;
            case HSSFFont.U_DOUBLE:
                b.append("<u val=\"double\"/>");
                break;
            case HSSFFont.U_SINGLE_ACCOUNTING:
                b.append("<u val=\"singleAccounting\"/>");
                break;
            case HSSFFont.U_DOUBLE_ACCOUNTING:
                b.append("<u val=\"doubleAccounting\"/>");
                break;
            // Single and any other underline value give a plain u, which means single.
            default:
                b.append("<u/>");
        }
        if (f.getTypeOffset() != HSSFFont.SS_NONE) {
            // Any offset other than none and superscript is written as subscript.
            b.append("<vertAlign val=\"").append(f.getTypeOffset() == HSSFFont.SS_SUPER ? "superscript" : "subscript").append("\"/>");
        }
        // Font height is in twips, so 220 gives sz 11.
        b.append("<sz val=\"").append(num(f.getFontHeight() / 20.0)).append("\"/>").append(color("color", palette.getColor(f.getColor())));
        return b.append('<').append(nameTag).append(" val=\"").append(esc(f.getFontName())).append("\"/></").append(tag).append('>').toString();
    }

    /** An rgb color element, or nothing for the automatic color. */
    static String color(String tag, HSSFColor c) {
        // A null color or the AUTOMATIC index writes nothing, leaving the default color.
        if (c == null || c.getIndex() == HSSFColor.HSSFColorPredefined.AUTOMATIC.getIndex()) {
            return "";
        }
        short[] rgb = c.getTriplet();
        // Alpha is fixed at FF, so a triplet of 255, 0, 0 gives FFFF0000.
        return String.format("<%s rgb=\"FF%02X%02X%02X\"/>", tag, rgb[0], rgb[1], rgb[2]);
    }

    static String rel(int id, String type, String target, boolean external) {
        // For example, rel(4, "styles", "styles.xml", false) gives Id rId4 with Type NS_R/styles;
        // external targets add TargetMode External.
        return "<Relationship Id=\"rId" + id + "\" Type=\"" + XlsBookReader.NS_R + "/" + type + "\" Target=\""
                + esc(target) + (external ? "\" TargetMode=\"External\"/>" : "\"/>");
    }

    private static String ref(int row, int col) {
        // Converts a 0-based row and column to A1 form: row 0, column 0 is A1, and column 26 is
        // AA.
        return CellReference.convertNumToColString(col) + (row + 1);
    }

    /** Whole numbers without a fraction, others as Java's shortest round-trip text. */
    static String num(double value) {
        // 12.0 gives 12 and 12.75 gives 12.75; values of size 1e15 or more use Double.toString, as
        // in 1.0E15.
        return value == Math.rint(value) && Math.abs(value) < 1e15 ? Long.toString((long) value) : Double.toString(value);
    }

    /** Escapes XML's special characters and drops the control characters XML 1.0 can't hold. */
    static String esc(String text) {
        // Escapes &, <, > and the double quote used around attributes. Tab, line feed and carriage
        // return stay, while other chars below 0x20 and U+FFFE and U+FFFF are dropped. For
        // example, a<b becomes a&lt;b.
        StringBuilder b = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            if (ch == '&') {
                b.append("&amp;");
            } else if (ch == '<') {
                b.append("&lt;");
            } else if (ch == '>') {
                b.append("&gt;");
            } else if (ch == '"') {
                b.append("&quot;");
            } else if (ch >= 0x20 && ch != 0xFFFE && ch != 0xFFFF || ch == '\t' || ch == '\n' || ch == '\r') {
                b.append(ch);
            }
        }
        return b.toString();
    }
}
