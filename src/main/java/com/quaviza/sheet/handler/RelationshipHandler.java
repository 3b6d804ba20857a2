package com.quaviza.sheet.handler;

import com.quaviza.sheet.handler.element.NodeFactory;
import com.quaviza.sheet.model.rels.Relationships;

/**
 * Reads a .rels part into Relationships whose relative targets resolve against setPath's folder
 * (the folder of the part that owns the relationships).
 */
public class RelationshipHandler extends NodeHandler {
    public RelationshipHandler(NodeFactory factory) {
        super(factory);
    }

    @Override
    public void endDocument() {
        Relationships rels = getResult();
        if (rels != null) {
            rels.setBasePath(getPath());
        }
    }

    /** The relationships read, or null when the part's root is not Relationships. */
    @Override
    public Relationships getResult() {
        return super.getResult() instanceof Relationships ? (Relationships) super.getResult() : null;
    }
}
