package com.quaviza.sheet.handler;

import com.quaviza.sheet.handler.element.NodeFactory;

/**
 * Reads the relationships of a drawing part; setPath takes the drawing's folder.
 */
public class DrawingRelsHandler extends RelationshipHandler {
    public DrawingRelsHandler(NodeFactory factory) {
        super(factory);
    }
}
