package com.quaviza.sheet.view;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Copies a sheet part's head (up to sheetData) and tail (after it) when the sheet is saved. */
public class SheetWriter {
    public void writeHead(InputStream in, OutputStream out) throws IOException {
    }

    public void writeTail(InputStream in, OutputStream out) throws IOException {
    }
}
