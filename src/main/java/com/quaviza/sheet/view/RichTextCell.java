package com.quaviza.sheet.view;

/** A cell whose value is a shared-string index. */
public interface RichTextCell {
    String getValue();

    int getStyleIndex();

    int getFontId();
}
