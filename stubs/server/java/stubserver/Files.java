// Stand-in server's files: one-colour PNG placeholders, AES page files (.dat, .zbook) and fixed-layout EPUB samples.
package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Builds response bodies in memory: solid-colour PNGs assembled by hand (each row is a filter-0
 * byte plus RGB triples, deflated into IDAT between IHDR and IEND chunks with CRC-32), AES/CBC
 * page images prefixed by their IV, zips of such pages, and right-to-left fixed-layout EPUB zips.
 * The EPUB's stored, uncompressed mimetype entry is written first. The IV is the first 16 bytes of
 * the name's SHA-256, and each zip entry gets a constant time. IOException and
 * GeneralSecurityException are rethrown as IllegalStateException.
 */
final class Files {

    /** The key that viewer/ZbookDecorder and EncryptedDatImageFragment decrypt pages with. */
    private static final byte[] PAGE_KEY = "YOUR_AES_KEY_16B".getBytes(StandardCharsets.US_ASCII);

    private static final int[] PALETTE = {0xE57373, 0x64B5F6, 0x81C784, 0xFFD54F, 0xBA68C8, 0x4DB6AC,
            0xFF8A65, 0x7986CB, 0xA1887F, 0x90A4AE, 0xF06292, 0xAED581};

    private Files() {
    }

    /** A solid PNG whose colour follows the name, so different images look different. */
    static byte[] png(String name, int width, int height) {
        return png(PALETTE[Math.floorMod(name.hashCode(), PALETTE.length)], width, height);
    }

    static byte[] png(int rgb, int width, int height) {
        try {
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            byte[] row = new byte[1 + width * 3];
            for (int x = 0; x < width; x++) {
                row[1 + x * 3] = (byte) (rgb >> 16);
                row[2 + x * 3] = (byte) (rgb >> 8);
                row[3 + x * 3] = (byte) rgb;
            }
            DeflaterOutputStream z = new DeflaterOutputStream(raw, new Deflater(9));
            for (int y = 0; y < height; y++) z.write(row);
            z.close();

            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(ihdr);
            d.writeInt(width);
            d.writeInt(height);
            d.write(new byte[]{8, 2, 0, 0, 0}); // 8-bit RGB
            chunk(out, "IHDR", ihdr.toByteArray());
            chunk(out, "IDAT", raw.toByteArray());
            chunk(out, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        DataOutputStream d = new DataOutputStream(out);
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        d.writeInt(data.length);
        d.write(t);
        d.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        d.writeInt((int) crc.getValue());
    }

    /**
     * A page image as the readers take it: a 16-byte IV, then AES/CBC/PKCS5 ciphertext. The IV comes
     * from the name, so a file has the same bytes on every request and a download can resume.
     */
    static byte[] encryptedPage(String name) {
        try {
            byte[] iv = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(name.getBytes(StandardCharsets.UTF_8)), 16);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(PAGE_KEY, "AES"), new IvParameterSpec(iv));
            byte[] body = cipher.doFinal(png(name, 300, 440));
            byte[] out = new byte[16 + body.length];
            System.arraycopy(iv, 0, out, 0, 16);
            System.arraycopy(body, 0, out, 16, body.length);
            return out;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A free book: a zip of encrypted pages "pages/001.png" … */
    static byte[] zbook(String name, int pages) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ZipOutputStream zip = new ZipOutputStream(bytes);
            for (int i = 1; i <= pages; i++) {
                String entry = String.format("pages/%03d.png", i);
                zip.putNextEntry(entry(entry));
                zip.write(encryptedPage(name + "/" + entry));
                zip.closeEntry();
            }
            zip.close();
            return bytes.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A fixed-layout, right-to-left EPUB with one image page per spine item and a nav. */
    static byte[] epub(String id, String title, String author, int pages) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ZipOutputStream zip = new ZipOutputStream(bytes);
            byte[] mimetype = "application/epub+zip".getBytes(StandardCharsets.US_ASCII);
            ZipEntry m = entry("mimetype");
            m.setMethod(ZipEntry.STORED);
            m.setSize(mimetype.length);
            CRC32 crc = new CRC32();
            crc.update(mimetype);
            m.setCrc(crc.getValue());
            zip.putNextEntry(m);
            zip.write(mimetype);
            zip.closeEntry();
            put(zip, "META-INF/container.xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                    + "<container version=\"1.0\" xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\">"
                    + "<rootfiles><rootfile full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/>"
                    + "</rootfiles></container>");
            StringBuilder manifest = new StringBuilder("<item id=\"nav\" href=\"nav.xhtml\" media-type=\"application/xhtml+xml\" properties=\"nav\"/>");
            StringBuilder spine = new StringBuilder();
            StringBuilder nav = new StringBuilder();
            for (int i = 1; i <= pages; i++) {
                String href = String.format("images/p%03d.png", i);
                manifest.append("<item id=\"p").append(i).append("\" href=\"").append(href).append("\" media-type=\"image/png\"/>");
                spine.append("<itemref idref=\"p").append(i).append("\" properties=\"")
                        .append(i % 2 == 1 ? "page-spread-right" : "page-spread-left").append("\"/>");
                nav.append("<li><a href=\"").append(href).append("\">").append(i).append("</a></li>");
                zip.putNextEntry(entry("OEBPS/" + href));
                zip.write(png(id + "/" + i, 600, 880));
                zip.closeEntry();
            }
            put(zip, "OEBPS/content.opf", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                    + "<package xmlns=\"http://www.idpf.org/2007/opf\" version=\"3.0\" unique-identifier=\"uid\">"
                    + "<metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\">"
                    + "<dc:identifier id=\"uid\">" + id + "</dc:identifier><dc:title>" + title + "</dc:title>"
                    + "<dc:creator>" + author + "</dc:creator><dc:language>ja</dc:language>"
                    + "<meta property=\"rendition:layout\">pre-paginated</meta></metadata>"
                    + "<manifest>" + manifest + "</manifest>"
                    + "<spine page-progression-direction=\"rtl\">" + spine + "</spine></package>");
            put(zip, "OEBPS/nav.xhtml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                    + "<html xmlns=\"http://www.w3.org/1999/xhtml\" xmlns:epub=\"http://www.idpf.org/2007/ops\">"
                    + "<head><title>" + title + "</title></head><body><nav epub:type=\"toc\"><ol>" + nav
                    + "</ol></nav></body></html>");
            zip.close();
            return bytes.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A zip entry with a fixed time (not the request's), so a book's bytes stay the same. */
    private static ZipEntry entry(String name) {
        ZipEntry e = new ZipEntry(name);
        e.setTime(946684800000L);
        return e;
    }

    private static void put(ZipOutputStream zip, String name, String text) throws IOException {
        zip.putNextEntry(entry(name));
        zip.write(text.getBytes(StandardCharsets.UTF_8));
        zip.closeEntry();
    }
}
