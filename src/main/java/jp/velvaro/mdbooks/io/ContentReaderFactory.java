/*
 * Creates a ContentReader over a zip file. When it is built, the reader collects the encrypted
 * item paths from the CipherReference URIs in META-INF/encryption.xml. getItemStream reads each
 * item whole and decrypts only the listed paths before returning the bytes. Without a key the list
 * stays empty, so every item comes back as stored.
 */
package jp.velvaro.mdbooks.io;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import jp.velvaro.mdbooks.viewer.parser.AbstractParser;

import org.apache.commons.io.IOUtils;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Opens a book file (an EPUB container). With a key, the items that META-INF/encryption.xml lists
 * are decrypted with it (AES-CBC, the first 16 bytes of each item being the IV).
 */
public class ContentReaderFactory {

    public static ContentReader createReader(File file, byte[] key) throws IOException {
        // The reader owns the ZipFile opened here and releases it in its close method.
        return new ZipContentReader(new ZipFile(file), key);
    }

    private static class ZipContentReader implements ContentReader {
        private final ZipFile zip;
        private final byte[] key;
        private final Set<String> encrypted = new HashSet<>();

        ZipContentReader(ZipFile zip, byte[] key) throws IOException {
            this.zip = zip;
            this.key = key;
            // With no key the encryption file is never looked up, and a key without that file also
            // leaves the set empty.
            ZipEntry entry = key == null ? null : zip.getEntry("META-INF/encryption.xml");
            if (entry != null) {
                try {
                    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                    factory.setNamespaceAware(true);
                    DocumentBuilder builder = factory.newDocumentBuilder();
                    builder.setEntityResolver(AbstractParser.NO_EXTERNAL_ENTITIES);
                    Document doc = builder.parse(zip.getInputStream(entry));
                    // The wildcard matches CipherReference in any namespace. Each URI is later
                    // compared with the raw item path, so it must equal the zip entry name
                    // exactly.
                    NodeList refs = doc.getElementsByTagNameNS("*", "CipherReference");
                    for (int i = 0; i < refs.getLength(); i++) {
                        encrypted.add(refs.item(i).getAttributes().getNamedItem("URI").getNodeValue());
                    }
                } catch (Exception e) {
                    // Any failure aborts construction as an IOException, including a
                    // CipherReference with no URI attribute.
                    throw new IOException(e);
                }
            }
        }

        @Override
        public InputStream getItemStream(String path) {
            ZipEntry entry = path == null ? null : zip.getEntry(path);
            if (entry == null) {
                return null;
            }
            try (InputStream in = zip.getInputStream(entry)) {
                byte[] data = IOUtils.toByteArray(in);
                if (encrypted.contains(path)) {
                    Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                    // The first 16 bytes are the IV and the rest is ciphertext, and the key must
                    // be a valid AES length. For example, a 1040-byte entry yields 1024 ciphertext
                    // bytes, which become 1008 to 1023 bytes once the padding is removed.
                    cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"),
                            new IvParameterSpec(data, 0, 16));
                    data = cipher.doFinal(data, 16, data.length - 16);
                }
                // The whole item is held in memory, so available() reports its full length.
                return new ByteArrayInputStream(data);
            } catch (Exception e) {
                // A read or decryption failure is printed and returns null, the same result as a
                // missing item.
                e.printStackTrace();
                return null;
            }
        }

        @Override
        public boolean containsItem(String path) {
            // Only checks that the entry exists; it does not read or decrypt it.
            return path != null && zip.getEntry(path) != null;
        }

        @Override
        public boolean isCompletion() {
            // A local zip is complete from the start.
            return true;
        }

        @Override
        public void close() throws IOException {
            zip.close();
        }
    }
}
