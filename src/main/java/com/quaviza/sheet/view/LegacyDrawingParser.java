package com.quaviza.sheet.view;

import com.quaviza.dom.XmlNode;
import com.quaviza.sheet.handler.NodeHandler;
import com.quaviza.sheet.handler.element.NodeFactory;
import com.quaviza.xml.parser.XmlParser;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * Reads a sheet's legacy (VML) drawing part into drawing anchors. Each shown element with an
 * x:ClientData x:Anchor ("col, colOff, row, rowOff, col, colOff, row, rowOff", offsets in pixels)
 * becomes a two-cell anchor whose shape is that element; hidden ones (comment boxes) are left out.
 */
public final class LegacyDrawingParser {
    private LegacyDrawingParser() {
    }

    public static void parse(ParseContext context, Vector anchors, XmlParser parser, String path) {
        InputStream stream = parser == null ? null : context.openStream(path);
        if (stream == null) {
            return;
        }
        NodeHandler handler = new NodeHandler(new NodeFactory());
        try {
            parser.setHandler(handler);
            parser.parse(stream);
        } catch (IOException ex) {
            // Old VML is not always well-formed; the shapes read before the fault are kept.
            ex.printStackTrace();
        } finally {
            parser.detachHandler(handler);
            try {
                stream.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        add(context, anchors, handler.getResult());
    }

    private static void add(ParseContext context, Vector anchors, XmlNode node) {
        if (node == null) {
            return;
        }
        XmlNode data = node.getChild("ClientData");
        XmlNode place = data == null ? null : data.getChild("Anchor");
        String style = node.getAttribute("style");
        if (place != null && place.value != null) {
            String[] v = place.value.split(",");
            if (v.length == 8 && (style == null || !style.replace(" ", "").contains("visibility:hidden"))) {
                try {
                    DrawingAnchor anchor = new DrawingAnchor(context);
                    anchor.fromCol = Integer.valueOf(v[0].trim());
                    anchor.fromColOffset = Float.parseFloat(v[1].trim()) * 9525f;
                    anchor.fromRow = Integer.valueOf(v[2].trim());
                    anchor.fromRowOffset = Float.parseFloat(v[3].trim()) * 9525f;
                    anchor.toCol = Integer.valueOf(v[4].trim());
                    anchor.toColOffset = Float.parseFloat(v[5].trim()) * 9525f;
                    anchor.toRow = Integer.valueOf(v[6].trim());
                    anchor.toRowOffset = Float.parseFloat(v[7].trim()) * 9525f;
                    anchor.shape = node;
                    anchors.add(anchor);
                } catch (NumberFormatException ex) {
                    ex.printStackTrace();
                }
            }
            return;
        }
        for (int i = 0; node.children != null && i < node.children.size(); i++) {
            add(context, anchors, node.children.get(i));
        }
    }
}
