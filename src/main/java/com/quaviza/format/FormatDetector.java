package com.quaviza.format;

import com.quaviza.util.io.StreamUtils;

import org.apache.poi.poifs.filesystem.DirectoryNode;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/** Tells the workbook formats apart by their first bytes. */
public final class FormatDetector {
    private static final byte[] ZIP = {'P', 'K', 3, 4};
    private static final byte[] OLE2 = {(byte) 0xD0, (byte) 0xCF, 0x11, (byte) 0xE0, (byte) 0xA1, (byte) 0xB1, 0x1A, (byte) 0xE1};

    private FormatDetector() {
    }

    /** 1 for an OOXML zip workbook, 2 for an encrypted OOXML workbook, -1 otherwise. */
    public static int detectType(String path) {
        byte[] head = readHead(path);
        if (startsWith(head, ZIP)) {
            try (ZipFile zip = new ZipFile(path)) {
                if (zip.getEntry("xl/workbook.xml") != null) {
                    return 1;
                }
                ZipEntry types = zip.getEntry("[Content_Types].xml");
                String text = types == null ? "" : new String(readFully(zip.getInputStream(types),
                        (int) Math.min(types.getSize(), 1 << 20)), StandardCharsets.UTF_8);
                return text.matches("(?s).*(spreadsheetml|ms-excel)\\.(sheet|template)(\\.macroEnabled)?\\.main.*") ? 1 : -1;
            } catch (IOException ex) {
                return -1;
            }
        }
        return startsWith(head, OLE2) && streamHead(path, "EncryptionInfo") != null ? 2 : -1;
    }

    /** The BIFF version of an old workbook; UNKNOWN for BIFF8 and for files that are not BIFF. */
    public static BiffType detectBiffType(String path) {
        byte[] head = readHead(path);
        if (startsWith(head, OLE2)) {
            head = streamHead(path, "Book");
            head = head != null ? head : streamHead(path, "Workbook");
        }
        int version = biffVersion(head);
        return version >= 2 && version <= 5 ? BiffType.values()[version - 1] : BiffType.UNKNOWN;
    }

    /** True for an OLE2 file whose Workbook stream starts with a BIFF8 BOF record (an .xls). */
    public static boolean isXls(String path) {
        return startsWith(readHead(path), OLE2) && biffVersion(streamHead(path, "Workbook")) == 8;
    }

    /** 2, 3, 4, 5 or 8 from a BOF record at the start of head; 0 when it is none. */
    private static int biffVersion(byte[] head) {
        if (head == null || head.length < 6) {
            return 0;
        }
        int type = (head[0] & 0xFF) | (head[1] & 0xFF) << 8;
        int version = (head[4] & 0xFF) | (head[5] & 0xFF) << 8;
        switch (type) {
            case 0x0009: return 2;
            case 0x0209: return 3;
            case 0x0409: return 4;
            case 0x0809: return version == 0x0500 ? 5 : version == 0x0600 ? 8 : 0;
            default: return 0;
        }
    }

    /** The first bytes of an OLE2 file's root stream (name matched ignoring case), null when absent. */
    private static byte[] streamHead(String path, String name) {
        try (POIFSFileSystem fs = new POIFSFileSystem(new File(path), true)) {
            DirectoryNode root = fs.getRoot();
            for (String entry : root.getEntryNames()) {
                if (entry.equalsIgnoreCase(name) && root.getEntry(entry).isDocumentEntry()) {
                    return readFully(root.createDocumentInputStream(entry), 8);
                }
            }
        } catch (IOException | RuntimeException ex) {
            // not a readable compound file
        }
        return null;
    }

    private static byte[] readHead(String path) {
        try {
            return readFully(new FileInputStream(path), 8);
        } catch (IOException ex) {
            return new byte[0];
        }
    }

    /** Up to count bytes from the start of in (fewer when it is shorter); closes in. */
    private static byte[] readFully(InputStream in, int count) throws IOException {
        try (InputStream stream = in) {
            byte[] data = new byte[count];
            return Arrays.copyOf(data, StreamUtils.readFully(stream, data, count));
        }
    }

    private static boolean startsWith(byte[] data, byte[] prefix) {
        if (data == null || data.length < prefix.length) {
            return false;
        }
        for (int i = 0; i < prefix.length; i++) {
            if (data[i] != prefix[i]) {
                return false;
            }
        }
        return true;
    }
}
