package com.IxraNia;

import android.app.Activity;
import android.os.Bundle;

import com.quaviza.result.ResultCode;
import com.quaviza.sheet.view.task.CellInfo;

/**
 * What a reader gives its handlers: the host Activity and its screen, the document, and the way
 * back to the host.
 */
public abstract class BaseReader {
    public abstract Activity getActivity();

    public abstract float getDensity();

    public abstract int getWidth();

    public abstract int getHeight();

    public abstract String getFilePath();

    public abstract String getPassword();

    /** Hands an action to the host; for action 19 the object is the ResultCode. */
    public abstract void sendAction(int action, Bundle from, Object to);

    public abstract void reportError(ResultCode code, String message, Throwable error);

    public abstract boolean isEditEnabled();

    /** Whether the password of an encrypted workbook opened it. */
    public abstract void onPasswordChecked(boolean valid);

    /** A single tap on the page view at x, y over the cell it hit (null when none). */
    public abstract void onSingleTap(int x, int y, CellInfo cell);
}
