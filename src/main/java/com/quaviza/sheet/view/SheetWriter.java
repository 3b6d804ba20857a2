package com.quaviza.sheet.view;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Copies a sheet part's head (up to sheetData) and tail (after it) when the sheet is saved; the
 * rows go between. The part is read as it streams, its sheetData element unprefixed.
 */
public class SheetWriter {
    static final byte[] START = "<sheetData".getBytes(StandardCharsets.US_ASCII);
    static final byte[] END = "</sheetData>".getBytes(StandardCharsets.US_ASCII);

    /** Everything before sheetData, then its start tag as "<sheetData>" (also for an empty one). */
    public void writeHead(InputStream in, OutputStream out) throws IOException {
        OutputStream buffered = new BufferedOutputStream(out);
        if (find(new BufferedInputStream(in), buffered, START)) {
            buffered.write(START);
            buffered.write('>');
        }
        buffered.flush();
    }

    /** "</sheetData>" and everything after the sheetData element. */
    public void writeTail(InputStream in, OutputStream out) throws IOException {
        InputStream buffered = new BufferedInputStream(in);
        if (!find(buffered, null, START)) {
            return;
        }
        int last = 0;
        for (int b = buffered.read(); b != -1 && b != '>'; b = buffered.read()) {
            last = b;
        }
        if (last != '/') {
            find(buffered, null, END);
        }
        out.write(END);
        buffered.transferTo(out);
    }

    /** Reads up to and past pattern, copying what comes before it to out (when not null). */
    private static boolean find(InputStream in, OutputStream out, byte[] pattern) throws IOException {
        int matched = 0;
        for (int b = in.read(); b != -1; b = in.read()) {
            if (b == pattern[matched]) {
                if (++matched == pattern.length) {
                    return true;
                }
                continue;
            }
            if (out != null) {
                out.write(pattern, 0, matched);
            }
            // the pattern's first byte, '<', is found nowhere else in it
            matched = b == pattern[0] ? 1 : 0;
            if (out != null && matched == 0) {
                out.write(b);
            }
        }
        if (out != null) {
            out.write(pattern, 0, matched);
        }
        return false;
    }
}
