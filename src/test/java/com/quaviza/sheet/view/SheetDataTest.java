/*
 * Builds minimal spreadsheet packages by hand as zip files, opens them through ParseContext and
 * the book's xlsx opener, and checks what the parsed sheet exposes. parse starts the open and then
 * polls the first sheet until it leaves INIT, so every check runs after the parse worker has
 * finished or failed; open also requires that it finished READY. The tests cover cell values and
 * formulas, row and column geometry in pixels, merges, links and view settings, and releasing
 * parsed rows and reading them again. They also check that a failed parse, or one that opens an
 * extra part, leaves no part stream open.
 */
package com.quaviza.sheet.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Point;
import android.os.Bundle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A sheet part read through the real open path: cells, rows, columns, merges, links, views, release. */
@RunWith(RobolectricTestRunner.class)
public class SheetDataTest {
    /** Opens a package of one sheet (its body given) and waits for the parse worker to finish it. */
    private static SheetProvider open(String body) throws Exception {
        SheetProvider sheet = parse(new ParseContext(null), file(body));
        assertEquals(SheetStatus.READY, sheet.getStatus());
        return sheet;
    }

    /** A package of one sheet, its body given, and a drawing part (rId2). */
    private static File file(String body) throws Exception {
        File file = File.createTempFile("sheet", ".xlsx");
        // Entries alternate name and content. They give one sheet S; a shared-string table whose
        // item 0 is "Hello" and item 1 is the runs "a" and "b"; sheet rels with the external link
        // rId1 and the drawing rId2; and the body wrapped in the main and relationship namespaces.
        String[] parts = {"xl/workbook.xml", "<workbook><sheets><sheet name=\"S\" sheetId=\"1\"/></sheets></workbook>",
                "xl/sharedStrings.xml", "<sst><si><t>Hello</t></si><si><r><t>a</t></r><r><t>b</t></r></si></sst>",
                "xl/worksheets/_rels/sheet1.xml.rels", "<Relationships><Relationship Id=\"rId1\" Type=\"x/hyperlink\""
                        + " Target=\"https://example.com/\" TargetMode=\"External\"/><Relationship Id=\"rId2\""
                        + " Target=\"../drawings/drawing1.xml\"/></Relationships>", "xl/drawings/drawing1.xml", "<wsDr/>",
                "xl/worksheets/sheet1.xml", "<worksheet xmlns=\"http://schemas.openxmlformats.org/spreadsheetml/2006/main\""
                        + " xmlns:r=\"http://schemas.openxmlformats.org/officeDocument/2006/relationships\">" + body + "</worksheet>"};
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            for (int i = 0; i < parts.length; i += 2) {
                out.putNextEntry(new ZipEntry(parts[i]));
                out.write(parts[i + 1].getBytes("UTF-8"));
            }
        }
        return file;
    }

    private static SheetProvider parse(ParseContext context, File file) throws Exception {
        context.initForType(1);
        context.getBook().openXlsx(file.getPath());
        SheetProvider sheet = context.getSheets().get(0);
        // Polls at most 500 times at 10 ms each, about five seconds, and returns whatever status
        // it then finds, so a sheet still in INIT fails the callers' asserts.
        for (int i = 0; i < 500 && sheet.getStatus() == SheetStatus.INIT; i++) {
            Thread.sleep(10);
        }
        return sheet;
    }

    @Test
    public void damagedSheetPartFailsAndEveryPartStreamIsClosed() throws Exception {
        File file = file("<sheetData/>");
        byte[] bytes = Files.readAllBytes(file.toPath());
        String name = "xl/worksheets/sheet1.xml";
        // its data follows the name in the entry's local header: an invalid deflate block there
        bytes[new String(bytes, "ISO-8859-1").indexOf(name) + name.length()] = (byte) 0xFF;
        Files.write(file.toPath(), bytes);
        assertEquals(SheetStatus.FAILED, parse(new ParseContext(null), file).getStatus());

        // Vector's methods are synchronized; streams are opened and closed on the parse worker
        // while the test reads this list.
        List<InputStream> open = new Vector<>();
        ParseContext counting = new ParseContext(null) {
            @Override
            public InputStream openStream(String part) {
                InputStream in = super.openStream(part);
                // A missing part stays null and is never counted.
                if (in == null) {
                    return null;
                }
                InputStream tracked = new FilterInputStream(in) {
                    @Override
                    public void close() throws IOException {
                        // Removing on close means anything left in the list was never closed.
                        open.remove(this);
                        super.close();
                    }
                };
                open.add(tracked);
                return tracked;
            }
        };
        // The drawing reference makes the parse open a second part besides the sheet, and that
        // stream must be closed as well.
        assertEquals(SheetStatus.READY, parse(counting, file("<sheetData/><drawing r:id=\"rId2\"/>")).getStatus());
        assertEquals(0, open.size());
    }

    private static String text(SheetProvider sheet, int row, int col) {
        return sheet.cellLayer.getText(sheet.cellLayer.getCell(row, col));
    }

    @Test
    public void readsCellTypesAndFormulas() throws Exception {
        SheetProvider sheet = open("<dimension ref=\"A1:H3\"/><sheetData><row r=\"1\">"
                + "<c r=\"A1\" t=\"s\"><v>0</v></c><c r=\"B1\" t=\"s\"><v>1</v></c><c r=\"C1\"><v>1.5</v></c>"
                + "<c r=\"D1\" t=\"b\"><v>1</v></c><c r=\"E1\" t=\"e\"><v>#DIV/0!</v></c>"
                + "<c r=\"F1\" t=\"str\"><f>A1&amp;\"!\"</f><v>Hello!</v></c>"
                + "<c r=\"G1\" t=\"inlineStr\"><is><t>in</t></is></c><c t=\"inlineStr\"><is><r><t>x</t></r><r><t>y</t></r></is></c></row>"
                + "<row><c t=\"b\"><v>0</v></c><c r=\"C2\" s=\"0\"/></row><row r=\"5\"><c r=\"B5\"><f>1+1</f><v>2</v></c></row>"
                + "</sheetData>");
        // The shared string 0 and the joined runs of item 1 come first, then a number, boolean 1,
        // an error, the formula's cached value, an inline string and inline runs joined. The last
        // cell has no r, so it takes the column after G1, which is H.
        String[] shown = {"Hello", "ab", "1.5", "TRUE", "#DIV/0!", "Hello!", "in", "xy"};
        for (int col = 0; col < shown.length; col++) {
            assertEquals(shown[col], text(sheet, 0, col));
        }
        SheetItem formula = sheet.cellLayer.getCell(0, 5);
        assertEquals("str", formula.type);
        // The formula keeps its source text with &amp; unescaped to &.
        assertEquals("A1&\"!\"", formula.formula);
        // A row without r follows row 1 and becomes row index 1, and its first cell without r
        // lands in column A. C2 has only a style, so it exists with empty text, while B2 is never
        // created.
        assertEquals("FALSE", text(sheet, 1, 0));
        assertEquals("", text(sheet, 1, 2));
        assertNull(sheet.cellLayer.getCell(1, 1));
        assertEquals("1+1", sheet.cellLayer.getCell(4, 1).formula);
        // The last row and column follow the cells actually read, row 5 and column H, not the
        // dimension's H3.
        assertEquals(4, sheet.cellLayer.getLastRow());
        assertEquals(7, sheet.cellLayer.getLastCol());
    }

    @Test
    public void placesRowsAndColumns() throws Exception {
        SheetProvider sheet = open("<sheetFormatPr defaultRowHeight=\"18\"/><cols><col min=\"2\" max=\"2\" width=\"20\"/>"
                + "<col min=\"3\" max=\"4\" width=\"9\" hidden=\"1\"/></cols><sheetData><row r=\"2\" ht=\"30\" customHeight=\"1\"/>"
                + "<row r=\"3\" hidden=\"1\"><c r=\"A3\"><v>3</v></c></row></sheetData>");
        CellLayer cells = sheet.cellLayer;
        // The default of 18 pt gives 24 px (18 x 4 / 3), and the custom 30 pt row gives 40 px.
        assertEquals(24f, sheet.getRowInfo(0).height, 0.01f);
        assertEquals(40f, sheet.getRowInfo(1).height, 0.01f);
        // The hidden row takes no height, so row indices 2 and 3 both start at 24 + 40 = 64 px,
        // and y 70 falls in row index 3.
        assertEquals(64f, sheet.getRowInfo(2).top, 0.01f);
        assertTrue(sheet.getRowInfo(2).hidden);
        assertEquals(64f, sheet.getRowInfo(3).top, 0.01f);
        assertEquals(3, sheet.getRowIndexAt(70f));
        // Row index 1048575 starts near 24 px times its index, less 8: +16 for the taller row
        // index 1 and -24 for the hidden row. The row after it does not exist.
        assertEquals(24f * 1048575 - 8f, sheet.getRowInfo(1048575).top, 4f);
        assertNull(sheet.getRowInfo(1048576));
        ArrayList<RowInfo> shown = sheet.getVisibleItems(0f, 100f, false);
        // The span 0 to 100 px covers rows 0 (0-24), 1 (24-64), 3 (64-88) and 4 (88-112), and
        // skips the hidden row 2.
        assertEquals("[0, 1, 3, 4]", indices(shown));
        // With showHidden set, the hidden row gets its 24 px back: row index 3 then starts at 88,
        // and y 70 falls in row 2. The flag is reset so the later checks see the normal layout.
        cells.showHidden = true;
        assertEquals(88f, sheet.getRowInfo(3).top, 0.01f);
        assertEquals(2, sheet.getRowIndexAt(70f));
        cells.showHidden = false;

        // Column A keeps the default 64 px and B's width of 20 becomes 140 px. The hidden C and D
        // take 0, so E starts at 64 + 140 = 204.
        assertEquals(64f, sheet.getColumnInfoAt(1).left, 0.01f);
        assertEquals(140f, sheet.getColumnInfoAt(1).width, 0.01f);
        assertEquals(0f, sheet.getColumnInfoAt(3).width, 0.01f);
        assertEquals(204f, sheet.getColumnInfoAt(4).left, 0.01f);
        assertEquals(4, sheet.getColumnAt(210f).index);
        // The hidden columns C and D are left out of the range.
        assertEquals("[0, 1, 4]", indices(sheet.getColumnsInRange(10f, 200f)));
        Bundle info = sheet.getColumnInfo(1, 2);
        // The arrays start at column 1, so entry 1 is the hidden column C: left 204, width 0.
        assertEquals(204f, info.getFloatArray("left")[1], 0.01f);
        assertEquals(0f, info.getFloatArray("width")[1], 0.01f);
    }

    @Test
    public void readsMergesLinksAndViews() throws Exception {
        SheetProvider sheet = open("<sheetViews><sheetView zoomScale=\"150\" showGridLines=\"0\" topLeftCell=\"A1\">"
                + "<pane xSplit=\"2\" ySplit=\"1\" topLeftCell=\"C2\" activePane=\"bottomRight\" state=\"frozen\"/>"
                + "<selection pane=\"topRight\" activeCell=\"C1\"/><selection pane=\"bottomRight\" activeCell=\"C3\"/>"
                + "</sheetView></sheetViews><sheetData><row r=\"1\"><c r=\"A1\"><v>7</v></c></row></sheetData>"
                + "<mergeCells count=\"1\"><mergeCell ref=\"A1:B2\"/></mergeCells>"
                + "<hyperlinks><hyperlink ref=\"A1\" r:id=\"rId1\"/><hyperlink ref=\"D4:E5\" location=\"Sheet2!A1\"/></hyperlinks>"
                + "<conditionalFormatting sqref=\"A1\"><cfRule type=\"cellIs\" priority=\"1\"><formula>5</formula></cfRule>"
                + "</conditionalFormatting>");
        // With 64 px columns and 20 px rows, (100, 30) is B2. It lies inside the merge A1:B2, so
        // the hit is the merge's first cell, A1, holding 7.
        ArrayList<SheetItem> hit = sheet.getItemsAt(100f, 30f);
        assertEquals("7", hit.get(0).value);
        assertEquals(0, hit.get(0).col);
        assertEquals(1, sheet.getMergeAt(1, 1).lastCol);
        assertTrue(sheet.isCellMerged(1));
        assertFalse(sheet.isCellMerged(2));
        // (200, 30) falls in D2, which has no cell, so the item carries no value.
        assertNull(((SheetItem) sheet.getItemsAt(200f, 30f).get(0)).value);
        assertEquals("https://example.com/", sheet.getHyperlinkUrl(0, 0));
        // A location link gets a leading # and covers every cell of D4:E5; row index 5 lies
        // outside it.
        assertEquals("#Sheet2!A1", sheet.getHyperlinkUrl(4, 4));
        assertNull(sheet.getHyperlinkUrl(5, 4));
        assertEquals(1.5f, sheet.getScale(), 0.001f);
        assertFalse(sheet.isGridShown());
        assertTrue(sheet.isRowHeaderShown());
        assertEquals(1, sheet.getFreezeRow());
        assertEquals(2, sheet.cellLayer.freezeCol);
        // The active cell comes from the bottomRight pane's selection, C3, at 2 x 64 and 2 x 20.
        // The top-left point follows the sheetView's A1, not the pane's C2.
        assertEquals(new Point(128, 40), sheet.getActiveCellPoint());
        assertEquals(new Point(0, 0), sheet.getTopLeftPoint());
        assertTrue(sheet.conditionalParsed);
    }

    @Test
    public void releasesBlocksAndReadsThemAgain() throws Exception {
        StringBuilder rows = new StringBuilder("<sheetViews><sheetView><pane ySplit=\"1\" state=\"frozen\"/></sheetView></sheetViews><sheetData>");
        for (int r = 1; r <= 200; r++) {
            rows.append("<row r=\"").append(r).append("\"><c r=\"A").append(r).append("\"><v>").append(r).append("</v></c></row>");
        }
        SheetProvider sheet = open(rows.append("</sheetData>").toString());
        CellLayer cells = sheet.cellLayer;
        // With the flag set, only the frozen row comes back, even across 1000 px.
        assertEquals("[0]", indices(sheet.getVisibleItems(0f, 1000f, true)));
        // At 20 px per row, 3000 px is row 150, and 40 px more takes in row 151.
        ArrayList<RowInfo> far = sheet.getVisibleItems(20f * 150, 40f, false);
        assertEquals("[150, 151]", indices(far));
        // Parses rows 0 and 1 again, so the release below has rows inside its window to keep.
        sheet.getVisibleItems(0f, 40f, false);
        RowInfo row = far.get(0);
        // Rows outside 0 to 40 px lose their cells while row 0 keeps them, and asking for row 150
        // again parses its cells back.
        cells.releaseBlocks(0f, 40f);
        assertNull(row.cells);
        assertNotNull(sheet.getRowInfo(0).cells);
        assertEquals("151", sheet.getRowInfo(150).cells.get(0).value);
        // A window before every row releases them all, yet reading A1 parses it again.
        cells.releaseBlocks(-1f, -1f);
        assertNull(row.cells);
        assertEquals("1", text(sheet, 0, 0));
        sheet.close();
        assertNull(sheet.getRowInfo(0));
    }

    private static String indices(ArrayList<?> items) {
        ArrayList<Integer> list = new ArrayList<>();
        for (Object item : items) {
            // Any item that is neither a RowInfo nor a ColumnInfo throws ClassCastException.
            list.add(item instanceof RowInfo ? ((RowInfo) item).index : ((ColumnInfo) item).index);
        }
        return list.toString();
    }
}
