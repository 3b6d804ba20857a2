package com.quaviza.error;

/** A parse failure carrying one of the {@link ErrorCodes}. */
public class DocumentException extends RuntimeException {
    public final int code;

    public DocumentException(int code, String message) {
        super(message);
        this.code = code;
    }
}
