package com.quaviza.sheet.view;

import com.quaviza.xml.parser.XmlParser;

import java.util.Vector;

/** Reads a sheet's legacy (VML) drawing part into drawing anchors. */
public final class LegacyDrawingParser {
    private LegacyDrawingParser() {
    }

    public static void parse(ParseContext context, Vector anchors, XmlParser parser, String path) {
    }
}
