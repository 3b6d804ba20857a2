package com.IxraNia;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

/**
 * The in-place editor's IME action for a SheetViewHandler: the EditText that the page view shows
 * over a cell (PageScrollHandler.startEdit) carries the cell's {sheet, row, col} as its tag. Done
 * (or Enter) sends its text as the edit of that cell, as action 318 does, and closes the editor.
 */
final class SheetEditorActionListener implements TextView.OnEditorActionListener {
    private final SheetViewHandler handler;

    SheetEditorActionListener(SheetViewHandler handler) {
        this.handler = handler;
    }

    @Override
    public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        boolean enter = event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN;
        if (actionId != EditorInfo.IME_ACTION_DONE && !enter || !(view.getTag() instanceof Bundle)) {
            return false;
        }
        Bundle edit = new Bundle((Bundle) view.getTag());
        edit.putString("text", view.getText().toString());
        handler.handleAction(318, edit, null);
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        return true;
    }
}
