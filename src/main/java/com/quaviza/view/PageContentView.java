package com.quaviza.view;

import android.content.Context;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

/**
 * The content of a DocumentScrollLayout: the scroll range it reports and the drag, scroll and
 * touch calls the layout makes on it.
 */
public class PageContentView extends View {
    public PageContentView(Context context) {
        super(context);
    }

    public float getContentMinY() {
        return 0;
    }

    public float getContentMaxY() {
        return 0;
    }

    public float getContentCurY() {
        return 0;
    }

    /** Scrolls the content by dx, dy and returns the part of dy it could not take. */
    public float scrollContent(int eventId, float dx, float dy) {
        return dy;
    }

    public void onScrollStateChanged(int mode) {
    }

    public void setTouchOffset(Bundle offset) {
    }

    public void dispatchParentTouch(MotionEvent event, float top) {
    }

    public void onDrag(float x, float y) {
    }

    public void onDragEnd(float x, float y) {
    }
}
