/*
 * Checks that ContentReaderFactory decrypts only the entries named in META-INF/encryption.xml,
 * using the key it is given, and passes every other entry through unchanged. The test seals one
 * item as an IV followed by AES/CBC ciphertext and leaves another as plain text. It then reads
 * them with the key and without it.
 */
package jp.velvaro.mdbooks.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.apache.commons.io.IOUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import jp.velvaro.mdbooks.SampleEpub;

public class ContentReaderFactoryTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Reads the whole item as UTF-8 text, so the stream returned for the path must not be null.
     */
    private static String read(ContentReader reader, String path) throws Exception {
        return IOUtils.toString(reader.getItemStream(path), StandardCharsets.UTF_8);
    }

    @Test
    public void keyDecryptsTheItemsListedAsEncrypted() throws Exception {
        byte[] key = "0123456789abcdef".getBytes(StandardCharsets.US_ASCII);
        byte[] iv = "fedcba9876543210".getBytes(StandardCharsets.US_ASCII);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        byte[] sealed = cipher.doFinal("page one".getBytes(StandardCharsets.UTF_8));
        // The item is the 16-byte IV followed by the ciphertext. "page one" is 8 bytes and pads to
        // 16, so the item is 32 bytes long.
        byte[] item = new byte[iv.length + sealed.length];
        System.arraycopy(iv, 0, item, 0, iv.length);
        System.arraycopy(sealed, 0, item, iv.length, sealed.length);

        SampleEpub epub = new SampleEpub("application/epub+zip", "", "", "<spine/>");
        epub.items.put("OEBPS/p1.png", item);
        // Only OEBPS/p1.png is named by a CipherReference, so p2 must come back as the plain text
        // it was stored as.
        epub.put("OEBPS/p2.png", "page two").put("META-INF/encryption.xml",
                "<encryption xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\" "
                        + "xmlns:enc=\"http://www.w3.org/2001/04/xmlenc#\"><enc:EncryptedData>"
                        + "<enc:EncryptionMethod Algorithm=\"http://www.w3.org/2001/04/xmlenc#aes128-cbc\"/>"
                        + "<enc:CipherData><enc:CipherReference URI=\"OEBPS/p1.png\"/></enc:CipherData>"
                        + "</enc:EncryptedData></encryption>");
        java.io.File file = epub.write(folder.newFile());

        ContentReader reader = ContentReaderFactory.createReader(file, key);
        assertEquals("page one", read(reader, "OEBPS/p1.png"));
        assertEquals("page two", read(reader, "OEBPS/p2.png"));
        // A path missing from the zip gives a null stream rather than an exception, and
        // containsItem agrees.
        assertNull(reader.getItemStream("OEBPS/p3.png"));
        assertFalse(reader.containsItem("OEBPS/p3.png"));

        // Without the key the item stays sealed.
        assertEquals(item.length, ContentReaderFactory.createReader(file, null)
                .getItemStream("OEBPS/p1.png").available());
    }
}
