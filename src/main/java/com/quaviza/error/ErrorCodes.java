/*
 * Integer codes carried in DocumentException's code field, with one distinct value from 1 to 9 for
 * each kind of parse failure.
 */
package com.quaviza.error;

/** Error codes that the parsers report to the ParseContext. */
public final class ErrorCodes {
    public static final int XML_PARSE = 1;
    public static final int SHEET_FAILED = 2;
    public static final int SHEET_STREAM = 3;
    public static final int VTD_PARSE = 4;
    public static final int OUT_OF_MEMORY = 5;
    public static final int INTERRUPTED = 6;
    public static final int CANCELLED = 7;
    public static final int RUNTIME = 8;
    public static final int IO = 9;

    /**
     * Holds only constants and is never instantiated.
     */
    private ErrorCodes() {
    }
}
