/*
 * Drives a reader over a small workbook written with Apache POI and checks how it answers find,
 * tap, cell-message, sheet-select, title, paging and lifecycle requests. Each test sends numbered
 * actions through the reader, or touch events to its view, and then reads the answer bundles the
 * harness recorded. Setup waits until sheet Two is parsed before any test runs, because finding
 * and link-following both move onto it. Selections read as sheet, row and column, all zero-based.
 */
package com.quaviza.sheet.view;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.IxraNia.ReaderHarness;
import com.IxraNia.ReaderHandler;

import org.apache.poi.common.usermodel.HyperlinkType;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.*;
import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.*;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

/** Find, taps, cell messages, sheet select, title, links, pages and the lifecycle. */
@RunWith(RobolectricTestRunner.class)
public class SheetActionsTest {
    /**
     * Gives each test its own directory for the generated workbook file.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final ReaderHarness h = new ReaderHarness();
    private ParseContext ctx;
    private ReaderHandler handler;

    /** One: A1, C4 and A40 hold "total", row 3 hidden, B2 bold with a url, A5:B5 merged, A6 links to Two!B3; Two: B3; Hid (hidden). */
    @Before
    public void open() throws Exception {
        XSSFWorkbook wb = new XSSFWorkbook();
        wb.getProperties().getCoreProperties().setTitle("Sales");
        XSSFSheet s = wb.createSheet("One");
        String[] text = {"Total sales", "", "total hidden", "grand TOTAL", "merged", "go"};
        // Row i gets text[i] in column A, except index 3, which goes to column C. The matches
        // therefore run A1, C4, then A40, and A2 holds an empty string.
        for (int i = 0; i < text.length; i++) s.createRow(i).createCell(i == 3 ? 2 : 0).setCellValue(text[i]);
        // Hides the third row, so its "total hidden" is not found and takes no height when taps
        // and pages are measured.
        s.getRow(2).setZeroHeight(true);
        s.addMergedRegion(CellRangeAddress.valueOf("A5:B5"));
        // Row 40 lies well below the first screen, so reaching it has to scroll the view.
        s.createRow(39).createCell(0).setCellValue("subtotal");
        // Row index 1 already exists from the loop, so B2 sits beside the empty A2.
        XSSFCell b2 = s.getRow(1).createCell(1);
        b2.setCellValue("Bold");
        XSSFCellStyle bold = wb.createCellStyle();
        bold.setFont(wb.createFont());
        bold.getFont().setBold(true);
        b2.setCellStyle(bold);
        XSSFHyperlink url = wb.getCreationHelper().createHyperlink(HyperlinkType.URL);
        url.setAddress("https://example.com/b2");
        b2.setHyperlink(url);
        // A document link into sheet Two, placed on A6 so that tapping A6 switches sheets.
        XSSFHyperlink in = wb.getCreationHelper().createHyperlink(HyperlinkType.DOCUMENT);
        in.setAddress("'Two'!B3");
        s.getRow(5).getCell(0).setHyperlink(in);
        wb.createSheet("Two").createRow(2).createCell(1).setCellValue("two totals");
        wb.createSheet("Hid").createRow(0).createCell(0).setCellValue("total");
        // Sheet index 2 is Hid; hiding it keeps its "total" out of the count of matches.
        wb.setSheetHidden(2, true);
        File book = tmp.newFile("book.xlsx");
        try (OutputStream out = new FileOutputStream(book)) { wb.write(out); }
        ctx = h.open(book).awaitShown().context;
        handler = h.reader.getHandler();
        // Tests that move onto sheet Two must not start while it is still being parsed.
        assertTrue(ReaderHarness.await(() -> ctx.getSheets().get(1).getStatus() == SheetStatus.READY));
    }

    /** Sends an action and waits for the answer action; its bundle. */
    private Bundle send(int action, Object from, int answer) throws Exception {
        // Clearing first means the await below can only be met by the answer to this action, not
        // by an earlier one with the same code.
        h.calls.clear();
        h.reader.handleAction(action, from, new Bundle());
        assertTrue(ReaderHarness.await(() -> h.last(answer) != null));
        // Element 1 of the recorded call is the answer bundle.
        return (Bundle) h.last(answer)[1];
    }

    private String find(int action, String text) throws Exception {
        Bundle b = new Bundle();
        b.putString("find_text", text);
        // Joins the current index, the total and the view's selection, for example "2/4 [0, 3,
        // 2]".
        Bundle r = send(action, b, 101);
        return r.getInt("find_curIdx") + "/" + r.getInt("find_total") + " " + Arrays.toString(h.view().getSelection());
    }

    private Bundle tap(float x, float y) {
        h.calls.clear();
        long t = SystemClock.uptimeMillis();
        // A down and an up at the same point, 50 ms apart, make a single tap.
        h.view().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        h.view().dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Runs the work posted to the main looper, so the tap's answer is recorded before it is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        return h.last(222) == null ? null : (Bundle) h.last(222)[1];
    }

    @Test
    public void findGoesBySheetRowColumnAndWraps() throws Exception {
        // Matching ignores case and counts four cells. The hidden row 3 and the hidden sheet Hid
        // are skipped, and the first match is A1.
        assertEquals("1/4 [0, 0, 0]", find(321, "TOTAL"));
        assertEquals("2/4 [0, 3, 2]", find(322, null));
        // C4 is already on screen, so reaching it leaves the scroll at the top.
        assertEquals(0, h.view().getContentCurY(), 0);
        assertEquals("3/4 [0, 39, 0]", find(322, null));
        assertTrue("scrolled to the match", h.view().getContentCurY() > 0);
        // The fourth match is on sheet Two, so the view switches to that sheet.
        assertEquals("4/4 [1, 2, 1]", find(322, null));
        assertEquals("Two", h.shown().getName());
        // Stepping forward past the last match wraps to the first; stepping back from the first
        // wraps to the last.
        assertEquals("1/4 [0, 0, 0]", find(322, null));
        assertEquals("4/4 [1, 2, 1]", find(323, null));
        h.reader.handleAction(310, false, null);
        assertTrue(ReaderHarness.await(() -> h.view().getSelection() == null));
        // Once the selection is cleared there is no search left to continue, so the answer is 0/0
        // with no selection.
        assertEquals("0/0 null", find(322, null));
        assertEquals("0/0 null", find(321, "nowhere"));
        assertEquals("0/0 null", find(321, ""));
    }

    @Test
    public void tapHitsMergedAndShownCellsAndFollowsLinks() throws Exception {
        // header 31 x 20 px; columns 64 px, rows 20 px, the hidden row 3 takes none
        Bundle b = tap(127, 50);
        // Point (127, 50) minus the 31 x 20 header gives content (96, 30), which is column 1 and
        // row 1. That is B2: bold, with a link, and not in active edit.
        assertEquals("0 1 1 Bold https://example.com/b2 true false", b.getInt("sheet") + " " + b.getInt("row") + " "
                + b.getInt("col") + " " + b.getString("text") + " " + b.getString("hyperlink") + " " + b.getBoolean("bold") + " " + b.getBoolean("activeedit"));
        // The host also receives the raw tap coordinates.
        assertArrayEquals(new int[] {127, 50}, h.taps.get(0));
        assertEquals("https://example.com/b2", send(343, null, 313).getString("url"));
        // Content y 50 passes rows 0 and 1 (0 to 40), and the hidden row adds nothing. It lands in
        // row 3, and x 160 lands in column 2, so the cell is C4.
        assertEquals("grand TOTAL", tap(191, 70).getString("text"));
        // Content (96, 70) is B5, inside the merge A5:B5, so the answer names the merge's first
        // cell, A5.
        assertEquals("4 0 merged", (b = tap(127, 90)).getInt("row") + " " + b.getInt("col") + " " + b.getString("text"));
        assertNull(tap(10, 10)); // on the headers: the host hears the tap only
        // All four taps reached the host, including the one on the headers.
        assertEquals(4, h.taps.size());
        // Content (32, 90) is A6, whose document link moves the view to Two and selects B3 there.
        tap(63, 110);
        assertEquals("Two", h.shown().getName());
        assertArrayEquals(new int[] {1, 2, 1}, h.view().getSelection());
        h.view().select(0, 5, 0);
        Bundle link = send(343, null, 313);
        assertEquals("Two B3", link.getString("sheet") + " " + link.getString("cell"));
        // A location without a sheet name resolves on the given sheet, and a range resolves to its
        // first cell: B3 is row 2, column 1.
        assertArrayEquals(new int[] {0, 2, 1}, ctx.getLinkTarget("#B3:C4", 0));
        // A link into a hidden sheet, like an external url, gives no target.
        assertNull(ctx.getLinkTarget("#Hid!A1", 0));
        assertNull(ctx.getLinkTarget("https://x", 0));
    }

    @Test
    public void messageSheetSelectAndTitle() throws Exception {
        Bundle m = new Bundle();
        m.putInt("row", 3);
        m.putInt("col", 2);
        m.putString("message", "checked");
        h.reader.handleAction(319, m, null);
        // A message on row 3, column 2 (C4) changes the colour drawn at this point, and an empty
        // message takes the colour away again.
        assertEquals(0xFFFFF2B3, pixel(160, 81));
        m.putString("message", "");
        h.reader.handleAction(319, m, null);
        assertNotEquals(0xFFFFF2B3, pixel(160, 81));
        h.calls.clear();
        // Opening the sheet picker succeeds and reaches the host as a 223 call.
        assertTrue(handler.openSheetSelect());
        assertNotNull(h.last(223));
        Bundle to = new Bundle();
        h.reader.handleAction(10025, null, to);
        assertEquals("Sales", to.getString("title"));
    }

    private int pixel(int x, int y) {
        // A fresh bitmap on each call means no earlier drawing shows through the sampled pixel.
        Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        h.view().draw(new Canvas(bitmap));
        return bitmap.getPixel(x, y);
    }

    @Test
    public void pagesAndScrollTop() throws Exception {
        Bundle size = new Bundle();
        size.putInt("width", 200);
        size.putInt("height", 100);
        size.putInt("startpage", 1);
        Bundle to = new Bundle();
        h.reader.handleAction(332, null, to);
        assertTrue(to.getBoolean("can_page2bmp"));
        // The used width of 192 px fits inside one 200 px page, so pages only stack downward: 780
        // / 100 rounded up gives 8.
        assertEquals(8, send(331, size, 331).getInt("pagecount")); // C is 192 px wide, row 40 ends at 780 px
        // Element 2 of the answer is the rendered page, sized to the requested width.
        Bitmap page = (Bitmap) h.last(331)[2];
        assertEquals(200, page.getWidth());
        assertTrue(handler.isDocumentTop());
        h.reader.handleAction(333, size, to);
        // Before any scroll the current page is 0, so pages count from zero.
        assertEquals("8 0", to.getInt("pagecount") + " " + to.getInt("curpage"));
        h.view().scrollContent(1, 0, 250);
        h.reader.handleAction(333, size, to);
        // After scrolling 250 px down, the current page is 250 / 100 rounded down, which is 2.
        assertEquals(2, to.getInt("curpage"));
        assertFalse(handler.isDocumentTop());
        // These last two calls are checked only for not throwing.
        h.reader.handleAction(334, null, null);
        handler.refresh();
    }

    @Test
    public void stopAbortAndDestroy() throws Exception {
        // This sheet is added by hand and is never parsed, which gives abort something to cancel.
        SheetProvider late = new SheetProvider(ctx, 9, "late", "x");
        ctx.sheets.add(late);
        // Abort cancels the unfinished sheet but leaves the sheet that is already parsed READY.
        handler.abort();
        assertEquals(SheetStatus.CANCEL, late.getStatus());
        assertEquals(SheetStatus.READY, ctx.getSheets().get(0).getStatus());
        AtomicBoolean ran = new AtomicBoolean();
        ctx.enqueue(() -> ran.set(true));
        // A task queued before stop does not run within the 100 ms that follow.
        handler.stop();
        Thread.sleep(100);
        assertFalse(ran.get());
        // Kept before close, because close empties the sheet list.
        SheetProvider one = ctx.getSheets().get(0);
        h.reader.handleAction(33, null, null);
        assertNotNull(h.last(21));
        h.reader.close();
        assertNull(h.view());
        assertNull(one.cellLayer);
        assertTrue(ctx.getSheets().isEmpty());
    }
}
