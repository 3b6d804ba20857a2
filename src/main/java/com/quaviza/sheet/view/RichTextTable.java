package com.quaviza.sheet.view;

import com.quaviza.dom.XmlNode;
import com.quaviza.sheet.model.strings.SharedStringItem;

import java.util.ArrayList;

/** The shared strings of a workbook (xl/sharedStrings.xml). */
public class RichTextTable {
    private final ArrayList<XmlNode> items;

    /** The si children of an sst root; null gives an empty table. */
    RichTextTable(XmlNode sst) {
        items = sst == null || sst.children == null ? new ArrayList<>() : sst.children;
    }

    /** The item at index, or null when there is none. */
    public SharedStringItem getItem(int index) {
        XmlNode item = index >= 0 && index < items.size() ? items.get(index) : null;
        return item instanceof SharedStringItem ? (SharedStringItem) item : null;
    }
}
