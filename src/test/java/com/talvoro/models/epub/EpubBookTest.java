/*
 * Checks how EPUB packages are read. EpubBook.load reads a template book and exposes the manifest
 * items as files and the spine entries as pages, with each page pointing back into the file list
 * by index. The second test drives EpubOpfParser directly on an OPF written to the cache
 * directory.
 */
package com.talvoro.models.epub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EpubBookTest {

    @Test
    public void readsTemplateItemsAndSpine() {
        Context context = RuntimeEnvironment.getApplication();
        EpubBook book = new EpubBook();

        assertTrue(book.load(context));

        List<EpubItem> files = book.getFiles();
        assertEquals(4, files.size());
        assertEquals("p-cover", files.get(1).getIdentifier());
        assertEquals("xhtml/p-cover.xhtml", files.get(1).getHref());
        assertEquals("application/xhtml+xml", files.get(1).getMediaType());
        assertEquals("svg", files.get(1).getProperties());

        List<EpubPage> pages = book.getPages();
        assertEquals(3, pages.size());
        assertEquals("p-001", pages.get(1).getIdref());
        assertEquals("page-spread-left", pages.get(1).getProperties());
        // The page's file index, 2, is a position in getFiles, and the page's href is expected to
        // match that item's href.
        assertEquals(2, pages.get(1).getFileIndex());
        assertEquals("xhtml/p-001.xhtml", pages.get(1).getHref());
        // loadHtmlAt returns the XHTML text at the given index, here the page titled p-002.
        assertTrue(book.loadHtmlAt(2).contains("<title>p-002</title>"));
        // The base URL is the directory of the XHTML files, so relative links in loaded pages
        // resolve against it.
        assertTrue(book.getBaseUrl().endsWith("/epubs/item/xhtml/"));
    }

    @Test
    public void readsItemAttributesWhenElementsAreNotSelfClosed() throws Exception {
        // The elements use explicit closing tags instead of self-closing ones, so the parser must
        // read attributes from start tags either way.
        File opf = new File(RuntimeEnvironment.getApplication().getCacheDir(), "open.opf");
        Files.write(opf.toPath(), ("<package><manifest>"
                + "<item id=\"p1\" href=\"xhtml/p1.xhtml\" media-type=\"application/xhtml+xml\"></item>"
                + "</manifest><spine page-progression-direction=\"ltr\">"
                + "<itemref idref=\"p1\" linear=\"yes\"></itemref>"
                + "</spine></package>").getBytes(StandardCharsets.UTF_8));
        EpubOpfParser parser = new EpubOpfParser();

        parser.parse(opf.getPath());

        assertEquals("p1", parser.getFiles().get(0).getIdentifier());
        assertEquals("xhtml/p1.xhtml", parser.getPages().get(0).getHref());
    }
}
