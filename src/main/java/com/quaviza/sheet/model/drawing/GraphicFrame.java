package com.quaviza.sheet.model.drawing;

import com.quaviza.dom.XmlNode;

/**
 * An xdr:graphicFrame: a frame whose a:graphic holds a chart or other object.
 */
public class GraphicFrame extends XmlNode {
    public GraphicFrame(String name) {
        super(name);
    }
}
