package com.quaviza.layout;

/**
 * A gravity of -1 means unset, and GravityLayout then places the child top-left.
 */
public final class GravityLayoutParams extends MarginParams {

    /**
     * Gravity flags.
     */
    public int gravity = -1;

    public GravityLayoutParams(int width, int height) {
        super(width, height);
    }
}
