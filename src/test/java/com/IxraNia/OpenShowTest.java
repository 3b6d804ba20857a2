/*
 * Opens workbooks through a ReaderHarness and checks what it shows or reports: cell text and drawn
 * pixels of a two-sheet workbook, the failure code for missing, empty and non-workbook files, and
 * drawing after a failed reload of a workbook that has a drawing.
 */
package com.IxraNia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import com.quaviza.result.ResultCode;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFClientAnchor;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

/** The reader's main job: a host opens a workbook and it is shown; failures are reported. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h300dp")
public class OpenShowTest {
    @Test
    public void openedWorkbookIsShownWithItsCells() throws Exception {
        File file = File.createTempFile("book", ".xlsx");
        try (XSSFWorkbook book = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(file)) {
            // createRow(1) is the second row, so the reader finds these cells at 0-based row 1,
            // columns 0 and 1.
            Row row = book.createSheet("First").createRow(1);
            row.createCell(0).setCellValue("Apples");
            row.createCell(1).setCellValue(3.5);
            book.createSheet("Second").createRow(0).createCell(0).setCellValue("two");
            book.write(out);
        }
        ReaderHarness host = new ReaderHarness().open(file);
        assertEquals("First", host.awaitShown().getName());
        assertEquals("Apples", host.text(1, 0));
        assertEquals("3.5", host.text(1, 1));

        // Measures and lays out the content at 400 by 300, the size the Config qualifiers give the
        // screen, then draws it.
        Bitmap bitmap = draw(host);
        // Counts pixels with red under 100 in y 60 to 139 over the full width; more than 20 means
        // dark text was drawn there, so a blank draw fails.
        int dark = 0;
        for (int x = 0; x < 400; x++) {
            for (int y = 60; y < 140; y++) {
                dark += Color.red(bitmap.getPixel(x, y)) < 100 ? 1 : 0;
            }
        }
        assertTrue("the cells' text is drawn", dark > 20);

        host.view().showSheet(1);
        host.awaitShown();
        assertEquals("Second", host.shown().getName());
        assertEquals("two", host.text(0, 0));
    }

    @Test
    public void missingEmptyAndForeignFilesAreReported() throws Exception {
        // A new temp file is empty; it is expected to give FILE_NOT_FOUND like a missing path, and
        // text that is no workbook FAILED.
        File empty = File.createTempFile("empty", ".xlsx");
        File text = File.createTempFile("text", ".xlsx");
        Files.writeString(text.toPath(), "not a workbook");
        Object[][] cases = {{new File("/nonexistent.xlsx"), ResultCode.FILE_NOT_FOUND},
                {empty, ResultCode.FILE_NOT_FOUND}, {text, ResultCode.FAILED}};
        for (Object[] c : cases) {
            ReaderHarness host = new ReaderHarness().open((File) c[0]);
            // Each case uses its own harness, so last(19) holds only that open's failure; the
            // third item of the call is its ResultCode.
            assertTrue(ReaderHarness.await(() -> host.last(19) != null));
            assertEquals(c[1], host.last(19)[2]);
        }
    }

    @Test
    public void failedReloadOfWorkbookWithDrawingStillDraws() throws Exception {
        File file = File.createTempFile("drawn", ".xlsx");
        File text = File.createTempFile("text", ".xlsx");
        Files.writeString(text.toPath(), "not a workbook");
        try (XSSFWorkbook book = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(file)) {
            book.createSheet("Drawn").createDrawingPatriarch()
                    .createSimpleShape(new XSSFClientAnchor(0, 0, 0, 0, 1, 1, 3, 4));
            book.write(out);
        }
        ReaderHarness host = new ReaderHarness().open(file);
        // Waits for the anchors too, since a sheet's drawing is parsed after the sheet is shown.
        assertTrue(ReaderHarness.await(() -> host.shown() != null
                && !host.shown().getDrawingAnchors().isEmpty()));
        host.reader.reload(text.getPath());
        assertTrue(ReaderHarness.await(() -> host.last(19) != null));
        draw(host); // threw NullPointerException from the closed sheet's drawing anchors
    }

    private static Bitmap draw(ReaderHarness host) {
        View content = host.activity.findViewById(android.R.id.content);
        content.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        content.layout(0, 0, 400, 300);
        Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        content.draw(new Canvas(bitmap));
        return bitmap;
    }
}
