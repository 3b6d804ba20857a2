/*
 * Pairs a colour with a z-order value and sorts ascending by that value, so the lowest zOrder
 * comes first.
 */
package com.quaviza.shape;

public final class ZOrderItem implements Comparable {
    public int color;
    public float zOrder;

    public ZOrderItem() {
        this.color = 0;
        this.zOrder = 0.0f;
    }

    @Override
    public final int compareTo(Object obj) {
        // Comparing with any other type throws ClassCastException; a NaN zOrder compares as equal
        // to every value.
        ZOrderItem other = (ZOrderItem) obj;
        return this.zOrder < other.zOrder ? -1 : this.zOrder > other.zOrder ? 1 : 0;
    }
}
