/*
 * Writes small spreadsheet packages with chosen part names and opens them through ParseContext.
 * The checks cover how the workbook part is found from the package rels, how sheet paths in its
 * rels resolve, which sheets are listed and previewed, and what the style and shared-string tables
 * hold. rels turns id, type and target triples into a relationships part, and zip writes name and
 * text pairs into a temp file. A second test checks that a non-zip file and a zip without a
 * workbook both fail the open with FAILED.
 */
package com.quaviza.sheet.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.quaviza.result.ResultCode;
import com.quaviza.result.ResultException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Opening a generated package: sheets through the rels, styles, shared strings and the title. */
@RunWith(RobolectricTestRunner.class)
public class WorkbookPartsTest {
    private static final String REL = "<Relationship Id=\"%s\" Type=\"x/%s\" Target=\"%s\"/>";

    /**
     * Takes its arguments three at a time; if the count is not a multiple of three, the last group
     * throws ArrayIndexOutOfBoundsException.
     */
    private static String rels(String... idTypeTarget) {
        StringBuilder xml = new StringBuilder("<Relationships>");
        for (int i = 0; i < idTypeTarget.length; i += 3) {
            xml.append(String.format(REL, idTypeTarget[i], idTypeTarget[i + 1], idTypeTarget[i + 2]));
        }
        return xml.append("</Relationships>").toString();
    }

    private static String zip(String... nameText) throws IOException {
        File file = File.createTempFile("book", ".xlsx");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            for (int i = 0; i < nameText.length; i += 2) {
                out.putNextEntry(new ZipEntry(nameText[i]));
                out.write(nameText[i + 1].getBytes("UTF-8"));
            }
        }
        return file.getPath();
    }

    @Test
    public void readsWorkbookStylesAndStrings() throws Exception {
        // The workbook sits under book/, so it is found only through the root rels. Its sheet
        // targets are relative, absolute, and routed through x/.., and the styles and strings
        // parts are found the same way.
        String path = zip("_rels/.rels", rels("r1", "officeDocument", "book/wb.xml", "r2", "core-properties", "docProps/core.xml"),
                "docProps/core.xml", "<cp:coreProperties><dc:title>Budget</dc:title></cp:coreProperties>",
                "book/wb.xml", "<workbook><sheets><sheet name=\"Secret\" sheetId=\"1\" state=\"hidden\" r:id=\"rId1\"/>"
                        + "<sheet name=\"First\" sheetId=\"3\" r:id=\"rId2\"/><sheet name=\"Last\" sheetId=\"2\" r:id=\"rId3\"/></sheets></workbook>",
                "book/_rels/wb.xml.rels", rels("rId1", "worksheet", "sheets/a.xml", "rId2", "worksheet", "/book/sheets/b.xml",
                        "rId3", "worksheet", "x/../sheets/c.xml", "rId4", "styles", "st.xml", "rId5", "sharedStrings", "strings.xml"),
                "book/st.xml", "<styleSheet><numFmts><numFmt numFmtId=\"164\" formatCode=\"0.0%\"/></numFmts>"
                        + "<fonts><font><sz val=\"11\"/><color theme=\"1\"/></font>"
                        + "<font><b/><i/><u/><sz val=\"14\"/><color rgb=\"FFFF0000\"/></font></fonts>"
                        + "<fills><fill><patternFill patternType=\"none\"/></fill><fill><patternFill patternType=\"gray125\"/></fill>"
                        + "<fill><patternFill patternType=\"solid\"><fgColor rgb=\"FF00FF00\"/></patternFill></fill>"
                        + "<fill><patternFill patternType=\"solid\"><fgColor indexed=\"10\"/></patternFill></fill></fills>"
                        + "<cellXfs><xf/><xf fontId=\"1\" fillId=\"2\" numFmtId=\"164\" applyAlignment=\"1\">"
                        + "<alignment horizontal=\"center\" vertical=\"top\" wrapText=\"1\"/></xf>"
                        + "<xf fillId=\"3\" numFmtId=\"3\"/></cellXfs></styleSheet>",
                "book/strings.xml", "<sst><si><t>plain</t></si><si><r><rPr><b/></rPr><t>bold</t></r><r><t> tail</t></r></si></sst>");
        ParseContext context = new ParseContext(null);
        context.prepareOpen();
        // Type 5 is refused and type 1 accepted, both before the open.
        assertTrue(!context.initForType(5) && context.initForType(1));
        context.getBook().openXlsx(path);
        assertEquals(ResultCode.OK, context.getResult());
        ArrayList<String> found = new ArrayList<>();
        for (SheetProvider sheet : context.getSheets()) {
            found.add(sheet.getName() + sheet.getSheetId() + sheet.getVisibility() + " " + sheet.getSheetPath());
        }
        // Sheets keep the workbook's order, not sheetId order. Each target resolves against book/:
        // a relative path is joined, a leading slash is dropped, and x/.. is folded away.
        assertEquals("[Secret1hidden book/sheets/a.xml, First3visible book/sheets/b.xml, Last2visible book/sheets/c.xml]",
                found.toString());
        // The preview leaves out the hidden sheet, so it starts at First.
        assertEquals("First", context.getPreview().get(0).getName());
        assertEquals(2, context.getPreview().size());
        assertEquals("Budget", context.getTitle());
        // Part names match regardless of case, and a missing part gives null.
        assertNotNull(context.openStream("BOOK/ST.XML"));
        assertNull(context.openStream("book/none.xml"));

        StyleTable styles = context.getBook().getStyleTable();
        CellStyle plain = styles.getStyle(0);
        // Style 0's font uses a theme colour, which resolves to opaque black; having no fill gives
        // 0.
        assertEquals(0xFF000000, plain.font.color);
        assertEquals(0, plain.fillColor);
        CellStyle red = styles.getStyle(1);
        // Font 1 sets bold, italic and underline but no strike, and has an explicit red rgb.
        assertTrue(red.font.bold && red.font.italic && red.font.underline && !red.font.strike);
        assertEquals(0xFFFF0000, red.font.color);
        assertEquals(14f, red.font.size, 0f);
        assertEquals(0xFF00FF00, red.fillColor);
        assertEquals("center top true", red.horizontal + " " + red.vertical + " " + red.wrapText);
        // The custom format 164, "0.0%", turns 0.256 into 25.6%.
        assertEquals("25.6%", red.formatNumber("0.256"));
        // Fill 3's indexed colour 10 resolves to red. Format 3 is not declared in numFmts, so it
        // comes from the built-in set, which groups thousands.
        assertEquals(0xFFFF0000, styles.getStyle(2).fillColor);
        assertEquals("1,234", styles.getStyle(2).formatNumber("1234"));
        assertTrue(context.getFont(1).bold);

        RichTextTable strings = context.getBook().getRichTextTable();
        assertEquals("plain", strings.getItem(0).getText().value);
        // Item 1 keeps its two r runs, and an index past the end gives null.
        assertEquals(2, strings.getItem(1).getChild("r").children.size());
        assertNull(strings.getItem(2));
        context.close();
        // After close, no part can be opened.
        assertNull(context.openStream("book/st.xml"));
    }

    @Test
    public void refusesWhatIsNotAWorkbook() throws Exception {
        File text = File.createTempFile("text", ".xlsx");
        java.nio.file.Files.write(text.toPath(), "just text".getBytes());
        // A plain text file and a zip lacking any workbook part must both be refused.
        for (String path : new String[] {text.getPath(), zip("a.txt", "no workbook")}) {
            ParseContext context = new ParseContext(null);
            context.prepareOpen();
            context.initForType(1);
            try {
                context.getBook().openXlsx(path);
                fail(path);
            } catch (ResultException ex) {
                // The thrown code and the context's result both read FAILED.
                assertEquals(ResultCode.FAILED, ex.code);
            }
            assertEquals(ResultCode.FAILED, context.getResult());
            context.close();
        }
    }
}
