package com.quaviza.format;

/** The BIFF version of an old binary workbook; UNKNOWN for BIFF8 and for files that are not BIFF. */
public enum BiffType {
    UNKNOWN, BIFF2, BIFF3, BIFF4, BIFF5
}
