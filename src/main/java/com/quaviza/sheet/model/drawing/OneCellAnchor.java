package com.quaviza.sheet.model.drawing;

import com.quaviza.dom.XmlNode;

/**
 * An xdr:oneCellAnchor: the from marker, an ext (cx, cy in EMU), then the shape.
 */
public class OneCellAnchor extends XmlNode {
    public OneCellAnchor(String name) {
        super(name);
    }
}
