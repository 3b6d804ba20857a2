package com.quaviza.sheet.handler;

import com.quaviza.dom.XmlNode;
import com.quaviza.sheet.handler.element.NodeFactory;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import java.util.ArrayList;

/**
 * Builds an XmlNode tree of a whole part through a NodeFactory; getResult gives the root. Names
 * are local, with or without a namespace-aware parser. Namespace declarations are not kept. Text
 * is kept only on elements without child elements.
 */
public class NodeHandler extends DefaultHandler {
    protected final NodeFactory factory;
    private final StringBuilder text = new StringBuilder();
    private String path;
    /** The open elements, innermost last; a node's parent may differ (see SharedStringItem). */
    private final ArrayList<XmlNode> open = new ArrayList<>();
    private XmlNode root;

    public NodeHandler(NodeFactory factory) {
        this.factory = factory;
    }

    /** The folder of the part being read, for handlers that resolve paths. */
    public void setPath(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    /** The root of the last part read, or null. */
    public XmlNode getResult() {
        return root;
    }

    @Override
    public void startDocument() {
        root = null;
        open.clear();
        text.setLength(0);
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attrs) {
        XmlNode node = factory.createNode(localName(localName, qName));
        for (int i = 0; i < attrs.getLength(); i++) {
            String attrName = attrs.getQName(i);
            if (!attrName.equals("xmlns") && !attrName.startsWith("xmlns:")) {
                node.setAttribute(localName(attrs.getLocalName(i), attrName), attrs.getValue(i));
            }
        }
        if (open.isEmpty()) {
            root = node;
        } else {
            open.get(open.size() - 1).addChild(node);
        }
        open.add(node);
        text.setLength(0);
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        XmlNode node = open.remove(open.size() - 1);
        if (text.length() > 0 && node.children == null) {
            node.value = text.toString();
        }
        text.setLength(0);
        endNode(node);
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        text.append(ch, start, length);
    }

    /** Called when node and its children are complete; the tree above it is still open. */
    protected void endNode(XmlNode node) {
    }

    /** The name without its prefix; a parser that is not namespace-aware may give only qName. */
    private static String localName(String localName, String qName) {
        String name = localName == null || localName.isEmpty() ? qName : localName;
        return name.substring(name.indexOf(':') + 1);
    }
}
