package com.quaviza.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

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
        byte[] bom = readFirstBytes(file);
        if (bom.length >= 2 && ((bom[0] == (byte) 0xFE && bom[1] == (byte) 0xFF)
                || (bom[0] == (byte) 0xFF && bom[1] == (byte) 0xFE))) {
            return UNICODE;
        }
        if (bom.length >= 3 && bom[0] == (byte) 0xEF && bom[1] == (byte) 0xBB && bom[2] == (byte) 0xBF) {
            return UTF8;
        }
        try {
            StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(Files.readAllBytes(file.toPath())));
            return UTF8;
        } catch (CharacterCodingException e) {
            return SINGLE_BYTE;
        } catch (IOException e) {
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
        int n = 0;
        try (InputStream in = new FileInputStream(file)) {
            int r;
            while (n < buffer.length && (r = in.read(buffer, n, buffer.length - n)) > 0) {
                n += r;
            }
        } catch (IOException e) {
            return new byte[0];
        }
        byte[] result = new byte[n];
        System.arraycopy(buffer, 0, result, 0, n);
        return result;
    }
}
