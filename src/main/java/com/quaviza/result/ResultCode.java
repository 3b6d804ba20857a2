package com.quaviza.result;

import android.os.Bundle;

/**
 * The outcome of opening or converting a workbook, as the reader reports it to its host.
 */
public enum ResultCode {
    NONE, OK, FAILED, FATAL, CANCELLED, ENCRYPTED, OLD_FORMAT, OPEN_ERROR, FILE_NOT_FOUND;

    /** NONE, which no run ends with, reads as FAILED; every other code stands. */
    public ResultCode normalized() {
        return this == NONE ? FAILED : this;
    }

    /** The code for a host's bundle: "result" is the code's name and "error" whether it is one. */
    public Bundle getDetails() {
        Bundle details = new Bundle();
        details.putString("result", name());
        details.putBoolean("error", isError());
        return details;
    }

    /** OK, NONE and CANCELLED are not errors. */
    public boolean isError() {
        return this != OK && this != NONE && this != CANCELLED;
    }
}
