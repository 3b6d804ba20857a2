/*
 * Renders shapes into ARGB bitmaps erased to white under Robolectric and checks chosen pixels. It
 * covers connector strokes with dashes, compound lines and arrowheads, group offsets, gradient and
 * pattern fills, blend-mode colour filters, and picture fills with crop, tiling, stretch and
 * colour effects. Helpers build the inputs: connector turns coordinate pairs into one stroked
 * GeometryPath, box places a 40x20 filled shape at an x offset, and pattern and gradient make
 * fills.
 */
package com.quaviza.shape;

import static org.junit.Assert.*;

import android.graphics.*;

import com.quaviza.arrow.TextRun;
import com.quaviza.document.DocumentContext;
import com.quaviza.render.DrawCanvas;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
public class ShapeDrawingTest {
    private final DocumentContext doc = new DocumentContext(null, 1f);

    /**
     * Pixels the shape does not paint stay white, which the WHITE assertions rely on.
     */
    private static Bitmap draw(Shape shape, int w, int h) {
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        shape.draw(new DrawCanvas(bitmap));
        return bitmap;
    }

    private static LineStyle line(float width, int color) {
        LineStyle line = new LineStyle();
        line.lineWidth = width;
        line.lineFill = new LineFill();
        line.lineFill.color = color;
        return line;
    }

    /** A stroked connector through x0, y0, x1, y1, ... */
    private static CxnShape connector(LineStyle line, float... xy) {
        GeometryPath gp = new GeometryPath();
        // Values are read two at a time: the first pair becomes a move and each later pair a line,
        // so an odd count runs past the array.
        for (int i = 0; i < xy.length; i += 2) {
            PathSegment s = new PathSegment();
            s.type = i == 0 ? PathSegment.SEG_MOVE : PathSegment.SEG_LINE;
            s.x1 = xy[i];
            s.y1 = xy[i + 1];
            gp.segments.add(s);
        }
        gp.stroked = true;
        CxnShape shape = new CxnShape();
        shape.connector = new ShapeGeometry();
        shape.connector.shapes.add(gp);
        shape.lineStyle = line;
        return shape;
    }

    private static CxnShape box(FillBase fill, float x) {
        CxnShape shape = new CxnShape();
        shape.fillStyle = fill;
        shape.transform.translateX = x;
        shape.transform.width = 40;
        shape.transform.height = 20;
        return shape;
    }

    private PatternFill pattern(int type, int fg) {
        PatternFill fill = new PatternFill(doc);
        fill.type = type;
        fill.bgColor = Color.WHITE;
        fill.fgColor = fg;
        return fill;
    }

    private static GradientFill gradient(float angle) {
        GradientFill fill = new GradientFill();
        fill.angle = angle;
        int[] colors = {Color.RED, Color.BLUE};
        // Red at order 0 and blue at order 1, so red marks where the gradient starts and blue
        // where it ends.
        for (int i = 0; i < 2; i++) {
            ZOrderItem stop = new ZOrderItem();
            stop.color = colors[i];
            stop.zOrder = i;
            fill.stops.add(stop);
        }
        return fill;
    }

    @Test
    public void connectorDrawsDashedLineWithArrowhead() {
        CxnShape shape = connector(line(2, Color.RED), 10, 50, 190, 50);
        GeometryPath gp = shape.connector.shapes.get(0);
        gp.endPoint = new Point(190, 50);
        gp.endRotation = (float) Math.PI;
        shape.lineStyle.dashType = "dash";
        shape.lineStyle.endDecoration = new TextRun("triangle");
        // Pixel 12 is in the first dash (10 to 16), 20 in the gap (16 to 24) and 27 in the second
        // dash (24 to 30); the head starts at 178, so x 184 five pixels above the line falls
        // inside it.
        Bitmap b = draw(shape, 200, 100);
        // dash 6 on, 8 off from x=10; the head reaches 12 back from the tip
        assertEquals(Color.RED, b.getPixel(12, 50));
        assertEquals(Color.WHITE, b.getPixel(20, 50));
        assertEquals(Color.RED, b.getPixel(27, 50));
        assertEquals(Color.RED, b.getPixel(184, 45));
    }

    @Test
    public void dashAndCompoundSelection() {
        LineStyle ls = line(9, Color.BLUE);
        ls.dashType = "dot";
        // "dot" gives no path effect and "lgDashDotDot" a DashPathEffect; the "tri" compound
        // composes the dash with another effect, "sysDashDot" then yields a PathDashPathEffect,
        // and "wavy" leaves no effect at all.
        assertNull(ls.createPaint().getPathEffect());
        ls.dashType = "lgDashDotDot";
        assertTrue(ls.createPaint().getPathEffect() instanceof DashPathEffect);
        ls.compoundType = "tri";
        assertTrue(ls.createPaint().getPathEffect() instanceof ComposePathEffect);
        ls.dashType = "sysDashDot";
        assertTrue(ls.createPaint().getPathEffect() instanceof PathDashPathEffect);
        ls.compoundType = "wavy";
        assertNull(ls.createPaint().getPathEffect());
        // dbl on width 9: bands 1.5 to 4.5 either side of the line, nothing at its centre
        ls.compoundType = "dbl";
        Bitmap b = draw(connector(ls, 0, 20, 100, 20), 100, 40);
        assertEquals(Color.BLUE, b.getPixel(50, 17));
        assertEquals(Color.WHITE, b.getPixel(50, 20));
        assertEquals(Color.BLUE, b.getPixel(50, 23));
        ls.lineFill.noFill = true;
        // A line fill marked noFill yields no Paint at all.
        assertNull(ls.createPaint());
    }

    @Test
    public void groupDrawsGradientAndPatternChildren() {
        GroupShape group = new GroupShape();
        group.transform.translateX = 10;
        group.transform.translateY = 5;
        group.addChild(box(gradient(0f), 0));
        CxnShape patterned = box(pattern(7, Color.BLACK), 50);
        patterned.lineStyle = line(2, Color.GREEN);
        group.addChild(patterned);
        Bitmap b = draw(group, 110, 40);
        // The group offset 10,5 moves the gradient box to x 10..50 and y 5..25, so x 11 is near
        // the red start and x 48 near the blue end.
        assertTrue(Color.red(b.getPixel(11, 15)) > 240 && Color.blue(b.getPixel(48, 15)) > 240);
        // pct50 is a checkerboard; the outline lies on the box edge
        assertEquals(Color.WHITE, b.getPixel(70, 16));
        // The patterned box starts at x 60; pixels 70,16, 71,16 and 71,17 alternate, and y 5 is
        // its top edge, where the green outline lies.
        assertEquals(Color.BLACK, b.getPixel(71, 16));
        assertEquals(Color.WHITE, b.getPixel(71, 17));
        assertEquals(Color.GREEN, b.getPixel(80, 5));
    }

    @Test
    public void gradientQuadrantsSetStartAndEnd() {
        // per angle: a pixel at the start (red) and one at the end (blue) of a 40x20 box
        float pi = (float) Math.PI;
        float[] angles = {0, pi / 2, pi, 3 * pi / 2, pi / 4};
        // Each row gives start x, y then end x, y: angle 0 runs left to right, π/2 top to bottom,
        // π right to left, 3π/2 bottom to top and π/4 corner to corner.
        int[][] ends = {{0, 10, 39, 10}, {20, 0, 20, 19}, {39, 10, 0, 10}, {20, 19, 20, 0}, {0, 0, 39, 19}};
        for (int i = 0; i < angles.length; i++) {
            Bitmap b = draw(box(gradient(angles[i]), 0), 40, 20);
            int[] e = ends[i];
            assertTrue(Color.red(b.getPixel(e[0], e[1])) > 200);
            assertTrue(Color.blue(b.getPixel(e[2], e[3])) > 200);
        }
    }

    /** The red row's factor and offset. */
    private static float[] row(ColorFilter filter) {
        ColorMatrix m = new ColorMatrix();
        ((ColorMatrixColorFilter) filter).getColorMatrix(m);
        // In the 4x5 ColorMatrix array, index 0 scales red from red and index 4 adds a constant to
        // red.
        return new float[] {m.getArray()[0], m.getArray()[4]};
    }

    @Test
    public void blendModesFilterTheFill() {
        GeometryPath gp = new GeometryPath();
        String[] names = {"none", "NORM", "lighten", "lightenLess", "darken", "darkenLess", null, "x"};
        // Null and unrecognised names both give 1, the normal mode.
        int[] modes = {0, 1, 2, 3, 4, 5, 1, 1};
        for (int i = 0; i < names.length; i++) {
            gp.blendMode = names[i];
            assertEquals(modes[i], gp.getBlendMode());
        }
        FillBase base = new FillBase();
        assertNull(base.buildColorFilter(GeometryPath.BLEND_NORM, null));
        ColorMatrixColorFilter gray = new ColorMatrixColorFilter(new ColorMatrix());
        // With a filter passed, normal mode gives factor 0.5 and offset 128; lighten gives 0.6 and
        // 102 = 0.4 × 255, lighten-less 0.8 and 51 = 0.2 × 255.
        assertArrayEquals(new float[] {0.5f, 128f}, row(base.buildColorFilter(GeometryPath.BLEND_NORM, gray)), 0f);
        assertArrayEquals(new float[] {0.6f, 102f}, row(base.buildColorFilter(GeometryPath.BLEND_LIGHTEN, null)), 0f);
        assertArrayEquals(new float[] {0.8f, 51f}, row(base.buildColorFilter(GeometryPath.BLEND_LIGHTEN_LESS, null)), 0f);
        BlipFill blip = new BlipFill(doc);
        // A BlipFill with no effects set gives no filter in normal mode.
        assertNull(blip.buildColorFilter(GeometryPath.BLEND_NORM, null));
        blip.setBrightnessContrast(0f, 50000f);
        assertArrayEquals(new float[] {1f, 127.5f}, row(blip.buildColorFilter(GeometryPath.BLEND_DARKEN, null)), 1e-4f);
        blip.grayscale = true;
        // Grayscale sets the red factor to about 0.213, the red weight of a grey conversion.
        assertEquals(0.213f, row(blip.buildColorFilter(GeometryPath.BLEND_DARKEN, null))[0], 1e-3f);

        // a darkened solid white square paints 0.6 x 255; "none" leaves it unfilled
        CxnShape shape = connector(null, 0, 0, 40, 0, 40, 20, 0, 20);
        // The corners of a 40x20 square, with no line style, so only the fill is checked.
        shape.fillStyle = pattern(0, Color.WHITE);
        shape.connector.shapes.get(0).blendMode = "darken";
        assertEquals(Color.rgb(153, 153, 153), draw(shape, 40, 20).getPixel(20, 10));
        shape.connector.shapes.get(0).blendMode = "none";
        assertEquals(Color.WHITE, draw(shape, 40, 20).getPixel(20, 10));
    }

    private static File png() throws Exception {
        // left half red, right half blue
        Bitmap src = Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888);
        src.eraseColor(Color.RED);
        for (int x = 10; x < 20; x++) for (int y = 0; y < 10; y++) src.setPixel(x, y, Color.BLUE);
        File file = File.createTempFile("pic", ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            src.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private int pictureAt(String path, Consumer<BlipFill> setup, int x) {
        PictureShape shape = new PictureShape();
        shape.transform.width = 40;
        shape.transform.height = 10;
        shape.fill = new BlipFill(doc);
        shape.fill.imagePath = path;
        setup.accept(shape.fill);
        // The 20x10 image is drawn into a 40x10 shape, so each half spans 20 pixels: x 5 falls in
        // red and x 35 in blue.
        return draw(shape, 40, 10).getPixel(x, 5);
    }

    @Test
    public void pictureDrawsPngWithEffects() throws Exception {
        String path = png().getPath();
        assertEquals(Color.RED, pictureAt(path, f -> { }, 5));
        assertEquals(Color.BLUE, pictureAt(path, f -> { }, 35));
        // Cropping half from the left leaves only the blue half, which then fills the shape.
        assertEquals(Color.BLUE, pictureAt(path, f -> f.cropRect = new RectF(0.5f, 0, 0, 0), 5));
        // tiled at the image's own size: x 25 falls in the second tile's red half
        assertEquals(Color.RED, pictureAt(path, f -> f.tile = new ShaderParams(), 25));
        // Half alpha over white keeps red at 255 and lifts green and blue to 127.
        assertEquals(Color.rgb(255, 127, 127), pictureAt(path, f -> f.alpha = 0.5f, 5));
        // The grey of pure red: 0.213 × 255 rounds to 54.
        assertEquals(Color.rgb(54, 54, 54), pictureAt(path, f -> f.grayscale = true, 5));
        assertEquals(Color.rgb(75, 75, 75), pictureAt(path, f -> {
            f.duotoneEnabled = true;
            f.duotoneDark = Color.BLACK;
            f.duotoneLight = Color.WHITE;
        }, 5));
        // Brightness 0 with contrast 50000 gives the same pixel as half alpha here.
        assertEquals(Color.rgb(255, 127, 127), pictureAt(path, f -> f.setBrightnessContrast(0, 50000), 5));
    }

    @Test
    public void stretchMarginsPlaceThePictureInsideItsRect() throws Exception {
        BlipFill fill = new BlipFill(doc);
        fill.imagePath = png().getPath();
        fill.stretch = new Margins();
        fill.stretch.marginTop = 0.5f; // of the rect 20,10 - 60,30: the picture fills 20,20 - 60,30
        // Both passes expect the same pixels because the image splits left and right, so a
        // vertical flip changes no tested colour.
        for (boolean flip : new boolean[] {false, true}) {
            fill.flipVertical = flip;
            Bitmap b = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
            b.eraseColor(Color.WHITE);
            fill.draw(new DrawCanvas(b), new RectF(20, 10, 60, 30));
            assertEquals(Color.RED, b.getPixel(25, 25));
            assertEquals(Color.BLUE, b.getPixel(55, 25));
            assertEquals(Color.WHITE, b.getPixel(25, 15));
        }
    }

    @Test
    public void calculateInSampleSizeRules() {
        // outHeight, outWidth, reqWidth, reqHeight, expected
        int[][] cases = {{1000, 1000, 100, 100, 1}, {3000, 4000, 500, 400, 4}, {690, 4000, 1000, 200, 1},
                {600, 4000, 100, 100, 4}};
        for (int[] c : cases) {
            // Only outWidth and outHeight are set, so no image is decoded and
            // calculateInSampleSize works from these sizes alone.
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.outHeight = c[0];
            o.outWidth = c[1];
            assertEquals(c[4], BlipFill.calculateInSampleSize(o, c[2], c[3]));
        }
    }
}
