package com.quaviza.sheet.model.strings;

import com.quaviza.dom.XmlNode;

/**
 * An r node: a run of rich text. Its rPr child (b, i, u, strike, sz, color, rFont) stays a plain
 * node for the font reader.
 */
public class TextRun extends XmlNode {
    public TextRun(String name) {
        super(name);
    }

    public boolean hasText() {
        return getText() != null;
    }

    /** The run's t child, or null. */
    public TextElement getText() {
        XmlNode text = getChild("t");
        return text instanceof TextElement ? (TextElement) text : null;
    }
}
