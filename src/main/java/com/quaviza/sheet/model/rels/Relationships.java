package com.quaviza.sheet.model.rels;

import com.quaviza.dom.XmlNode;
import com.quaviza.sheet.model.PathUtils;

import java.util.HashMap;

/**
 * The root of a .rels part. Its Relationship children are indexed by Id, and targets are resolved
 * against the folder of the part that owns the relationships.
 */
public class Relationships extends XmlNode {
    private final HashMap<String, XmlNode> byId = new HashMap<>();
    private String basePath = "";

    public Relationships(String name) {
        super(name);
    }

    @Override
    public void addChild(XmlNode child) {
        super.addChild(child);
        String id = child.getAttribute("Id");
        if (id != null) {
            byId.put(id, child);
        }
    }

    /** The folder that relative targets start from, e.g. "xl/worksheets". */
    public void setBasePath(String basePath) {
        this.basePath = basePath == null ? "" : basePath;
    }

    /**
     * The part path of relationship id, normalized: "../drawings/drawing1.xml" from
     * "xl/worksheets" gives "xl/drawings/drawing1.xml", and "/xl/x.xml" gives "xl/x.xml". An
     * external target (a hyperlink URL) is returned as written. Null for an unknown id.
     */
    public String getTarget(String id) {
        XmlNode rel = byId.get(id);
        String target = rel == null ? null : rel.getAttribute("Target");
        if (target == null || "External".equals(rel.getAttribute("TargetMode"))) {
            return target;
        }
        return PathUtils.normalize(target.startsWith("/") ? target : basePath + "/" + target);
    }
}
