/*
 * Checks the small layout system used for embedded views. PicShape draws the views an
 * EmbeddedSource adds on top of its fill and outline. ContainerView derives child measure specs
 * with Android's MeasureSpec modes, and GravityLayout places children by gravity and margins.
 * Robolectric lets Bitmap pixels and view positions be read back.
 */
package com.quaviza.layout;

import static org.junit.Assert.*;

import android.graphics.*;
import android.view.Gravity;

import com.IxraNia.ChildContainer;
import com.quaviza.document.DocumentContext;
import com.quaviza.office.embed.EmbeddedSource;
import com.quaviza.render.DrawCanvas;
import com.quaviza.shape.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EmbeddedViewTest {

    /** A red 20x10 view. */
    static final class Block extends LayoutView {
        /**
         * Every Block is 20x10; gravity -1 is used below for a child with no gravity.
         */
        Block(int gravity, int leftMargin, int topMargin) {
            GravityLayoutParams lp = new GravityLayoutParams(20, 10);
            lp.gravity = gravity;
            lp.leftMargin = leftMargin;
            lp.topMargin = topMargin;
            setLayoutParams(lp);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Clipping to its own bounds keeps the red to 20x10.
            canvas.clipRect(0, 0, getWidth(), getHeight());
            canvas.drawColor(Color.RED);
        }
    }

    @Test
    public void picShapeDrawsEmbeddedViewsThroughHost() {
        Block block = new Block(Gravity.CENTER, 0, 0);
        int[] built = new int[3];
        EmbeddedSource source = new EmbeddedSource() {
            public FillBase getFill() {
                PatternFill fill = new PatternFill(new DocumentContext(null, 1f));
                fill.type = 0;
                fill.fgColor = Color.GREEN;
                return fill;
            }

            public LineStyle getLine() {
                LineStyle line = new LineStyle();
                line.lineWidth = 2;
                line.lineFill = new LineFill();
                line.lineFill.color = Color.BLUE;
                return line;
            }

            // Counts calls and keeps the size passed, so the test can check how often and at what
            // size the views are built.
            public void addViews(ChildContainer root, int width, int height) {
                built[0]++;
                built[1] = width;
                built[2] = height;
                root.addView(block);
            }
        };
        PicShape shape = new PicShape();
        shape.transform.translateX = 10;
        shape.transform.translateY = 10;
        shape.transform.width = 100;
        shape.transform.height = 60;
        shape.initRenderer(source);
        Bitmap bitmap = Bitmap.createBitmap(120, 80, Bitmap.Config.ARGB_8888);
        DrawCanvas canvas = new DrawCanvas(bitmap);
        canvas.page = new DrawCanvas.Page(300, 200);
        // Drawn twice to show the embedded views are added only on the first draw.
        shape.draw(canvas);
        shape.draw(canvas);

        // One build, sized to the 300x200 page rather than to the 100x60 frame.
        assertArrayEquals(new int[] {1, 300, 200}, built);
        assertNotNull(block.getHost());
        // centred in the 100x60 frame at 10,10: x 50..70, y 35..45
        assertEquals(Color.RED, bitmap.getPixel(50, 35));
        assertEquals(Color.GREEN, bitmap.getPixel(49, 35));
        assertEquals(Color.GREEN, bitmap.getPixel(50, 34));
        // x 10 is the frame's left edge, where the 2 wide blue outline lies.
        assertEquals(Color.BLUE, bitmap.getPixel(10, 40));
    }

    @Test
    public void childMeasureSpecRules() {
        // These are Android's MeasureSpec EXACTLY and AT_MOST bits, and mode 0 is UNSPECIFIED;
        // dimensions -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
        int exactly = 0x4000_0000, atMost = 0x8000_0000;
        // parent mode, child dimension, expected; parent size 300 less padding 20
        int[][] cases = {{exactly, 50, exactly + 50}, {exactly, -1, exactly + 280}, {exactly, -2, atMost + 280},
                {atMost, 50, exactly + 50}, {atMost, -1, atMost + 280}, {atMost, -2, atMost + 280},
                {0, 50, exactly + 50}, {0, -1, 0}, {0, -2, 0}};
        for (int[] c : cases) {
            assertEquals(c[2], ContainerView.getChildMeasureSpec(c[0] + 300, 20, c[1]));
        }
        // Padding 20 exceeds the size 10, so the space left is clamped to 0 rather than going
        // negative.
        assertEquals(exactly, ContainerView.getChildMeasureSpec(exactly + 10, 20, -1));
    }

    @Test
    public void gravityPlacesChildrenAndSizesToLargest() {
        GravityLayout layout = new GravityLayout();
        Block plain = new Block(-1, 5, 3);
        Block centred = new Block(Gravity.CENTER, 4, 2);
        Block corner = new Block(Gravity.RIGHT | Gravity.BOTTOM, 7, 7);
        layout.addView(plain);
        layout.addView(centred);
        layout.addView(corner);
        layout.measure(0x4000_0000 + 100, 0x4000_0000 + 60);
        layout.layout(0, 0, 100, 60);
        // Centred: (100 - 20) / 2 + 4 = 44 and (60 - 10) / 2 + 2 = 27; right and bottom: 100 - 20
        // = 80 and 60 - 10 = 50.
        int[][] expected = {{5, 3}, {44, 27}, {80, 50}};
        LayoutView[] children = {plain, centred, corner};
        for (int i = 0; i < 3; i++) {
            assertEquals(expected[i][0], children[i].left);
            assertEquals(expected[i][1], children[i].top);
        }
        // wrap: the largest child extent plus its left or top margin
        layout.measure(0x8000_0000 + 200, 0x8000_0000 + 200);
        // The corner child gives 20 + 7 = 27 and 10 + 7 = 17, more than the other children's 20 +
        // 5 and 10 + 3.
        assertEquals(27, layout.getMeasuredWidth());
        assertEquals(17, layout.getMeasuredHeight());
        // a child added without params wraps its content at the top left
        LayoutView bare = new LayoutView();
        layout.addView(bare);
        layout.measure(0x4000_0000 + 100, 0x4000_0000 + 60);
        layout.layout(0, 0, 100, 60);
        assertEquals(0, bare.left);
    }
}
