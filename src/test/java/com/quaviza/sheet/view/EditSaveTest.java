/*
 * Opens a two-sheet book and drives the reader with numbered actions carried in Bundles. Each
 * action is followed by a wait for a marker task queued on the sheet context, and then the main
 * looper is idled. The tests check cell text, stored cell types, pending changes, undo, saving,
 * reopening and row filtering. Saved files are compared part by part with the source so that
 * untouched parts can be checked for identical bytes. The static read-only flag is cleared after
 * every test.
 */
package com.quaviza.sheet.view;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.IxraNia.ReaderHarness;
import com.IxraNia.XLSXReader;
import com.quaviza.sheet.view.action.FilterAction;
import com.quaviza.sheet.view.task.CellInfo;
import com.quaviza.sheet.view.task.ParseEvent;

import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.*;
import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.*;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipFile;

@RunWith(RobolectricTestRunner.class)
public class EditSaveTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final ReaderHarness h = new ReaderHarness();
    private SheetProvider one;
    private File book;

    /** One: A1:B6 Fruit/N, apple 10 (bold), Pear 20, "APPLE " 30, pineapple 40, (blank) 50, autoFilter; Two: A1 other. */
    @Before
    public void open() throws Exception {
        // B1 to B6 hold 0, 10, 20, 30, 40 and 50; A6 is left blank, and B2 carries a bold font.
        XSSFWorkbook wb = new XSSFWorkbook();
        XSSFSheet s = wb.createSheet("One");
        String[] fruit = {"Fruit", "apple", "Pear", "APPLE ", "pineapple", null};
        for (int i = 0; i < 6; i++) {
            XSSFRow r = s.createRow(i);
            if (fruit[i] != null) r.createCell(0).setCellValue(fruit[i]);
            r.createCell(1).setCellValue(i * 10);
        }
        XSSFCellStyle bold = wb.createCellStyle();
        bold.setFont(wb.createFont());
        bold.getFont().setBold(true);
        s.getRow(1).getCell(1).setCellStyle(bold);
        s.setAutoFilter(CellRangeAddress.valueOf("A1:B6"));
        wb.createSheet("Two").createRow(0).createCell(0).setCellValue("other");
        book = tmp.newFile("book.xlsx");
        try (OutputStream out = new FileOutputStream(book)) { wb.write(out); }
        one = h.open(book).awaitShown();
    }

    @After
    public void writable() { XLSXReader.readOnly = false; }

    private void send(int action, Object... kv) throws Exception {
        Bundle b = new Bundle();
        for (int i = 0; i < kv.length; i += 2) {
            // Values are stored by type: an Integer becomes an int, a String[] becomes a string
            // array, and anything else is cast to String.
            if (kv[i + 1] instanceof Integer) b.putInt((String) kv[i], (Integer) kv[i + 1]);
            else if (kv[i + 1] instanceof String[]) b.putStringArray((String) kv[i], (String[]) kv[i + 1]);
            else b.putString((String) kv[i], (String) kv[i + 1]);
        }
        h.reader.handleAction(action, b, new Bundle());
        AtomicBoolean done = new AtomicBoolean();
        // The marker is queued after the action, and once it has run the test idles the main
        // looper so that work posted to the UI thread runs too.
        one.context.enqueue(() -> done.set(true));
        assertTrue(ReaderHarness.await(done::get));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void edit(int row, int col, String text) throws Exception { send(318, "sheet", 0, "row", row, "col", col, "text", text); }

    @Test
    public void editNumberOrTextAndReadOnly() throws Exception {
        // The surrounding spaces are trimmed and the exponent is read, so 7.5e1 becomes the number
        // 75, stored with no type attribute. Text that is not a number, such as "12abc", is stored
        // as an inline string.
        edit(1, 1, " 7.5e1 ");
        assertEquals("75", h.text(1, 1));
        assertNull(one.cellLayer.getCell(1, 1).type);
        assertTrue(one.hasPendingChanges());
        edit(2, 1, "12abc");
        assertEquals("inlineStr", one.cellLayer.getCell(2, 1).type);
        edit(3, 1, "");
        assertEquals("", h.text(3, 1));
        // With readOnly set, the edit is ignored and the cell keeps 75.
        XLSXReader.readOnly = true;
        edit(1, 1, "9");
        assertEquals("75", h.text(1, 1));
    }

    @Test
    public void inPlaceEditorSendsItsTextOnDone() throws Exception {
        CellInfo cell = new CellInfo(2, 0);
        cell.sheetIndex = 0;
        cell.text = "Pear";
        // Passing true with the cell info opens an EditText as the last child of the view's
        // grandparent, filled with the cell's text. The Done action commits the new text and
        // removes the editor.
        h.reader.getHandler().showCellInfo(cell, true);
        ViewGroup frame = (ViewGroup) h.view().getParent().getParent();
        assertTrue(ReaderHarness.await(() -> frame.getChildAt(frame.getChildCount() - 1) instanceof EditText));
        EditText editor = (EditText) frame.getChildAt(frame.getChildCount() - 1);
        assertEquals("Pear", editor.getText().toString());
        editor.setText("plum");
        editor.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertTrue(ReaderHarness.await(() -> "plum".equals(h.text(2, 0))));
        assertNull(editor.getParent());
    }

    @Test
    public void revertLastThenAllInOrder() throws Exception {
        SheetProvider two = one.context.getSheets().get(1);
        // Four edits on two sheets, with B2 edited twice. The first 10008 removes C2, which did
        // not exist before. The second restores B2's earlier value "1" and leaves sheet Two's "x"
        // in place. Action 341 then restores every original value and clears all pending changes.
        edit(1, 1, "1");
        send(318, "sheet", 1, "row", 0, "col", 0, "text", "x");
        edit(1, 1, "2");
        edit(1, 2, "new");
        send(10008);
        assertNull(one.cellLayer.getCell(1, 2));
        send(10008);
        assertEquals("1", h.text(1, 1));
        assertEquals("x", two.cellLayer.getText(two.cellLayer.getCell(0, 0)));
        send(341);
        assertEquals("10", h.text(1, 1));
        assertEquals("other", two.cellLayer.getText(two.cellLayer.getCell(0, 0)));
        assertFalse(one.hasPendingChanges());
    }

    @Test
    public void saveBothWaysAndReopen() throws Exception {
        edit(1, 1, "42");
        edit(2, 2, " done");
        File out = new File(tmp.getRoot(), "out.xlsx");
        // The same save is run in each sheet state, and both must give the same file.
        for (int state : new int[] {SheetConstants.STATE_DEFAULT, SheetConstants.STATE_STREAMING}) {
            one.sheetState = state;
            send(317, "path", out.getPath());
            assertEquals(out.getPath(), ((Bundle) h.last(317)[1]).getString("path"));
            assertFalse(one.hasPendingChanges());
            try (XSSFWorkbook wb = new XSSFWorkbook(out)) {
                XSSFSheet s = wb.getSheetAt(0);
                assertEquals(42, s.getRow(1).getCell(1).getNumericCellValue(), 0);
                assertTrue(s.getRow(1).getCell(1).getCellStyle().getFont().getBold());
                assertEquals(" done", s.getRow(2).getCell(2).getStringCellValue());
                assertEquals("APPLE ", s.getRow(3).getCell(0).getStringCellValue());
                assertEquals("other", wb.getSheet("Two").getRow(0).getCell(0).getStringCellValue());
            }
            // new text is inline; the shared strings and the other sheet are copied as they were
            String xml = new String(part(out, "xl/worksheets/sheet1.xml"));
            // The sheet part must hold the new text inline, with xml:space preserve keeping its
            // leading space, while A2 still refers to the shared strings. The shared strings, the
            // styles and the second sheet must be byte-identical to the source.
            assertTrue(xml.contains("<c r=\"C3\" t=\"inlineStr\"><is><t xml:space=\"preserve\"> done</t></is></c>"));
            assertTrue(xml.contains("r=\"A2\" t=\"s\""));
            for (String name : new String[] {"xl/sharedStrings.xml", "xl/styles.xml", "xl/worksheets/sheet2.xml"}) {
                assertArrayEquals(part(book, name), part(out, name));
            }
        }
        // Action 317 without a path reports FAILED under reply 19.
        send(317);
        assertEquals("FAILED", ((Bundle) h.last(19)[1]).getString("result"));
        // A fresh reader must read back both the edit and the unchanged text.
        ReaderHarness again = new ReaderHarness().open(out);
        again.awaitShown();
        assertEquals("42", again.text(1, 1));
        assertEquals("Pear", again.text(2, 0));
    }

    private static byte[] part(File file, String name) throws IOException {
        // getEntry returns null for a missing entry, and the following call then fails, so each
        // name given must exist.
        try (ZipFile zip = new ZipFile(file)) {
            return zip.getInputStream(zip.getEntry(name)).readAllBytes();
        }
    }

    @Test
    public void filterKeepsMatchingRowsIgnoringCase() throws Exception {
        // Matching ignores case and trailing spaces, so "APPLE " is kept along with "apple", and
        // it is also folded into "apple" in the list of values. The header is never hidden, and
        // the blank A6 is hidden.
        send(318, "sheet", 0, "filter_values", "Apple");
        assertEquals(Arrays.asList("apple", "Pear", "pineapple", ""), one.getFilterRules().getValues());
        assertHidden(false, false, true, false, true, true);
        // A filter on column B replaces the earlier one: Pear in row 2 is shown again, and only
        // the rows with 20 and 50 stay visible.
        send(318, "filter_col", 1, "filter_values", new String[] {"20", "50"});
        assertHidden(false, true, false, true, true, false);
        // a pending filter is a change until CLEANUP_SHEET applies it; the anchor is the header cell
        FilterAction action = new FilterAction(one.getFilterState(), Arrays.asList("40"));
        action.pending = true;
        one.getFilterState().setPendingAction(action);
        assertTrue(one.hasPendingChanges());
        assertEquals("B1", one.consumeEdit(false).toString());
        one.getFilterState().setPendingAction(action);
        one.onParse(ParseEvent.CLEANUP_SHEET, null);
        assertFalse(one.hasPendingChanges());
        assertHidden(false, true, true, true, false, true);
    }

    private void assertHidden(boolean... hidden) {
        // Row i is checked against argument i, starting from row 0, the header.
        for (int row = 0; row < hidden.length; row++) {
            assertEquals("row " + row, hidden[row], one.getRowInfo(row).hidden);
        }
    }
}
