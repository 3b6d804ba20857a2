package com.quaviza.sheet.view;

import com.quaviza.sheet.view.task.CellInfo;

import java.util.ArrayList;

/** The sheet's hyperlinks by cell range: CellInfo ranges whose hyperlink is the address. */
public class HyperlinkList {
    private final MergeCellList ranges = new MergeCellList();

    public void setLinks(ArrayList links) {
        ranges.setMerges(links);
    }

    /** The link of a cell: an external address, or "#" and the location of an internal link; null when none. */
    public String getUrl(int row, int col) {
        CellInfo link = ranges.getMergeAt(row, col);
        return link == null ? null : link.hyperlink;
    }

    public void recycle() {
        ranges.recycle();
    }
}
