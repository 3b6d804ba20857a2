package com.quaviza.sheet.model.strings;

import com.quaviza.dom.XmlNode;

/**
 * A t node: its text exactly as written, spaces kept. An empty t holds "".
 */
public class TextElement extends XmlNode {
    public TextElement(String name) {
        super(name);
        value = "";
    }
}
