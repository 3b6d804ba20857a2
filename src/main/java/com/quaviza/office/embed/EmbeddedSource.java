package com.quaviza.office.embed;

import com.IxraNia.ChildContainer;
import com.quaviza.shape.FillBase;
import com.quaviza.shape.LineStyle;

/**
 * An embedded object shown in a picture frame, handed in by the library's caller. It gives the
 * frame's fill and line, or null for none, and builds its views once.
 */
public interface EmbeddedSource {
    FillBase getFill();

    LineStyle getLine();

    /**
     * Adds the views to root, which lays its children out by gravity, so each child needs
     * GravityLayoutParams. width and height are the page size, or the frame size without a page.
     */
    void addViews(ChildContainer root, int width, int height);
}
