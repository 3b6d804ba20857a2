package com.IxraNia;

import android.view.KeyEvent;
import android.widget.TextView;

/** The in-place editor's IME action for a SheetViewHandler. */
final class SheetEditorActionListener implements TextView.OnEditorActionListener {
    private final SheetViewHandler handler;

    SheetEditorActionListener(SheetViewHandler handler) {
        this.handler = handler;
    }

    @Override
    public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        return false;
    }
}
