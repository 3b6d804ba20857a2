package com.quaviza.sheet.model.drawing;

import com.quaviza.dom.XmlNode;

/**
 * An a:graphicData (uri names the kind of object). Its object, such as c:chart, carries the r:id
 * of the part; getAttribute falls back to the children so getAttribute("id") gives that r:id.
 */
public class GraphicData extends XmlNode {
    public GraphicData(String name) {
        super(name);
    }

    /** This node's attribute, else the first child's attribute of that name, else null. */
    @Override
    public String getAttribute(String attrName) {
        String attrValue = super.getAttribute(attrName);
        if (attrValue == null && children != null) {
            for (XmlNode child : children) {
                attrValue = child.getAttribute(attrName);
                if (attrValue != null) {
                    break;
                }
            }
        }
        return attrValue;
    }
}
