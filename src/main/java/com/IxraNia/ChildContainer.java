package com.IxraNia;

import com.quaviza.layout.LayoutView;

/**
 * A view that takes children; an embedded source adds its views to the host's root through it.
 */
public interface ChildContainer {
    void addView(LayoutView child);
}
