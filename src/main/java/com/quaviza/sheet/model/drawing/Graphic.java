package com.quaviza.sheet.model.drawing;

import com.quaviza.dom.XmlNode;

/**
 * An a:graphic: holds one graphicData.
 */
public class Graphic extends XmlNode {
    public Graphic(String name) {
        super(name);
    }
}
