/*
 * Assembles EPUB zips in memory for tests. The constructor adds mimetype, a container pointing at
 * OEBPS/content.opf and a package document built from the given pieces. put and the public items
 * map add or replace entries, and write stores them in order. comic builds a complete fixed-layout
 * book with its own nav and colored page images, and png draws those images with AWT.
 */
package jp.velvaro.mdbooks;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

/**
 * Builds small EPUB files for tests: the container points at OEBPS/content.opf.
 */
public class SampleEpub {

    /**
     * Entries are keyed by zip path and kept in insertion order, so write stores them in the order
     * they were first added. Putting a path that already exists replaces its bytes but keeps its
     * place, which is how tests swap content.opf or container.xml after construction.
     */
    public final Map<String, byte[]> items = new LinkedHashMap<>();

    public SampleEpub(String mimetype, String metadata, String manifest, String spine) {
        put("mimetype", mimetype);
        put("META-INF/container.xml", "<?xml version=\"1.0\"?><container version=\"1.0\" "
                + "xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\"><rootfiles>"
                + "<rootfile full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/>"
                + "</rootfiles></container>");
        // metadata and manifest are wrapped in their elements, but spine is appended exactly as
        // given. Callers therefore pass the whole spine element, tags included, such as
        // "<spine/>".
        put("OEBPS/content.opf", "<?xml version=\"1.0\"?><package xmlns=\"http://www.idpf.org/2007/opf\" "
                + "version=\"3.0\"><metadata>" + metadata + "</metadata><manifest>" + manifest
                + "</manifest>" + spine + "</package>");
    }

    /**
     * A fixed-layout book of page images OEBPS/images/pN.png, one spine item and one contents entry
     * ("Chapter N") each.
     */
    public static SampleEpub comic(int pages) throws IOException {
        StringBuilder manifest = new StringBuilder(
                "<item id=\"nav\" href=\"nav.xhtml\" properties=\"nav\" media-type=\"application/xhtml+xml\"/>");
        StringBuilder toc = new StringBuilder("<html><body><nav><ol>");
        StringBuilder spine = new StringBuilder("<spine page-progression-direction=\"ltr\">");
        // Pages are numbered from 1. With pages = 3 this adds manifest items p1 to p3, itemrefs p1
        // to p3 and contents entries "Chapter 1" to "Chapter 3", each linking straight to its
        // image.
        for (int i = 1; i <= pages; i++) {
            manifest.append("<item id=\"p").append(i).append("\" href=\"images/p").append(i)
                    .append(".png\" media-type=\"image/png\"/>");
            spine.append("<itemref idref=\"p").append(i).append("\"/>");
            toc.append("<li><a href=\"images/p").append(i).append(".png\">Chapter ").append(i).append("</a></li>");
        }
        SampleEpub epub = new SampleEpub("application/epub+zip",
                "<meta property=\"rendition:layout\">pre-paginated</meta>", manifest.toString(),
                spine.append("</spine>").toString());
        epub.put("OEBPS/nav.xhtml", toc.append("</ol></nav></body></html>").toString());
        for (int i = 1; i <= pages; i++) {
            // Hues step evenly by i/pages, so three pages get hues 1/3, 2/3 and 1. A hue of 1
            // wraps round to the same red as 0, and each page still gets its own color.
            epub.items.put("OEBPS/images/p" + i + ".png", png(60, 90, Color.getHSBColor(i / (float) pages, 0.6f, 0.9f)));
        }
        return epub;
    }

    public SampleEpub put(String path, String text) {
        // Text is stored as UTF-8 bytes. Binary content is put into items directly instead.
        items.put(path, text.getBytes(StandardCharsets.UTF_8));
        return this;
    }

    public File write(File file) throws IOException {
        // Returns the same file so a call can go straight from write into a reader.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            for (Map.Entry<String, byte[]> item : items.entrySet()) {
                zip.putNextEntry(new ZipEntry(item.getKey()));
                zip.write(item.getValue());
                zip.closeEntry();
            }
        }
        return file;
    }

    public static byte[] png(int width, int height, Color color) throws IOException {
        // TYPE_INT_RGB has no alpha, so the page is fully opaque in the given color.
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, width, height);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
