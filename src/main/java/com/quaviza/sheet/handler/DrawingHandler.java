package com.quaviza.sheet.handler;

import com.quaviza.dom.XmlNode;
import com.quaviza.sheet.handler.element.NodeFactory;
import com.quaviza.sheet.model.drawing.Drawing;

import java.util.ArrayList;

/**
 * Reads a drawing part (xdr:wsDr) into a Drawing whose children are the anchors. An
 * mc:AlternateContent among them is replaced by the anchors of its Fallback, or of its first
 * Choice when it has no Fallback, so every child stays an anchor.
 */
public class DrawingHandler extends NodeHandler {
    public DrawingHandler(NodeFactory factory) {
        super(factory);
    }

    /** The drawing read, or null when the part's root is not wsDr. */
    @Override
    public Drawing getResult() {
        return super.getResult() instanceof Drawing ? (Drawing) super.getResult() : null;
    }

    @Override
    protected void endNode(XmlNode node) {
        XmlNode parent = node.parent;
        if (!(parent instanceof Drawing) || !node.name.equals("AlternateContent")) {
            return;
        }
        XmlNode branch = node.getChild("Fallback");
        if (branch == null) {
            branch = node.getChild("Choice");
        }
        parent.children.remove(parent.children.size() - 1);
        if (branch != null && branch.children != null) {
            for (XmlNode anchor : new ArrayList<>(branch.children)) {
                parent.addChild(anchor);
            }
        }
    }
}
