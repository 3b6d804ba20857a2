/*
 * Renders sheets built to order and checks their drawings pixel by pixel. Each test builds a
 * workbook with Apache POI, unzips it, rewrites some part texts, and writes the parts back into a
 * temporary xlsx. It then opens that file and draws the view into a 400 x 300 bitmap. Because
 * gridlines and headings are off and the scale is 1, column c starts at x = 64c and row r starts
 * at y = 20r. Tests either sample single pixels or read the placed anchors from the sheet.
 */
package com.quaviza.sheet.view;

import static android.graphics.Color.*;
import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.IxraNia.ReaderHarness;

import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.*;
import java.util.*;
import java.util.zip.*;

/** Drawings at scale 1 without headers or grid, so view pixels are sheet pixels (64 x 20 cells). */
@RunWith(RobolectricTestRunner.class)
public class DrawingTest {
    private final ReaderHarness h = new ReaderHarness();

    /**
     * A book whose drawing has rId1 a 20x10 PNG (left red, right blue) and rId2 a chart titled
     * "Sales", its drawing part holding anchors; edits are (part, text, new text) with "" for a
     * whole part.
     */
    private SheetProvider open(String anchors, String... edits) throws Exception {
        XSSFWorkbook wb = new XSSFWorkbook();
        XSSFSheet s = wb.createSheet();
        s.setDisplayGridlines(false);
        s.setDisplayRowColHeadings(false);
        Bitmap png = Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888);
        png.eraseColor(RED);
        // Pixels with x from 10 to 19 and y from 0 to 9 are painted blue, so the 20 x 10 image is
        // red on its left half and blue on its right half.
        for (int i = 0; i < 100; i++) png.setPixel(10 + i % 10, i / 10, BLUE);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        png.compress(Bitmap.CompressFormat.PNG, 100, b);
        XSSFDrawing d = s.createDrawingPatriarch();
        d.createPicture(new XSSFClientAnchor(), wb.addPicture(b.toByteArray(), Workbook.PICTURE_TYPE_PNG));
        // The chart is created only so that the book holds a chart part that rId2 can point to.
        d.createChart(new XSSFClientAnchor()).setTitleText("Sales");
        b.reset();
        wb.write(b);
        Map<String, String> parts = new LinkedHashMap<>();
        // ISO-8859-1 maps each byte to exactly one char, so the parts can be edited as strings and
        // written back byte for byte.
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(b.toByteArray()))) {
            for (ZipEntry z; (z = in.getNextEntry()) != null; ) parts.put(z.getName(), new String(in.readAllBytes(), "ISO-8859-1"));
        }
        List<String> e = new ArrayList<>(List.of(edits));
        // The drawing part is added last and replaced whole, so the anchors always replace the
        // drawing that POI wrote, and any earlier edit to that part is lost. Parts created by
        // edits are added at the end of the zip.
        e.addAll(List.of("xl/drawings/drawing1.xml", "", "<wsDr>" + anchors + "</wsDr>"));
        for (int i = 0; i < e.size(); i += 3) {
            // A non-empty search text replaces every match by String.replace; it needs the part to
            // exist, or parts.get returns null and the call fails.
            parts.put(e.get(i), e.get(i + 1).isEmpty() ? e.get(i + 2) : parts.get(e.get(i)).replace(e.get(i + 1), e.get(i + 2)));
        }
        File file = File.createTempFile("drawing", ".xlsx");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            for (Map.Entry<String, String> p : parts.entrySet()) {
                out.putNextEntry(new ZipEntry(p.getKey()));
                out.write(p.getValue().getBytes("ISO-8859-1"));
            }
        }
        return h.open(file).awaitShown();
    }

    private Bitmap shot() {
        // The bitmap and the view are the same size, so each bitmap pixel is one view pixel.
        Bitmap b = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        h.view().setViewSize(400, 300);
        h.view().draw(new Canvas(b));
        return b;
    }

    /**
     * Offsets are in EMU, at 9525 EMU per pixel at 96 dpi, so 95250 is 10 px.
     */
    private static String at(String kind, int c, long co, int r, long ro) {
        return "<" + kind + "><col>" + c + "</col><colOff>" + co + "</colOff><row>" + r + "</row><rowOff>" + ro + "</rowOff></" + kind + ">";
    }

    private static String two(int c, int r, int c2, int r2, String body) {
        return "<twoCellAnchor>" + at("from", c, 0, r, 0) + at("to", c2, 0, r2, 0) + body + "</twoCellAnchor>";
    }

    /**
     * A line width of 19050 EMU is 2 px. An empty fill or line string leaves that element out.
     */
    private static String sp(String kind, String geom, String fill, String line) {
        return "<" + kind + "><spPr><prstGeom prst='" + geom + "'/>" + fill + "<ln w='19050'>" + line + "</ln></spPr></" + kind + ">";
    }

    private static String solid(String rgb) {
        return "<solidFill><srgbClr val='" + rgb + "'/></solidFill>";
    }

    private static final String PIC = "<pic><blipFill><blip r:embed='rId1'/></blipFill></pic>";

    @Test
    public void pictureIsItsMediaPartStretchedOverItsCells() throws Exception {
        // The anchor spans x 64..256 and y 20..120, so the 20 px wide image is stretched 9.6
        // times: red covers x 64..160 and blue covers 160..256, and just outside either edge stays
        // white.
        open(two(1, 1, 4, 6, PIC));
        Bitmap b = shot();
        assertEquals(RED, b.getPixel(80, 70));
        assertEquals(BLUE, b.getPixel(240, 70));
        assertEquals(WHITE, b.getPixel(60, 70));
        assertEquals(WHITE, b.getPixel(260, 70));
    }

    @Test
    public void shapesDrawTheirGeometryFillAndLine() throws Exception {
        // The group's children are mapped from the child box (chOff 100, chExt 200 x 100) onto the
        // anchor at x 0..256, y 180..280. That is a factor of 1.28 across, so child x 100..190
        // becomes 0..115.2 (green), x 210..300 becomes 140.8..256 (blue), and the gap between them
        // stays white at x 128.
        open(two(0, 0, 2, 5, sp("sp", "ellipse", solid("FF0000"), solid("000000")))
                + two(2, 0, 4, 5, sp("sp", "roundRect", "<gradFill><gsLst><gs pos='0'>" + "<srgbClr val='FF0000'/>"
                        + "</gs><gs pos='100000'><srgbClr val='0000FF'/></gs></gsLst><lin ang='0'/></gradFill>", "<noFill/>"))
                + two(4, 0, 6, 5, sp("sp", "rect", "<pattFill prst='pct50'><fgClr><srgbClr val='000000'/></fgClr></pattFill>", ""))
                + two(0, 7, 4, 7, sp("cxnSp", "line", "", solid("FF0000") + "<prstDash val='dash'/><tailEnd type='triangle'/>"))
                + "<twoCellAnchor>" + at("from", 0, 0, 9, 0) + at("to", 4, 0, 14, 0) + "<grpSp><grpSpPr><xfrm><off x='0' y='0'/>"
                + "<ext cx='9' cy='9'/><chOff x='100' y='100'/><chExt cx='200' cy='100'/></xfrm></grpSpPr>"
                + "<sp><spPr><xfrm><off x='100' y='100'/><ext cx='90' cy='100'/></xfrm>" + solid("00FF00") + "</spPr></sp>"
                + "<sp><spPr><xfrm><off x='210' y='100'/><ext cx='90' cy='100'/></xfrm>" + solid("0000FF") + "</spPr></sp></grpSp></twoCellAnchor>");
        Bitmap b = shot();
        // The ellipse spans x 0..128: its centre (64, 50) is red, its corner is outside the shape,
        // and its left edge is the black line. The round rectangle's corner (129, 1) falls outside
        // the rounding. The dashed red connector lies on y = 140, with a gap at x 10, and the
        // triangle at its end reaches y 136.
        int[][] expected = {{64, 50, RED}, {4, 4, WHITE}, {0, 50, BLACK}, {129, 1, WHITE}, {2, 140, RED}, {10, 140, WHITE},
                {250, 136, RED}, {50, 230, GREEN}, {128, 230, WHITE}, {200, 230, BLUE}};
        for (int[] p : expected) assertEquals(p[0] + "," + p[1], p[2], b.getPixel(p[0], p[1]));
        // The linear gradient at angle 0 runs from red at the left end of the round rectangle to
        // blue at its right end.
        assertTrue(red(b.getPixel(132, 50)) > 240 && blue(b.getPixel(250, 50)) > 240);
        // Neighbouring pixels inside the 50 percent pattern fill differ.
        assertNotEquals(b.getPixel(300, 50), b.getPixel(301, 50));
    }

    @Test
    public void chartIsAFrameWithItsTitle() throws Exception {
        // The frame spans x 0..320 and y 0..200. The title band is expected to hold dark text
        // pixels, the middle to be white, and the left edge to carry the frame's border.
        SheetProvider sheet = open(two(0, 0, 5, 10,
                "<graphicFrame><graphic><graphicData><chart r:id='rId2'/></graphicData></graphic></graphicFrame>"));
        assertEquals("chartSpace", ((DrawingAnchor) sheet.getDrawingAnchors().get(0)).shape.name);
        Bitmap b = shot();
        int dark = 0;
        for (int x = 100; x < 220; x++) {
            for (int y = 10; y < 35; y++) dark += red(b.getPixel(x, y)) < 160 ? 1 : 0;
        }
        assertTrue(dark > 30);
        assertEquals(WHITE, b.getPixel(160, 150));
        assertNotEquals(WHITE, b.getPixel(0, 150));
    }

    @Test
    public void legacyShapesJoinTheAnchorsButHiddenOnes() throws Exception {
        // The legacy VML drawing is linked through rId9 on the worksheet. The eight anchor numbers
        // are from col, x offset, from row, y offset, to col, x offset, to row, y offset, so the
        // oval's box is x 64 + 10 = 74 to 192 and y 20 to 100. The shape styled visibility: hidden
        // adds no anchor, so the count is 1; the oval's green fill sits at its middle and its blue
        // stroke at x 74.
        SheetProvider sheet = open("", "xl/worksheets/sheet1.xml", "</worksheet>", "<legacyDrawing r:id='rId9'/></worksheet>",
                "xl/worksheets/_rels/sheet1.xml.rels", "</Relationships>", "<Relationship Id='rId9' Target='../drawings/v.vml'/></Relationships>",
                "xl/drawings/v.vml", "", "<xml><v:oval fillcolor='#0f0' strokecolor='blue' strokeweight='3pt'><x:ClientData>"
                        + "<x:Anchor>1, 10, 1, 0, 3, 0, 5, 0</x:Anchor></x:ClientData></v:oval><v:shape style='visibility: hidden'>"
                        + "<x:ClientData><x:Anchor>0, 0, 0, 0, 6, 0, 9, 0</x:Anchor></x:ClientData></v:shape></xml>");
        DrawingAnchor a = (DrawingAnchor) sheet.getDrawingAnchors().get(0);
        assertArrayEquals(new float[] {74, 20, 192, 100}, new float[] {a.left, a.top, a.right, a.bottom}, 0);
        assertEquals(1, sheet.getDrawingAnchors().size());
        Bitmap b = shot();
        assertEquals(GREEN, b.getPixel(133, 60));
        assertEquals(BLUE, b.getPixel(74, 60));
    }

    @Test
    public void backgroundPictureIsTiledBehindTheCells() throws Exception {
        // The sheet's picture element points at the 20 x 10 media part. Tiling repeats it every 20
        // px across and 10 px down: (205, 105) reduces to (5, 5), which is red.
        open("", "xl/worksheets/sheet1.xml", "</worksheet>", "<picture r:id='rId8'/></worksheet>",
                "xl/worksheets/_rels/sheet1.xml.rels", "</Relationships>", "<Relationship Id='rId8' Target='../media/image1.png'/></Relationships>");
        Bitmap b = shot();
        assertEquals(RED, b.getPixel(5, 5));
        assertEquals(BLUE, b.getPixel(15, 5));
        assertEquals(RED, b.getPixel(205, 105));
    }

    @Test
    public void drawingOverOneMegabyteIsParsedLaterAndShown() throws Exception {
        // A one-megabyte comment pushes the drawing part over the size at which parseSheetViews
        // reports DrawingMode.HUGE. The picture still appears later in the left, red half of x
        // 0..128.
        SheetProvider sheet = open("<!--" + "x".repeat(1 << 20) + "-->" + two(0, 0, 2, 5, PIC));
        assertEquals(DrawingMode.HUGE, sheet.parseSheetViews());
        assertTrue(ReaderHarness.await(() -> shot().getPixel(20, 50) == RED));
    }

    @Test
    public void chartOverOneMegabyteIsParsedLaterWithoutRepeatingAnchors() throws Exception {
        // Here only the chart part is made huge. The test waits for the last anchor's shape to be
        // filled in and then expects still exactly two anchors.
        SheetProvider sheet = open(two(0, 0, 2, 5, PIC) + two(2, 0, 5, 10,
                "<graphicFrame><graphic><graphicData><chart r:id='rId2'/></graphicData></graphic></graphicFrame>"),
                "xl/charts/chart1.xml", "<c:chartSpace", "<!--" + "x".repeat(1 << 20) + "--><c:chartSpace");
        Vector<?> anchors = sheet.getDrawingAnchors();
        assertTrue(ReaderHarness.await(() -> ((DrawingAnchor) anchors.lastElement()).shape != null));
        assertEquals(2, anchors.size());
    }

    @Test
    public void anchorKindsPlaceByCellsOffsetsAndExtents() throws Exception {
        String rect = sp("sp", "rect", "", "");
        // Expected boxes: the two-cell anchor gives left 64 + 10 and top 40 + 5; its to-offset of
        // 100 px is held to column D's 64 px width, giving right 192 + 64 = 256, and bottom is 80.
        // The one-cell anchor at (0, 20) adds its extent of 100 x 50 px. The absolute anchor sits
        // at (100, 20) and is 10 px square.
        SheetProvider sheet = open("<twoCellAnchor>" + at("from", 1, 95250, 2, 47625) + at("to", 3, 952500, 4, 0) + rect
                + "</twoCellAnchor><oneCellAnchor>" + at("from", 0, 0, 1, 0) + "<ext cx='952500' cy='476250'/>" + rect
                + "</oneCellAnchor><absoluteAnchor><pos x='952500' y='190500'/><ext cx='95250' cy='95250'/>" + rect + "</absoluteAnchor>");
        float[] expected = {74, 45, 256, 80, 0, 20, 100, 70, 100, 20, 110, 30};
        for (int i = 0; i < 3; i++) {
            DrawingAnchor a = (DrawingAnchor) sheet.getDrawingAnchors().get(i);
            assertArrayEquals(Arrays.copyOfRange(expected, 4 * i, 4 * i + 4), new float[] {a.left, a.top, a.right, a.bottom}, 0);
        }
    }

    @Test
    public void firstChildWinsAndAnUnknownPictureIdDrawsNothing() throws Exception {
        // The first anchor holds a picture, a shape and a connector, and its shape is expected to
        // be named "sp". The second points at rId7, which has no relationship, so its area at x
        // 128..256 stays white.
        SheetProvider sheet = open(two(0, 0, 2, 5, PIC + sp("sp", "rect", "", "") + sp("cxnSp", "line", "", ""))
                + two(2, 0, 4, 5, PIC.replace("rId1", "rId7")));
        assertEquals("sp", ((DrawingAnchor) sheet.getDrawingAnchors().get(0)).shape.name);
        assertEquals(WHITE, shot().getPixel(192, 50));
    }
}
