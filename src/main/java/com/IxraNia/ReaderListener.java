package com.IxraNia;

import android.os.Bundle;

/** The host's side of a reader: numbered actions and taps. */
public interface ReaderListener {
    void callbackAction(int action, Bundle from, Object to);

    void onSingleTap(int x, int y);
}
