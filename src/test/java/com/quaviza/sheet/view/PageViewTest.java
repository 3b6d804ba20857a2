/*
 * Exercises the page view without a reader around it: scroll limits, fling, drag end, tab taps,
 * rich-text spans, and painting a real file. Sheets are built straight into a shared ParseContext,
 * one cell each, marked READY and appended to its list, so their indexes follow the order of
 * creation. The PageScrollHandler works at scale 1 with a 31 x 20 px header, and columns are 64 px
 * wide and rows 20 px high.
 */
package com.quaviza.sheet.view;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.quaviza.dom.XmlNode;
import com.quaviza.layout2.DocumentScrollLayout;
import com.quaviza.sheet.model.strings.TextElement;
import com.quaviza.sheet.model.strings.TextRun;
import com.quaviza.sheet.ui.widget.PageScrollHandler;
import com.quaviza.sheet.ui.widget.SheetTabBar;
import com.quaviza.view.PageContentView;

import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PageViewTest {
    private final ParseContext ctx = new ParseContext(null);
    private final PageScrollHandler page = new PageScrollHandler(RuntimeEnvironment.getApplication(), ctx, 1f);

    /** A parsed sheet holding one cell, at row, col. */
    private SheetProvider sheet(String name, int row, int col) {
        // The index passed is one more than the number of sheets already held, and the sheet is
        // appended only after it is set up.
        SheetProvider p = new SheetProvider(ctx, ctx.sheets.size() + 1, name, "x");
        p.initParsers();
        p.addSheetItem(new SheetItem(row, col));
        p.setStatus(SheetStatus.READY);
        ctx.sheets.add(p);
        return p;
    }

    @Test
    public void scrollAndFlingStayWithinLastCellPlusMargin() {
        page.setViewSize(400, 300);
        // The scroll range runs 10 rows past the last cell: 110 rows of 20 px make 2200 px, less
        // the 280 px visible under the column header, giving 1920. scrollContent returns the part
        // of the request it cannot use, so asking for 5000 returns 3080 and asking for -10000
        // returns -8080.
        page.onSheetReady(sheet("A", 99, 9));
        // rows 0..109 of 20 px, less the 280 px under the column header
        assertEquals(1920, page.getContentMaxY(), 0.01);
        assertEquals(5000 - 1920, page.scrollContent(1, 0, 5000), 0.01);
        assertEquals(1920, page.getContentCurY(), 0.01);
        assertEquals(-10000 + 1920, page.scrollContent(1, 0, -10000), 0.01);
        assertEquals(0, page.getContentCurY(), 0.01);
        // Ten seconds of idle time lets the fling finish, and it must stop at the limit, 1920.
        page.fling(0, 20000); // a 5 s fling of some 35,000 px
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        page.computeScroll();
        assertEquals(1920, page.getContentCurY(), 0.01);
        // a sheet smaller than the view does not scroll
        page.showSheet(ctx.sheets.indexOf(sheet("B", 0, 0)));
        assertEquals(0, page.getContentMaxY(), 0.01);
        // With nothing to scroll, the whole request of 50 comes back unused.
        assertEquals(50, page.scrollContent(1, 0, 50), 0.01);
        // until a drawing from P30 to T40 lies past it: then its row and column count as the last
        SheetProvider b = page.getCurrentSheet();
        DrawingAnchor picture = new DrawingAnchor(ctx);
        picture.fromCol = 15;
        picture.fromRow = 29;
        picture.toCol = 19;
        picture.toRow = 39;
        picture.bind(b);
        picture.layout();
        b.getDrawingAnchors().add(picture);
        // Once the drawing is added, the limits count from its end: 10 rows after row 40 give 50 *
        // 20 - 280 = 720, and 3 columns after column 20 give the left edge of column 23, less the
        // 369 px of width beside the row header.
        page.scrollContent(1, 10000, 10000);
        assertEquals(50 * 20 - 280, page.getScrollPoint().y, 0.01);
        assertEquals(b.getColumnInfoAt(19 + 1 + 3).left - (400 - 31), page.getScrollPoint().x, 0.01);
    }

    @Test
    public void dragEndReachesTheContentOnceWhenTheDragEnds() {
        int[] ends = {0};
        PageContentView content = new PageContentView(RuntimeEnvironment.getApplication()) {
            @Override
            public void onDragEnd(float x, float y) {
                ends[0]++;
            }
        };
        DocumentScrollLayout layout = new DocumentScrollLayout(RuntimeEnvironment.getApplication());
        layout.setLayoutParams(new ViewGroup.LayoutParams(400, 300));
        layout.addView(content, new ViewGroup.LayoutParams(400, 300));
        // 0x4000_0000 is MeasureSpec.EXACTLY, so each dimension is measured at exactly 400 and
        // 300.
        layout.measure(0x4000_0000 + 400, 0x4000_0000 + 300);
        layout.layout(0, 0, 400, 300);
        long t = SystemClock.uptimeMillis();
        layout.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, 200, 0));
        // Moves of 20 px a second are too slow to start a fling, so the drag ends only with
        // ACTION_UP, and it must reach the content exactly once.
        for (int i = 1; i <= 4; i++) { // slow, so no fling follows; a redraw after each move
            layout.onTouchEvent(MotionEvent.obtain(t, t + 1000 * i, MotionEvent.ACTION_MOVE, 200, 200 - 20 * i, 0));
            layout.computeScroll();
        }
        assertEquals(0, ends[0]);
        layout.onTouchEvent(MotionEvent.obtain(t, t + 5000, MotionEvent.ACTION_UP, 200, 120, 0));
        layout.computeScroll();
        assertEquals(1, ends[0]);
    }

    @Test
    public void tapOnTabShowsThatSheetSkippingHiddenOnes() {
        SheetProvider first = sheet("First", 0, 0);
        // The hidden sheet gets no tab, so the second tab belongs to "Second".
        sheet("Hidden", 0, 0).setVisibility("hidden");
        SheetProvider second = sheet("Second", 0, 0);
        SheetTabBar bar = new SheetTabBar(RuntimeEnvironment.getApplication(), ctx);
        bar.setPreview(ctx.getPreview());
        bar.setSheetSelectInterface(page);
        tap(bar, 100); // the first tab is about 70 px wide
        assertSame(second, page.getCurrentSheet());
        tap(bar, 10);
        assertSame(first, page.getCurrentSheet());
        tap(bar, 390); // past the tabs
        assertSame(first, page.getCurrentSheet());
    }

    private static void tap(SheetTabBar bar, float x) {
        long t = SystemClock.uptimeMillis();
        // Down and up share the same time and point, which forms a tap at height 20.
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            bar.onTouchEvent(MotionEvent.obtain(t, t, action, x, 20, 0));
        }
    }

    private static XmlNode node(String name, String attribute, String value) {
        // "r" and "t" get their text-node classes. Only "t" carries its value as text; an empty
        // attribute name stands for no attribute.
        XmlNode node = name.equals("r") ? new TextRun(name) : name.equals("t") ? new TextElement(name) : new XmlNode(name);
        node.setAttribute(attribute, value);
        node.value = name.equals("t") ? value : null;
        return node;
    }

    @Test
    public void runsBecomeSpansInTheirOwnFont() {
        SheetProvider p = sheet("A", 0, 0);
        page.showSheet(0);
        XmlNode runs = new XmlNode("r");
        XmlNode plain = node("r", "", "");
        plain.addChild(node("t", "", "plain "));
        XmlNode red = node("r", "", "");
        red.addChild(node("t", "", "red"));
        XmlNode pr = node("rPr", "", "");
        pr.addChild(node("b", "", ""));
        pr.addChild(node("color", "rgb", "FFFF0000"));
        pr.addChild(node("sz", "val", "15"));
        red.addChild(pr);
        runs.addChild(plain);
        runs.addChild(red);
        // The unstyled run takes characters 0 to 6 and has no StyleSpan. The run with properties
        // gets bold (style 1), its ARGB colour, and a size of 15 pt * 4 / 3 = 20 px.
        SpannableStringBuilder text = p.listener.createSpan(runs, 0, null);
        assertEquals("plain red", text.toString());
        assertEquals(0, text.getSpans(0, 6, StyleSpan.class).length);
        assertEquals(1, text.getSpans(6, 9, StyleSpan.class)[0].getStyle());
        assertEquals(0xFFFF0000, text.getSpans(6, 9, ForegroundColorSpan.class)[0].getForegroundColor());
        assertEquals(20, text.getSpans(6, 9, AbsoluteSizeSpan.class)[0].getSize()); // 15 pt in px
        assertEquals("", p.getSharedString(0)); // no string table without a book
    }

    @Test
    public void paintsFillGridAndText() throws Exception {
        File file = File.createTempFile("page", ".xlsx");
        try (XSSFWorkbook wb = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(file)) {
            XSSFSheet sheet = wb.createSheet("S");
            sheet.createRow(0).createCell(0).setCellValue("WWWWW");
            XSSFCellStyle yellow = wb.createCellStyle();
            yellow.setFillForegroundColor(new XSSFColor(new byte[] {(byte) 255, (byte) 255, 0}, null));
            yellow.setFillPattern(FillPatternType.SOLID_FOREGROUND);
            sheet.createRow(1).createCell(1).setCellStyle(yellow);
            sheet.createRow(2).createCell(0).setCellValue("WWWWWWWWWWWWWWW");
            sheet.getRow(2).createCell(2).setCellValue(888);
            wb.write(out);
        }
        ctx.setPageView(page);
        // The loop polls for up to 100 * 50 ms while idling the looper, until the opened book has
        // a current sheet.
        assertTrue(ctx.initForType(1));
        ctx.getBook().openXlsx(file.getPath());
        for (int i = 0; i < 100 && page.getCurrentSheet() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        page.setViewSize(300, 200);
        page.layout(0, 0, 300, 200);
        Bitmap bitmap = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        page.draw(new Canvas(bitmap));
        // headers 31 x 20 px; B2 spans x 95..159, y 40..60; column C ends at x 223
        assertEquals(0xFFFFFF00, bitmap.getPixel(127, 50));
        assertEquals(0xFFD9D9D9, bitmap.getPixel(222, 120));
        assertEquals(0xFFFFFFFF, bitmap.getPixel(200, 120));
        assertTrue(dark(bitmap, 33, 94, 22, 38) > 30); // A1
        // A3's long text runs on over the empty B3 but stops at C3, which holds a value, so x
        // 160..190 stays clear and the right-aligned 888 is drawn against the end of C3.
        assertTrue(dark(bitmap, 100, 155, 62, 78) > 30); // A3 runs on over empty B3
        assertEquals(0, dark(bitmap, 160, 190, 62, 78)); // up to C3, whose number is right-aligned
        assertTrue(dark(bitmap, 195, 222, 62, 78) > 30);
    }

    private static int dark(Bitmap bitmap, int x0, int x1, int y0, int y1) {
        int dark = 0;
        for (int x = x0; x < x1; x++) {
            for (int y = y0; y < y1; y++) {
                // Only the blue channel is tested, so any colour low in blue, including the yellow
                // fill, counts as dark.
                dark += (bitmap.getPixel(x, y) & 0xFF) < 100 ? 1 : 0;
            }
        }
        return dark;
    }
}
