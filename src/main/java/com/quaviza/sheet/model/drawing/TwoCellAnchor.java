package com.quaviza.sheet.model.drawing;

import com.quaviza.dom.XmlNode;

/**
 * An xdr:twoCellAnchor: the from and to markers, then the shape.
 */
public class TwoCellAnchor extends XmlNode {
    public TwoCellAnchor(String name) {
        super(name);
    }
}
