/*
 * Holds a child's size and left and top margins, plus the gravity that GravityLayout uses when
 * placing it.
 */
package com.quaviza.layout;

import android.widget.FrameLayout;

public final class GravityLayoutParams extends MarginParams {

    /**
     * Gravity flags.
     */
    public int gravity = FrameLayout.LayoutParams.UNSPECIFIED_GRAVITY;

    public GravityLayoutParams(int width, int height) {
        super(width, height);
    }
}
