package com.quaviza.sheet.model.drawing;

import com.quaviza.dom.XmlNode;

/**
 * The xdr:wsDr root of a drawing part; its children are the anchors. It keeps the DrawingContext
 * it was read with, so a node of the tree can reach the drawing's relationships from its root.
 */
public class Drawing extends XmlNode {
    private final DrawingContext context;

    public Drawing(String name, DrawingContext context) {
        super(name);
        this.context = context;
    }

    /** The context the drawing was read with, or null. */
    public DrawingContext getContext() {
        return context;
    }
}
