package com.quaviza.util;

import static org.junit.Assert.*;

import com.IxraNia.ConversionController;
import com.ximpleware.TranscodeException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xml.sax.helpers.AttributesImpl;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class UtilCallsTest {

    @Test
    public void unitsCurvesAndTextSize() {
        assertEquals(1f, UnitConverter.emuToPixelsOrDefault("9525", 7f), 0f);
        assertEquals(2f, UnitConverter.emuToPixels(19050), 0f);
        assertEquals(2f, UnitConverter.parseLength("150"), 1e-5f);

        assertEquals(49f, new CubicCurve(1, 2, 3, 4).evaluate(2), 0f);
        assertEquals("[[1, 2, 3, 4], [7, 8], [10]]",
                CubicCurve.groupConsecutive(new ArrayList<>(Arrays.asList(1, 2, 3, 4, 7, 8, 10))).toString());

        java.awt.Dimension size = TextMeasurer.measureSize("Hello", 20);
        assertTrue(size.width > 20);
        assertEquals(20, size.height);
        assertEquals(0, TextMeasurer.measureSize("", 20).width);
    }

    @Test
    public void regressionFits() {
        // exact quadratic 1 + 2x + 3x^2 (degree counts coefficients)
        PolynomialRegression quad = new PolynomialRegression(new double[] {0, 1, 2, 3}, new double[] {1, 6, 17, 34}, 3);
        assertEquals(57, quad.evaluate(4), 1e-9);
        // least-squares line through scattered points: slope 0.8, intercept 1.3
        PolynomialRegression line = new PolynomialRegression(new double[] {0, 1, 2, 3}, new double[] {1, 3, 2, 4}, 2);
        assertEquals(1.3, line.evaluate(0), 1e-9);
        assertEquals(9.3, line.evaluate(10), 1e-9);
        // fewer points than coefficients: no fit, evaluation gives 0
        assertEquals(0, new PolynomialRegression(new double[] {0, 1}, new double[] {1, 2}, 3).evaluate(5), 0);
        // every x the same: the normal matrix is singular, so no fit either
        assertEquals(0, new PolynomialRegression(new double[] {1, 1, 1}, new double[] {1, 2, 3}, 3).evaluate(5), 0);
        assertThrows(IllegalArgumentException.class, () -> new PolynomialRegression(new double[] {0, 1}, new double[] {1, 2}, 1));
    }

    @Test
    public void detectEncodingByMarkAndBytes() throws Exception {
        byte[][] files = {"h\u00e9".getBytes("UTF-8"), {(byte) 0xEF, (byte) 0xBB, (byte) 0xBF, 'a'},
                {(byte) 0xFF, (byte) 0xFE, 'a', 0}, {(byte) 0xFE, (byte) 0xFF, 0, 'a'}, {'h', (byte) 0xE9}};
        String[] expected = {"UTF-8", "UTF-8", "UTF-16LE", "Unicode", "ISO-8859-1"};
        for (int i = 0; i < files.length; i++) {
            File file = File.createTempFile("enc", ".txt");
            Files.write(file.toPath(), files[i]);
            assertEquals(expected[i], PolynomialRegression.detectEncoding(file.getPath()));
        }
    }

    @Test
    public void xmlWritersEscapeAndSkipDeclarationTags() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        XmlWriter w = new XmlWriter(out);
        w.writeStartTag("urn:x", "row");
        w.openStartTag();
        w.writeAttribute("r", "a<\"b'&\t>");
        w.writeAttribute("e", null);
        w.closeStartTag(false);
        w.writeEscaped("x\u0001y\uffff".toCharArray(), 0, 4);
        w.writeEndTag("row");
        w.close();
        assertEquals("<row xmlns=\"urn:x\" r=\"a&lt;&quot;b&apos;&amp;&gt;\" e=\"\">xy</row>", out.toString());

        out.reset();
        com.quaviza.xml.XmlWriter x = new com.quaviza.xml.XmlWriter(out);
        AttributesImpl attrs = new AttributesImpl();
        attrs.addAttribute("", "n", "n", "CDATA", "1");
        x.startTag(null, "?xml", attrs);
        x.startTag(null, "c", attrs);
        x.characters("[5&]".toCharArray(), 1, 2);
        x.endTag("c");
        x.endTag("?xml");
        x.close();
        assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?><c n=\"1\">5&amp;</c>", out.toString());
    }

    @Test
    public void littleEndianHelpers() throws Exception {
        byte[] b = new byte[8];
        ConversionController.writeLeInt(b, 0, 0x04030201);
        ConversionController.writeLeShort(b, 4, (short) -2);
        ConversionController.writeLeUnsignedShort(b, 6, 0x1FFFF);
        assertArrayEquals(new byte[] {1, 2, 3, 4, (byte) 0xFE, -1, -1, -1}, b);
        assertEquals(0x04030201, ConversionController.readLeInt(b, 0));
        assertEquals(-2, ConversionController.readLeShort(b, 4));
        assertEquals(65534, ConversionController.readLeUnsignedShort(b, 4));
        assertEquals(0xFFFFFFFEL, ConversionController.readLeUnsignedInt(b, 4));
        assertEquals(0xFFFFFFFE04030201L, ConversionController.readLeLong(b, 0));
        assertEquals(5L << 32 | 0xFE, ConversionController.packIndexedByte(b, 4));

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ConversionController.writeLatin1Char(out, 0xE9);
        assertArrayEquals(new byte[] {(byte) 0xE9}, out.toByteArray());
        assertThrows(TranscodeException.class, () -> ConversionController.writeLatin1Char(out, 0x100));
    }
}
