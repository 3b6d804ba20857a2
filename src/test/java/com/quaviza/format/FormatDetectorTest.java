/*
 * Builds small files on disk and checks what FormatDetector's detectType, detectBiffType and isXls
 * return for each: a zip with a workbook entry, a POIFS compound file holding one named stream, or
 * raw bytes. ole2 and file return temp-file paths, which every assertion passes straight to the
 * detector.
 */
package com.quaviza.format;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.apache.poi.poifs.filesystem.POIFSFileSystem;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

/** FormatDetector on generated zip, compound (OLE2), raw BIFF and text files. */
public class FormatDetectorTest {
    private static final byte[] BIFF5_BOF = {9, 8, 8, 0, 0, 5, 5, 0};
    private static final byte[] BIFF8_BOF = {9, 8, 16, 0, 0, 6, 5, 0};

    private static String ole2(String stream, byte[] data) throws IOException {
        File file = File.createTempFile("ole", ".xls");
        try (POIFSFileSystem fs = new POIFSFileSystem(); FileOutputStream out = new FileOutputStream(file)) {
            fs.createDocument(new ByteArrayInputStream(data), stream);
            fs.writeFilesystem(out);
        }
        return file.getPath();
    }

    /**
     * Raw files get the .xlsx suffix too, so the results come from the content: comma-separated
     * text with this suffix still yields -1.
     */
    private static String file(byte[] data) throws IOException {
        File file = File.createTempFile("raw", ".xlsx");
        Files.write(file.toPath(), data);
        return file.getPath();
    }

    @Test
    public void detectsFormats() throws IOException {
        File zip = File.createTempFile("book", ".xlsx");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("xl/workbook.xml"));
            out.write("<workbook/>".getBytes());
        }
        assertEquals(1, FormatDetector.detectType(zip.getPath()));
        assertEquals(2, FormatDetector.detectType(ole2("EncryptionInfo", new byte[64])));
        assertEquals(-1, FormatDetector.detectType(file("name,value\n".getBytes())));
        // A missing path returns -1 rather than throwing.
        assertEquals(-1, FormatDetector.detectType("/no/such/file.xlsx"));
        assertEquals(BiffType.BIFF5, FormatDetector.detectBiffType(ole2("Book", BIFF5_BOF)));
        // Raw bytes outside any compound file are read directly and give BIFF4 here.
        assertEquals(BiffType.BIFF4, FormatDetector.detectBiffType(file(new byte[] {9, 4, 6, 0, 0, 0, 16, 0})));
        String xls = ole2("Workbook", BIFF8_BOF);
        // A Workbook stream is UNKNOWN to detectBiffType and -1 to detectType, yet isXls accepts
        // the same file.
        assertEquals(BiffType.UNKNOWN, FormatDetector.detectBiffType(xls));
        assertTrue(FormatDetector.isXls(xls));
        assertEquals(-1, FormatDetector.detectType(xls));
        assertFalse(FormatDetector.isXls(zip.getPath()));
        assertEquals(BiffType.UNKNOWN, FormatDetector.detectBiffType(zip.getPath()));
    }
}
