package com.quaviza.sheet.model.drawing;

import com.quaviza.dom.XmlNode;
import com.quaviza.sheet.model.rels.Relationships;

import java.util.HashMap;

/**
 * The nodes read for one drawing part, by key: its relationships under KEY_RELATIONSHIPS and the
 * drawing under KEY_DRAWING.
 */
public class DrawingContext {
    public static final String KEY_RELATIONSHIPS = "TAG_KEY_Drawing_RelationShip";
    public static final String KEY_DRAWING = "TAG_KEY_Drawing";
    private final HashMap<String, XmlNode> nodes = new HashMap<>();

    public void put(String key, XmlNode node) {
        nodes.put(key, node);
    }

    public XmlNode get(String key) {
        return nodes.get(key);
    }

    /** The part path of relId through the drawing's relationships, or null. */
    public String resolveTarget(String relId) {
        XmlNode rels = nodes.get(KEY_RELATIONSHIPS);
        return rels instanceof Relationships ? ((Relationships) rels).getTarget(relId) : null;
    }
}
