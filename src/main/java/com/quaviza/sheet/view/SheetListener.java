package com.quaviza.sheet.view;

import android.text.SpannableStringBuilder;

import com.quaviza.dom.XmlNode;

/**
 * The shown sheet's listener (the page view's): the visible range in sheet pixels, and the spans
 * for rich text.
 */
public abstract class SheetListener {
    public volatile float visibleTop = 0f;
    public volatile float visibleBottom = 0f;

    /** A span of plain text in the cell's font. */
    public abstract SpannableStringBuilder createSpan(String text, int fontId, CellStyle style);

    /** Spans of an r run list, each run in its own font (rPr) over the cell's. */
    public abstract SpannableStringBuilder createSpan(XmlNode runs, int fontId, CellStyle style);
}
