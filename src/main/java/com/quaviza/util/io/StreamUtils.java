package com.quaviza.util.io;

import java.io.IOException;
import java.io.InputStream;

/**
 * Stream helpers.
 */
public final class StreamUtils {
    private StreamUtils() {
    }

    /**
     * Reads into buf until len bytes are read or the stream ends, since one read may return fewer
     * bytes than asked. Returns the number of bytes read.
     */
    public static int readFully(InputStream in, byte[] buf, int len) throws IOException {
        int total = 0;
        while (total < len) {
            int count = in.read(buf, total, len - total);
            if (count < 0) {
                break;
            }
            total += count;
        }
        return total;
    }
}
