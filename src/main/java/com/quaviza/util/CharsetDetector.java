package com.quaviza.util;

import com.quaviza.util.io.StreamUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * guesses the charset of a text file
 */
public final class CharsetDetector {

    /**
     * Java charset names, indexed by detectIndex. "Unicode" is UTF-16 read by its byte order mark.
     */
    public static final String[] charsetNames = {"UTF-8", "Unicode", "ISO-8859-1"};

    private static final int UTF8 = 0;
    private static final int UNICODE = 1;
    private static final int SINGLE_BYTE = 2;

    /**
     * A UTF-16 byte order mark (either order) gives Unicode; a UTF-8 mark, or bytes that are valid
     * UTF-8 (plain ASCII included), give UTF-8; anything else, or a file that cannot be read, the
     * single-byte ISO-8859-1.
     *
     * @param file file
     * @return index into charsetNames
     */
    public int detectIndex(File file) {
        byte[] data;
        try {
            data = Files.readAllBytes(file.toPath());
        } catch (IOException e) {
            return SINGLE_BYTE;
        }
        if (data.length >= 2 && ((data[0] == (byte) 0xFE && data[1] == (byte) 0xFF)
                || (data[0] == (byte) 0xFF && data[1] == (byte) 0xFE))) {
            return UNICODE;
        }
        if (data.length >= 3 && data[0] == (byte) 0xEF && data[1] == (byte) 0xBB && data[2] == (byte) 0xBF) {
            return UTF8;
        }
        try {
            StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(data));
            return UTF8;
        } catch (CharacterCodingException e) {
            return SINGLE_BYTE;
        }
    }

    /**
     * The first bytes of the file, up to 3 (enough for a byte order mark); fewer for a shorter
     * file and none when it cannot be read.
     *
     * @param file file
     * @return the bytes read
     */
    public static byte[] readFirstBytes(File file) {
        byte[] buffer = new byte[3];
        try (InputStream in = new FileInputStream(file)) {
            return Arrays.copyOf(buffer, StreamUtils.readFully(in, buffer, buffer.length));
        } catch (IOException e) {
            return new byte[0];
        }
    }
}
