package com.quaviza.sheet.view.task;

/** What the parse worker is asked to do with a sheet. */
public enum ParseEvent {
    SHEET_DATA, DRAWING, CLEANUP_EXPIRED_BLOCK, CLEANUP_SHEET, INIT_FILTER_COLUMN, APPLY_FILTER
}
