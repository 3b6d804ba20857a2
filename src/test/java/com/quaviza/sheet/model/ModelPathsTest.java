/*
 * Checks the conversion between A1 cell names and zero-based row and column numbers in both
 * directions, and the normalising of package part paths and the deriving of their relationship
 * paths and folders.
 */
package com.quaviza.sheet.model;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Cell addresses and part paths.
 */
public class ModelPathsTest {
    @Test
    public void cellRefsReadAndWriteA1Names() {
        // Both numbers are zero-based, so B3 is row 2, column 1.
        CellRef b3 = CellRef.parse("B3");
        assertEquals(2, b3.row);
        assertEquals(1, b3.col);
        // The dollar signs are ignored, so AA10 gives column 26 and row 9.
        CellRef absolute = CellRef.parse("$AA$10");
        assertEquals(9, absolute.row);
        assertEquals(26, absolute.col);
        assertEquals(51, CellRef.parse("AZ1").col);
        // Letters count in bijective base 26: XFD is 24 * 676 + 6 * 26 + 4 = 16384, less 1 gives
        // 16383, which is the last column.
        assertEquals(16383, CellRef.parse("XFD1048576").col);
        assertEquals("B3", new CellRef(2, 1).toString());
        assertEquals("AZ1", new CellRef(0, 51).toString());
        assertEquals("XFD1048576", new CellRef(1048575, 16383).toString());
    }

    @Test
    public void partPathsStayInsideThePackage() {
        // A leading slash is dropped and ".." removes the segment before it.
        assertEquals("xl/media/image1.png", PathUtils.normalize("/xl/worksheets/../media/image1.png"));
        assertEquals("xl/styles.xml", PathUtils.normalize("xl/./styles.xml"));
        // The relationship part goes in a "_rels" folder beside the part, with ".rels" appended; a
        // part at the root gets "_rels/" directly, and its folder is "".
        assertEquals("xl/worksheets/_rels/sheet1.xml.rels", PathUtils.toRelsPath("xl/worksheets/sheet1.xml"));
        assertEquals("_rels/workbook.xml.rels", PathUtils.toRelsPath("workbook.xml"));
        assertEquals("xl/worksheets", PathUtils.getDirectory("xl/worksheets/sheet1.xml"));
        assertEquals("", PathUtils.getDirectory("workbook.xml"));
    }
}
