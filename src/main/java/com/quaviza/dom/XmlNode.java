package com.quaviza.dom;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * One element of a parsed XML part. The name and the attribute names are local: the prefix is
 * dropped, so "xdr:from" is "from" and "r:id" is "id". Children and attributes stay null until the
 * first one is added, since a shared-strings part can hold a very large number of nodes.
 */
public class XmlNode {
    public String name;
    public XmlNode parent;
    public ArrayList<XmlNode> children;
    /** The element's text, or null when it has none. */
    public String value;
    private HashMap<String, String> attributes;

    public XmlNode(String name) {
        this.name = name;
    }

    /** Appends child and makes this node its parent. */
    public void addChild(XmlNode child) {
        if (children == null) {
            children = new ArrayList<>();
        }
        child.parent = this;
        children.add(child);
    }

    /** The first child with this local name (case-sensitive), or null. */
    public XmlNode getChild(String childName) {
        if (children != null) {
            for (XmlNode child : children) {
                if (child.name.equals(childName)) {
                    return child;
                }
            }
        }
        return null;
    }

    /** The child at index, or null when there is none. */
    public XmlNode getChildAt(int index) {
        return children != null && index >= 0 && index < children.size() ? children.get(index) : null;
    }

    /** The value of the attribute with this local name, or null. */
    public String getAttribute(String attrName) {
        return attributes == null ? null : attributes.get(attrName);
    }

    public void setAttribute(String attrName, String attrValue) {
        if (attributes == null) {
            attributes = new HashMap<>(4);
        }
        attributes.put(attrName, attrValue);
    }

    public String getValue() {
        return value;
    }
}
