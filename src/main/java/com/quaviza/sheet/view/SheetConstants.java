package com.quaviza.sheet.view;

/** How a sheet's part is held: read whole (default) or copied around its cells when saved (streaming). */
public final class SheetConstants {
    public static final int STATE_DEFAULT = 0;
    public static final int STATE_STREAMING = 1;

    private SheetConstants() {
    }
}
