/*
 * Builds a workbook's cell styles from a parsed styleSheet. The constructor first reads the
 * indexed palette, number formats, fonts and solid fills into lists, then turns each cellXfs entry
 * into a CellStyle that points into them by fontId, fillId and numFmtId. Every colour reference is
 * resolved to ARGB by color(), which reads the theme array and the palette. getStyle then serves
 * the styles by cellXfs position.
 */
package com.quaviza.sheet.view;

import com.quaviza.dom.XmlNode;

import org.apache.poi.xssf.usermodel.DefaultIndexedColorMap;

import java.util.ArrayList;
import java.util.HashMap;

/** The cell styles (cellXfs) of a workbook. */
public class StyleTable {
    /** The default Office theme (lt1, dk1, lt2, dk2, accent1..6, hlink, folHlink) for a book without one. */
    static final int[] DEFAULT_THEME = {0xFFFFFF, 0x000000, 0xE7E6E6, 0x44546A, 0x4472C4, 0xED7D31,
            0xA5A5A5, 0xFFC000, 0x5B9BD5, 0x70AD47, 0x0563C1, 0x954F72};
    /**
     * A style's position here is the cellXfs index that a cell's s attribute names.
     */
    private final ArrayList<CellStyle> styles = new ArrayList<>();
    private final int[] theme;
    /**
     * Custom indexedColors; an index they cover overrides POI's default indexed map.
     */
    private final ArrayList<Integer> palette = new ArrayList<>();

    /**
     * Reads a styleSheet root (null gives an empty table). themeColors are RGB in theme-index order
     * (lt1, dk1, lt2, dk2, accents, links).
     */
    StyleTable(XmlNode styleSheet, int[] themeColors) {
        theme = themeColors;
        if (styleSheet == null) {
            return;
        }
        // The palette must be filled before fonts and fills are read, because color() looks up
        // indexed references in it.
        for (XmlNode rgb : children(styleSheet, "colors", "indexedColors")) {
            palette.add(color(rgb, 0));
        }
        HashMap<Integer, String> formats = new HashMap<>();
        for (XmlNode numFmt : children(styleSheet, "numFmts", null)) {
            // A numFmt without a usable numFmtId is stored under -1.
            formats.put(toInt(numFmt.getAttribute("numFmtId"), -1), numFmt.getAttribute("formatCode"));
        }
        ArrayList<FontRecord> fonts = new ArrayList<>();
        for (XmlNode node : children(styleSheet, "fonts", null)) {
            FontRecord font = new FontRecord();
            font.name = value(node, "name");
            String size = value(node, "sz");
            font.size = size != null ? Float.parseFloat(size) : font.size;
            font.color = color(node.getChild("color"), font.color);
            font.bold = flag(node, "b");
            font.italic = flag(node, "i");
            font.strike = flag(node, "strike");
            // A u element without val counts as underlined; u val="none" does not.
            font.underline = flag(node, "u") && !"none".equals(value(node, "u"));
            fonts.add(font);
        }
        ArrayList<Integer> fills = new ArrayList<>();
        for (XmlNode fill : children(styleSheet, "fills", null)) {
            XmlNode pattern = fill.getChild("patternFill");
            boolean solid = pattern != null && "solid".equals(pattern.getAttribute("patternType"));
            // Only a solid pattern gives a colour: fgColor, else bgColor, else opaque black; any
            // other pattern gives 0, which has zero alpha.
            fills.add(solid ? color(pattern.getChild("fgColor"), color(pattern.getChild("bgColor"), 0xFF000000)) : 0);
        }
        for (XmlNode xf : children(styleSheet, "cellXfs", null)) {
            CellStyle style = new CellStyle();
            style.fontId = toInt(xf.getAttribute("fontId"), 0);
            // An out-of-range fontId gets a default FontRecord rather than failing, and an
            // out-of-range fillId gets colour 0.
            style.font = style.fontId < fonts.size() ? fonts.get(style.fontId) : new FontRecord();
            int fillId = toInt(xf.getAttribute("fillId"), 0);
            style.fillColor = fillId < fills.size() ? fills.get(fillId) : 0;
            style.numFmtId = toInt(xf.getAttribute("numFmtId"), 0);
            // formatCode stays null when the file defines no numFmt for the id.
            style.formatCode = formats.get(style.numFmtId);
            XmlNode alignment = xf.getChild("alignment");
            // Alignment is applied unless applyAlignment is exactly "0"; a missing attribute
            // counts as applied.
            if (alignment != null && !"0".equals(xf.getAttribute("applyAlignment"))) {
                style.horizontal = alignment.getAttribute("horizontal");
                style.vertical = alignment.getAttribute("vertical");
                style.wrapText = "1".equals(alignment.getAttribute("wrapText"))
                        || "true".equals(alignment.getAttribute("wrapText"));
            }
            styles.add(style);
        }
    }

    /** The style at id, or null when the table has none there. */
    public CellStyle getStyle(int id) {
        return id >= 0 && id < styles.size() ? styles.get(id) : null;
    }

    /** The theme's colours as RGB in theme-index order (drawings' scheme colours). */
    int[] getTheme() {
        return theme;
    }

    /** The ARGB colour of a color element (rgb, theme with tint, indexed), fallback when it has none. */
    private int color(XmlNode node, int fallback) {
        if (node == null) {
            return fallback;
        }
        int rgb;
        String value;
        if ((value = node.getAttribute("rgb")) != null) {
            // rgb is hex ARGB, for example "FF4472C4"; the cast keeps the low 32 bits, and the
            // tint loop later rebuilds alpha as 0xFF.
            rgb = (int) Long.parseLong(value, 16);
        } else if ((value = node.getAttribute("theme")) != null && toInt(value, -1) >= 0 && toInt(value, -1) < theme.length) {
            rgb = theme[toInt(value, -1)];
        } else if ((value = node.getAttribute("indexed")) != null) {
            int index = toInt(value, -1);
            boolean custom = index >= 0 && index < palette.size();
            // The default map is consulted only when the palette does not cover the index.
            byte[] known = custom ? null : DefaultIndexedColorMap.getDefaultRGB(index);
            if (custom) {
                rgb = palette.get(index);
            } else if (known != null) {
                rgb = (known[0] & 0xFF) << 16 | (known[1] & 0xFF) << 8 | known[2] & 0xFF;
            } else {
                // Index 64 gives opaque black and 65 opaque white, returned as is without tint;
                // other unmapped indices give the fallback.
                return index == 64 ? 0xFF000000 : index == 65 ? 0xFFFFFFFF : fallback;
            }
        } else {
            return fallback;
        }
        double tint = node.getAttribute("tint") == null ? 0 : Double.parseDouble(node.getAttribute("tint"));
        int argb = 0xFF000000;
        // Shifts 0, 8 and 16 take the blue, green and red bytes in turn.
        for (int shift = 0; shift <= 16; shift += 8) {
            int c = rgb >> shift & 0xFF;
            // A negative tint darkens and a positive one moves toward 255: c=200 with tint -0.25
            // gives 150; c=100 with tint 0.5 gives 177.5, rounded to 178.
            c = (int) Math.round(tint < 0 ? c * (1 + tint) : c + (255 - c) * tint);
            argb |= c << shift;
        }
        return argb;
    }

    /** The children of root's container (or of its child below it), empty when absent. */
    private static ArrayList<XmlNode> children(XmlNode root, String container, String inner) {
        XmlNode node = root.getChild(container);
        node = node != null && inner != null ? node.getChild(inner) : node;
        return node == null || node.children == null ? new ArrayList<>() : node.children;
    }

    private static String value(XmlNode node, String child) {
        XmlNode found = node.getChild(child);
        return found == null ? null : found.getAttribute("val");
    }

    private static boolean flag(XmlNode node, String child) {
        String val = value(node, child);
        // A present element without val counts as set, so <b/> is bold while <b val="0"/> and <b
        // val="false"/> are not.
        return node.getChild(child) != null && !"0".equals(val) && !"false".equals(val);
    }

    static int toInt(String text, int fallback) {
        try {
            // Surrounding spaces are trimmed first; null or non-numeric text gives the fallback.
            return text == null ? fallback : Integer.parseInt(text.trim());
        } catch (NumberFormatException ex) {
            return fallback;
        }
    }
}
