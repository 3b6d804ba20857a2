/*
 * Drives XLSXReader end to end on .xls files written with Apache POI, in a fresh Robolectric
 * Activity for each open. Only callbacks with action 19 are kept in results; the tests treat an
 * empty list as success and compare entries with ResultCode values. Because the shown sheet
 * appears only after work posted to the main looper runs, each check polls through await and finds
 * the sheet by searching the content view for a PageScrollHandler. One test converts the file
 * again with XlsBookReader alone and reads the generated xlsx parts back from its ParseContext.
 */
package com.quaviza.reader.xls;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.IxraNia.ReaderListener;
import com.IxraNia.XLSXReader;
import com.quaviza.result.ResultCode;
import com.quaviza.sheet.ui.widget.PageScrollHandler;
import com.quaviza.sheet.view.ParseContext;
import com.quaviza.sheet.view.SheetItem;
import com.quaviza.sheet.view.SheetProvider;

import org.apache.poi.hssf.record.crypto.Biff8EncryptionKey;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.apache.poi.ss.usermodel.FormulaError;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Vector;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class XlsBookReaderTest {
    private final List<Object> results = new Vector<>();
    private Activity activity;
    private XLSXReader reader;

    private void open(File file) throws Exception {
        open(file, null);
    }

    /**
     * Each call builds a new Activity and reader, but results is not cleared here, so tests clear
     * it between opens.
     */
    private void open(File file, String password) throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        reader = new XLSXReader(activity, file.getPath(), new ReaderListener() {
            public void callbackAction(int action, Bundle from, Object to) {
                if (action == 19) results.add(to);
            }

            public void onSingleTap(int x, int y) {
            }
        });
        Bundle pwd = new Bundle();
        pwd.putString("pwd", password);
        // The password goes in through action 309 before openDocument, so it is in place when the
        // file is read; null is sent when none is given.
        reader.handleAction(309, pwd, null);
        reader.openDocument();
    }

    private static boolean await(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        return done.getAsBoolean();
    }

    /** Lets a late report (which must not come) arrive. */
    private static void settle() throws Exception {
        // Waits 1.5 s and then runs whatever was posted, so a late report would reach results
        // before the assertions.
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private SheetProvider shown() {
        PageScrollHandler view = find(activity.findViewById(android.R.id.content));
        return view == null ? null : view.getCurrentSheet();
    }

    private static String text(SheetProvider p, int row, int col) {
        SheetItem item = p.cellLayer == null ? null : p.cellLayer.getCell(row, col);
        return item == null ? null : p.cellLayer.getText(item);
    }

    private static PageScrollHandler find(View v) {
        // Children are searched before the view itself, so a matching descendant wins over a
        // matching parent.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            PageScrollHandler found = find(((ViewGroup) v).getChildAt(i));
            if (found != null) return found;
        }
        return v instanceof PageScrollHandler ? (PageScrollHandler) v : null;
    }

    private static File book() throws Exception {
        HSSFWorkbook wb = new HSSFWorkbook();
        HSSFRow row = wb.createSheet("Data").createRow(0);
        row.createCell(0).setCellValue("Name & <x>");
        row.createCell(1).setCellValue(42.5);
        // evaluateAll below stores its cached value, 42.5 × 2 = 85, which the first test waits
        // for.
        row.createCell(2).setCellFormula("B1*2");
        row = wb.getSheet("Data").createRow(1);
        row.createCell(0).setCellValue(true);
        row.createCell(1).setCellErrorValue(FormulaError.DIV0.getCode());
        wb.createSheet("Two").createRow(0).createCell(0).setCellValue("second");
        wb.getCreationHelper().createFormulaEvaluator().evaluateAll();
        return write(wb, ".xls");
    }

    private static File write(org.apache.poi.ss.usermodel.Workbook wb, String suffix) throws Exception {
        File f = File.createTempFile("book", suffix);
        try (FileOutputStream out = new FileOutputStream(f)) {
            wb.write(out);
        }
        return f;
    }

    /** A compound file whose stream (Book or Workbook) holds one BOF record of the version. */
    private static File ole(String stream, int version) throws Exception {
        // The version argument fills one byte of the record; the other bytes stay fixed.
        byte[] bof = {9, 8, 16, 0, 0, (byte) version, 5, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 2, 3, 4};
        POIFSFileSystem fs = new POIFSFileSystem();
        fs.createDocument(new ByteArrayInputStream(bof), stream);
        File f = File.createTempFile("old", ".xls");
        try (FileOutputStream out = new FileOutputStream(f)) {
            fs.writeFilesystem(out);
        }
        return f;
    }

    @Test
    public void opensXlsAndShowsItsSheets() throws Exception {
        open(book());
        // Waiting for C1 as well as the name makes sure cell text is loaded before the other cells
        // are read.
        assertTrue(await(() -> shown() != null && shown().getName().equals("Data")
                && "85".equals(text(shown(), 0, 2))));
        assertEquals("Name & <x>", text(shown(), 0, 0));
        assertEquals("42.5", text(shown(), 0, 1));
        assertEquals("TRUE", text(shown(), 1, 0));
        assertEquals("#DIV/0!", text(shown(), 1, 1));
        assertTrue(results.isEmpty());
    }

    @Test
    public void cancelBeforeResultReportsCancelled() throws Exception {
        open(book());
        Bundle cancel = new Bundle();
        cancel.putString("action", "cancel");
        reader.handleAction(58, cancel, null);
        assertTrue(await(() -> !results.isEmpty()));
        // Checks that no second report follows the cancel, so exactly one CANCELLED remains.
        settle();
        assertEquals(List.of(ResultCode.CANCELLED), results);
    }

    @Test
    public void cancelAfterResultKeepsIt() throws Exception {
        open(book());
        assertTrue(await(() -> shown() != null));
        Bundle cancel = new Bundle();
        cancel.putString("action", "cancel");
        // The cancel comes after a sheet is shown, so nothing is reported and the view stays.
        reader.handleAction(58, cancel, null);
        settle();
        assertTrue(results.isEmpty());
        assertNotNull(shown());
    }

    @Test
    public void refusesOldAndDamagedFiles() throws Exception {
        // A Book stream with version 5 is refused as OLD_FORMAT, while a Workbook stream holding
        // only this one record fails as FAILED.
        open(ole("Book", 5));
        assertTrue(await(() -> results.contains(ResultCode.OLD_FORMAT)));
        results.clear();
        open(ole("Workbook", 6));
        assertTrue(await(() -> results.contains(ResultCode.FAILED)));
    }

    @Test
    public void reloadOpensTheNewPath() throws Exception {
        open(book());
        assertTrue(await(() -> shown() != null));
        XSSFWorkbook x = new XSSFWorkbook();
        x.createSheet("Fresh").createRow(0).createCell(0).setCellValue("new");
        // Switching to an .xlsx and back runs both formats through one XLSXReader; the single
        // child of the content view afterwards shows each reload replaces the previous view.
        reader.reload(write(x, ".xlsx").getPath());
        assertTrue(await(() -> shown() != null && shown().getName().equals("Fresh")
                && "new".equals(text(shown(), 0, 0))));
        reader.reload(book().getPath());
        assertTrue(await(() -> shown() != null && shown().getName().equals("Data")));
        assertEquals(1, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildCount());
        assertTrue(results.isEmpty());
    }

    @Test
    public void cellKindsKeepTheirBiffValues() throws Exception {
        open(book());
        assertTrue(await(() -> shown() != null));
        // A second XlsBookReader writes into its own ParseContext, so the converted parts can be
        // read without touching the shown document.
        ParseContext converted = new ParseContext(reader);
        XlsBookReader xls = new XlsBookReader(converted);
        assertTrue(xls.open(reader.getFilePath(), null));
        xls.parse();
        String sheet = part(converted, "xl/worksheets/sheet1.xml");
        // Each cell keeps style 15. The string becomes shared index 0 with t="s", the boolean 1
        // with t="b" and the error its text with t="e", and the formula keeps both its text and
        // its cached 85.
        for (String cell : new String[] {"<c r=\"A1\" s=\"15\" t=\"s\"><v>0</v></c>",
                "<c r=\"B1\" s=\"15\"><v>42.5</v></c>", "<c r=\"C1\" s=\"15\"><f>B1*2</f><v>85</v></c>",
                "<c r=\"A2\" s=\"15\" t=\"b\"><v>1</v></c>", "<c r=\"B2\" s=\"15\" t=\"e\"><v>#DIV/0!</v></c>"}) {
            assertTrue(cell, sheet.contains(cell));
        }
        // The string is XML-escaped in the shared strings part.
        assertTrue(part(converted, "xl/sharedStrings.xml").contains(">Name &amp; &lt;x&gt;</t>"));
        assertTrue(part(converted, "xl/workbook.xml").contains("<sheet name=\"Two\" sheetId=\"2\" r:id=\"rId2\"/>"));
    }

    @Test
    public void encryptedXlsOpensWithItsPassword() throws Exception {
        HSSFWorkbook wb = new HSSFWorkbook();
        wb.createSheet("Secret").createRow(0).createCell(0).setCellValue("hidden");
        // Apache POI encrypts while this password is set, and resetting it to null stops later
        // writes from being encrypted.
        Biff8EncryptionKey.setCurrentUserPassword("pw");
        File file = write(wb, ".xls");
        Biff8EncryptionKey.setCurrentUserPassword(null);
        open(file);
        // Without a password the reader reports ENCRYPTED; the same file then opens once "pw" is
        // given.
        assertTrue(await(() -> results.contains(ResultCode.ENCRYPTED)));
        results.clear();
        open(file, "pw");
        assertTrue(await(() -> shown() != null && "hidden".equals(text(shown(), 0, 0))));
        assertTrue(results.isEmpty());
    }

    private static String part(ParseContext book, String name) throws Exception {
        // Reads a whole part as UTF-8 text.
        return new String(book.openStream(name).readAllBytes(), "UTF-8");
    }
}
