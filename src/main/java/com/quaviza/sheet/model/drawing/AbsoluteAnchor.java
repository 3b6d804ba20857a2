package com.quaviza.sheet.model.drawing;

import com.quaviza.dom.XmlNode;

/**
 * An xdr:absoluteAnchor: pos (x, y) and ext (cx, cy), in EMU, then the shape.
 */
public class AbsoluteAnchor extends XmlNode {
    public AbsoluteAnchor(String name) {
        super(name);
    }
}
