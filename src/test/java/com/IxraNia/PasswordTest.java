/*
 * Writes an encrypted workbook with POI, opens it through a ReaderHarness and sends passwords as
 * action 309; the reader's 220 call carries a "validpass" boolean. The tests cover a wrong then
 * right password, standard encryption, and the 19 ENCRYPTED code when the harness has
 * encryptSupport off.
 */
package com.IxraNia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.quaviza.result.ResultCode;

import org.apache.poi.poifs.crypt.EncryptionInfo;
import org.apache.poi.poifs.crypt.EncryptionMode;
import org.apache.poi.poifs.crypt.Encryptor;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/** Encrypted workbooks: the 312 check, the password (309) and its validation (220). */
@RunWith(RobolectricTestRunner.class)
public class PasswordTest {
    /**
     * Sheet Vault holds "gold" in A1; the workbook is written through the encryptor's stream,
     * which must be closed before the POIFS container is written to the file so the encrypted data
     * is complete.
     */
    private static File encrypted(EncryptionMode mode) throws Exception {
        File file = File.createTempFile("secret", ".xlsx");
        try (POIFSFileSystem fs = new POIFSFileSystem(); XSSFWorkbook book = new XSSFWorkbook()) {
            book.createSheet("Vault").createRow(0).createCell(0).setCellValue("gold");
            Encryptor encryptor = new EncryptionInfo(mode).getEncryptor();
            encryptor.confirmPassword("secret");
            try (OutputStream out = encryptor.getDataStream(fs)) {
                book.write(out);
            }
            try (FileOutputStream out = new FileOutputStream(file)) {
                fs.writeFilesystem(out);
            }
        }
        return file;
    }

    private static void password(ReaderHarness host, String pwd) {
        Bundle bundle = new Bundle();
        bundle.putString("pwd", pwd);
        host.reader.handleAction(309, bundle, null);
    }

    /**
     * The second item of the last 220 call is its Bundle; null until the reader has answered.
     */
    private static Object validPass(ReaderHarness host) {
        Object[] call = host.last(220);
        return call == null ? null : ((Bundle) call[1]).get("validpass");
    }

    @Test
    public void wrongThenRightPasswordOpensTheWorkbook() throws Exception {
        ReaderHarness host = new ReaderHarness().open(encrypted(EncryptionMode.agile));
        ReaderHarness.await(() -> host.last(312) != null);
        // Before any password the open is reported with 19 and OK, not a failure.
        assertEquals(ResultCode.OK, host.last(19)[2]);

        password(host, "wrong");
        assertTrue(ReaderHarness.await(() -> validPass(host) != null));
        assertEquals(false, validPass(host));
        // A wrong password opens nothing, so no cell text is there.
        assertNull(host.text(0, 0));

        // Clearing the calls drops the earlier false answer, which would otherwise end the next
        // wait at once.
        host.calls.clear();
        password(host, "secret");
        assertTrue(ReaderHarness.await(() -> validPass(host) != null));
        assertEquals(true, validPass(host));
        host.awaitShown();
        assertEquals("gold", host.text(0, 0));
    }

    @Test
    public void standardEncryptionOpensToo() throws Exception {
        ReaderHarness host = new ReaderHarness().open(encrypted(EncryptionMode.standard));
        password(host, "secret");
        host.awaitShown();
        assertEquals("gold", host.text(0, 0));
    }

    @Test
    public void withoutEncryptSupportTheLoadIsAborted() throws Exception {
        ReaderHarness host = new ReaderHarness();
        // Set before open so the reader sees it when it meets the encrypted file.
        host.encryptSupport = false;
        host.open(encrypted(EncryptionMode.agile));
        assertTrue(ReaderHarness.await(() -> host.last(19) != null));
        assertEquals(ResultCode.ENCRYPTED, host.last(19)[2]);
    }
}
