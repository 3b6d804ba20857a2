package com.quaviza.sheet.view;

/** Whether a sheet's drawings are parsed inline (NORMAL), queued (HUGE) or absent (NONE). */
public final class DrawingMode {
    public static final int NOT_CHECKED = -1;
    public static final int NORMAL = 0;
    public static final int HUGE = 1;
    public static final int NONE = 2;

    private DrawingMode() {
    }
}
