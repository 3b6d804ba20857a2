package com.quaviza.result;

/** Ends an open with the given code. */
public class ResultException extends Exception {
    public final ResultCode code;

    public ResultException(ResultCode code, String message) {
        super(message);
        this.code = code;
    }
}
