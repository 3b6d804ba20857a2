package com.quaviza.sheet.model.strings;

import android.text.SpannableStringBuilder;

import com.quaviza.dom.XmlNode;

import java.util.HashMap;

/**
 * An si node of the shared strings. Its r runs are gathered under one child named "r", so
 * getChild("r") gives a node whose children are all the runs in order. It also caches the text
 * and, per style index, the spans built from it.
 */
public class SharedStringItem extends XmlNode {
    private XmlNode runs;
    private HashMap<Integer, SpannableStringBuilder> spans;
    private String cachedText;

    public SharedStringItem(String name) {
        super(name);
    }

    @Override
    public void addChild(XmlNode child) {
        if (!(child instanceof TextRun)) {
            super.addChild(child);
            return;
        }
        if (runs == null) {
            runs = new XmlNode(child.name);
            super.addChild(runs);
        }
        runs.addChild(child);
    }

    /** The direct t child, or null when the item has only runs. */
    public TextElement getText() {
        XmlNode text = getChild("t");
        return text instanceof TextElement ? (TextElement) text : null;
    }

    /** The spans cached for styleIndex; null when none (or null) was cached. */
    public SpannableStringBuilder getCachedSpan(int styleIndex) {
        return spans == null ? null : spans.get(styleIndex);
    }

    public void cacheSpan(int styleIndex, SpannableStringBuilder span) {
        if (spans == null) {
            spans = new HashMap<>(2);
        }
        spans.put(styleIndex, span);
    }

    public String getCachedText() {
        return cachedText;
    }

    public void setCachedText(String text) {
        cachedText = text;
    }
}
