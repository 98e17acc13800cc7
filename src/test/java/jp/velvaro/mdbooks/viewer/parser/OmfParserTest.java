/*
 * Checks how OmfParser turns a fixed-layout EPUB's spine into pages and spreads, where each page's
 * image path comes from, and how the nav maps to page indexes. parse runs EpubParser to
 * completion, builds OmfParser on top of it and runs that too, idling the main looper after each
 * step. Every test builds its book with SampleEpub and reads the results back only through the
 * parser's getters.
 */
package jp.velvaro.mdbooks.viewer.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jp.velvaro.mdbooks.SampleEpub;
import jp.velvaro.mdbooks.io.ContentReader;
import jp.velvaro.mdbooks.io.ContentReaderFactory;
import jp.velvaro.mdbooks.viewer.model.PageLocator;

@RunWith(RobolectricTestRunner.class)
public class OmfParserTest {

    /**
     * This metadata marks each book here as fixed layout.
     */
    private static final String FIXED = "<meta property=\"rendition:layout\">pre-paginated</meta>";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Exception error;

    /**
     * EpubParser has to finish before OmfParser is built on it, hence the idle between the two
     * starts. error starts as a sentinel exception, so a listener that never fires fails
     * assertNull instead of passing silently.
     */
    private OmfParser parse(SampleEpub epub) throws IOException {
        ContentReader reader = ContentReaderFactory.createReader(epub.write(folder.newFile()), null);
        EpubParser epubParser = new EpubParser();
        epubParser.start(reader, null);
        shadowOf(Looper.getMainLooper()).idle();
        OmfParser parser = new OmfParser(epubParser);
        error = new IllegalStateException("not parsed");
        parser.start(reader, new Parser.Listener() {
            @Override
            public void onParsed(Parser p, Exception e) {
                error = e;
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(error);
        return parser;
    }

    /**
     * Builds manifest items p1 to pN with hrefs i/N.png. The hrefs are relative to OEBPS, so the
     * image entries must be stored as OEBPS/i/N.png.
     */
    private static String images(int count) {
        StringBuilder items = new StringBuilder();
        for (int i = 1; i <= count; i++) {
            items.append("<item id=\"p").append(i).append("\" href=\"i/").append(i)
                    .append(".png\" media-type=\"image/png\"/>");
        }
        return items.toString();
    }

    /**
     * Groups page indexes by spread index. This expects spread indexes to start at 0 and rise by
     * at most one from page to page, or get fails. The assertion also checks that each page sits
     * in getSpread at the same position it takes in the grouping.
     */
    private static List<List<Integer>> spreads(OmfParser parser) {
        List<List<Integer>> spreads = new ArrayList<>();
        for (int i = 0; i < parser.getPageCount(); i++) {
            OmfPage page = parser.getPage(i);
            if (page.getSpreadIndex() == spreads.size()) {
                spreads.add(new ArrayList<Integer>());
            }
            assertEquals(page, parser.getSpread(page.getSpreadIndex()).get(spreads.get(page.getSpreadIndex()).size()));
            spreads.get(page.getSpreadIndex()).add(page.getIndex());
        }
        return spreads;
    }

    /**
     * Seven itemrefs mixing the spread properties. p6 is linear="no", and p7 uses the
     * rendition:-prefixed center property.
     */
    private OmfParser spineOf(String direction) throws IOException {
        SampleEpub epub = new SampleEpub("application/epub+zip", FIXED, images(7),
                "<spine page-progression-direction=\"" + direction + "\">"
                        + "<itemref idref=\"p1\"/>"
                        + "<itemref idref=\"p2\" properties=\"page-spread-left\"/>"
                        + "<itemref idref=\"p3\" properties=\"page-spread-right\"/>"
                        + "<itemref idref=\"p4\" properties=\"page-spread-right\"/>"
                        + "<itemref idref=\"p5\" properties=\"page-spread-left\"/>"
                        + "<itemref idref=\"p6\" linear=\"no\"/>"
                        + "<itemref idref=\"p7\" properties=\"rendition:page-spread-center\"/>"
                        + "</spine>");
        for (int i = 1; i <= 7; i++) {
            epub.items.put("OEBPS/i/" + i + ".png", new byte[]{(byte) i});
        }
        return parse(epub);
    }

    @Test
    public void spinePairsFacingPagesInReadingDirection() throws IOException {
        OmfParser ltr = spineOf("ltr");
        assertTrue(ltr.isLeftToRight());
        // p6 is non-linear and dropped, so seven itemrefs give six pages and p7 becomes index 5.
        assertEquals(6, ltr.getPageCount());
        // Index 0 is p1, 1 to 4 are p2 to p5, and 5 is p7. In ltr, p2 on the left followed by p3
        // on the right share a spread. p4 on the right followed by p5 on the left are not paired,
        // and p1, which has no property, stands alone.
        assertEquals("[[0], [1, 2], [3], [4], [5]]", spreads(ltr).toString());
        assertEquals(PageSpread.CENTER, ltr.getPage(5).getSpread());
        // resolvedPath is the zip path: the item's href joined to the OEBPS folder.
        assertEquals("OEBPS/i/7.png", ltr.getPage(5).resolvedPath);

        OmfParser rtl = spineOf("rtl");
        assertFalse(rtl.isLeftToRight());
        // In rtl the pairing flips. p4 on the right followed by p5 on the left share a spread,
        // while p2 and p3 now stand apart.
        assertEquals("[[0], [1], [2], [3, 4], [5]]", spreads(rtl).toString());
    }

    @Test
    public void pageImageComesFromItemFallbackOrDocument() throws IOException {
        SampleEpub epub = new SampleEpub("application/epub+zip", FIXED,
                "<item id=\"a\" href=\"img/a.jpg\" media-type=\"image/jpeg\"/>"
                        + "<item id=\"b\" href=\"text/b.xhtml\" media-type=\"application/xhtml+xml\" fallback=\"bimg\"/>"
                        + "<item id=\"bimg\" href=\"img/b.png\" media-type=\"image/png\"/>"
                        + "<item id=\"c\" href=\"text/c.xhtml\" media-type=\"application/xhtml+xml\"/>"
                        + "<item id=\"d\" href=\"d.svg\" media-type=\"image/svg+xml\"/>"
                        + "<item id=\"e\" href=\"text/e.xhtml\" media-type=\"application/xhtml+xml\"/>"
                        + "<item id=\"f\" href=\"text/f.xhtml\" media-type=\"application/xhtml+xml\"/>"
                        + "<item id=\"g\" href=\"img/g.png\" media-type=\"image/png\"/>",
                "<spine><itemref idref=\"a\"/><itemref idref=\"b\"/><itemref idref=\"c\"/>"
                        + "<itemref idref=\"d\"/><itemref idref=\"e\"/><itemref idref=\"f\"/>"
                        + "<itemref idref=\"g\"/></spine>");
        epub.put("OEBPS/img/a.jpg", "a").put("OEBPS/img/b.png", "b").put("OEBPS/img/c.png", "c")
                .put("OEBPS/img/d.png", "d").put("OEBPS/img/g.png", "g")
                .put("OEBPS/text/c.xhtml", "<html xmlns=\"http://www.w3.org/1999/xhtml\"><body>"
                        + "<div><img src=\"../img/c.png\"/></div></body></html>")
                .put("OEBPS/d.svg", "<svg xmlns=\"http://www.w3.org/2000/svg\"><image href=\"img/d.png\"/></svg>")
                .put("OEBPS/text/e.xhtml", "<html><body><p>no picture</p></body></html>");
        OmfParser parser = parse(epub);

        // The page count follows the spine, so all seven itemrefs are pages even though f cannot
        // be read.
        assertEquals(7, parser.getPageCount());
        assertEquals("OEBPS/img/a.jpg", parser.getPage(0).resolvedPath);
        assertEquals("OEBPS/img/b.png", parser.getPage(1).resolvedPath);
        // ../img/c.png is resolved against OEBPS/text/, giving OEBPS/img/c.png.
        assertEquals("OEBPS/img/c.png", parser.getPage(2).resolvedPath);
        // The SVG sits directly in OEBPS, so img/d.png resolves to OEBPS/img/d.png.
        assertEquals("OEBPS/img/d.png", parser.getPage(3).resolvedPath);
        // A document with no picture still counts as a page, with an empty path.
        assertEquals("", parser.getPage(4).resolvedPath);
        // f.xhtml is not in the content: pages are checked up to it and no further.
        assertEquals(5, parser.getCheckedCount());
    }

    @Test
    public void namedDtdsAreNotFetched() throws IOException {
        // The container and the page name DTDs that are not in the book; both are read as they are.
        SampleEpub epub = new SampleEpub("application/epub+zip", FIXED,
                "<item id=\"c\" href=\"c.xhtml\" media-type=\"application/xhtml+xml\"/>",
                "<spine><itemref idref=\"c\"/></spine>");
        epub.put("META-INF/container.xml", "<?xml version=\"1.0\"?><!DOCTYPE container SYSTEM \"container.dtd\">"
                        + "<container><rootfiles><rootfile full-path=\"OEBPS/content.opf\"/></rootfiles></container>")
                .put("OEBPS/c.xhtml", "<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.1//EN\" \"xhtml11.dtd\">"
                        + "<html><body><img src=\"c.png\"/></body></html>")
                .put("OEBPS/c.png", "c");
        // The replaced container has no namespace and names a DTD that is not in the zip, yet the
        // page still resolves. c.png is resolved next to c.xhtml.
        assertEquals("OEBPS/c.png", parse(epub).getPage(0).resolvedPath);
    }

    @Test
    public void tableOfContentsComesFromTheTocNav() throws IOException {
        // Four XHTML pages, each showing its own png, plus a nav document that holds three navs.
        StringBuilder items = new StringBuilder("<item id=\"nav\" href=\"nav.xhtml\" properties=\"nav\" media-type=\"application/xhtml+xml\"/>");
        StringBuilder spine = new StringBuilder("<spine>");
        for (int i = 1; i <= 4; i++) {
            items.append("<item id=\"p").append(i).append("\" href=\"text/p").append(i)
                    .append(".xhtml\" media-type=\"application/xhtml+xml\"/>");
            spine.append("<itemref idref=\"p").append(i).append("\"/>");
        }
        SampleEpub epub = new SampleEpub("application/epub+zip", FIXED, items.toString(), spine + "</spine>");
        for (int i = 1; i <= 4; i++) {
            epub.put("OEBPS/text/p" + i + ".xhtml", "<html><body><img src=\"p" + i + ".png\"/></body></html>")
                    .put("OEBPS/text/p" + i + ".png", "png");
        }
        epub.put("OEBPS/nav.xhtml", "<html xmlns=\"http://www.w3.org/1999/xhtml\" xmlns:epub=\"http://www.idpf.org/2007/ops\"><body>"
                + "<nav epub:type=\"toc\"><ol><li><a href=\"text/p1.xhtml\">Cover</a></li>"
                + "<li><a href=\"text/p3.xhtml\">Chapter 1</a></li>"
                + "<li><a href=\"text/p2.xhtml#top\">Anchor</a></li></ol></nav>"
                + "<nav epub:type=\"landmarks\"><ol><li><a href=\"text/p4.xhtml\">Landmark</a></li></ol></nav>"
                + "<nav><ol><li><a href=\"text/p4.xhtml\">Last</a></li></ol></nav>"
                + "</body></html>");
        OmfParser parser = parse(epub);

        List<String> toc = new ArrayList<>();
        for (PageLocator locator : parser.getTableOfContents()) {
            toc.add(locator.getPageIndex() + ":" + locator.getText());
        }
        // Each number is the spine index of the document the entry links to. The landmarks entry
        // is left out, the entry from the untyped nav is kept, and the p2.xhtml#top entry is
        // dropped.
        assertEquals("[0:Cover, 2:Chapter 1, 3:Last]", toc.toString());
    }
}
