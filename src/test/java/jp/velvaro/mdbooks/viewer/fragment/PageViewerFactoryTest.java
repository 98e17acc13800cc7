/*
 * Checks which PageViewerFragment PageViewerFactory picks for a book, and the reason it gives when
 * it refuses one. pick builds a one-page EPUB with the given mimetype and metadata, starts the
 * factory and idles the main looper so the listener can run. assertFixed and assertRejected then
 * read the fragment and the exception that the listener stored.
 */
package jp.velvaro.mdbooks.viewer.fragment;

import static org.junit.Assert.assertEquals;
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

import jp.velvaro.mdbooks.SampleEpub;
import jp.velvaro.mdbooks.io.ContentReaderFactory;
import jp.velvaro.mdbooks.viewer.exception.NotSupportedContentException;
import jp.velvaro.mdbooks.viewer.omf.PageFragment;

@RunWith(RobolectricTestRunner.class)
public class PageViewerFactoryTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Holds the fragment and the exception from the last onResult call. It is reset to null before
     * each start, so a result left over from an earlier pick is never read.
     */
    private Object[] result;

    private Object[] pick(String mimetype, String metadata) throws IOException {
        SampleEpub epub = new SampleEpub(mimetype, metadata,
                "<item id=\"p1\" href=\"p1.png\" media-type=\"image/png\"/>",
                "<spine><itemref idref=\"p1\"/></spine>");
        epub.items.put("OEBPS/p1.png", new byte[]{1});
        result = null;
        new PageViewerFactory().start(ContentReaderFactory.createReader(epub.write(folder.newFile()), null),
                new PageViewerFactory.Listener() {
                    @Override
                    public void onResult(PageViewerFragment fragment, Exception e) {
                        result = new Object[]{fragment, e};
                    }
                });
        // Idling the main looper lets the pending listener call run before result is returned. If
        // it never runs, result stays null and the caller fails on r[0].
        shadowOf(Looper.getMainLooper()).idle();
        return result;
    }

    private void assertFixed(String metadata) throws IOException {
        Object[] r = pick("application/epub+zip", metadata);
        assertTrue(metadata, r[0] instanceof PageFragment);
        assertNull(r[1]);
    }

    private void assertRejected(NotSupportedContentException.Detail detail, String mimetype, String metadata)
            throws IOException {
        Object[] r = pick(mimetype, metadata);
        assertNull(r[0]);
        // The Detail tells why the book was refused. A wrong mimetype and a reflowable layout are
        // told apart even when both lead to a null fragment.
        assertEquals(metadata, detail, ((NotSupportedContentException) r[1]).getDetail());
    }

    @Test
    public void fixedLayoutEpubGetsThePageViewer() throws IOException {
        // Any one of the three markers alone makes the book fixed layout: a pre-paginated
        // rendition:layout, a book-type of comic, or an omf:version meta.
        assertFixed("<meta property=\"rendition:layout\">pre-paginated</meta>");
        assertFixed("<meta name=\"book-type\" content=\"comic\"/>");
        assertFixed("<meta property=\"omf:version\">1</meta>");
    }

    @Test
    public void otherContentIsRejectedWithItsReason() throws IOException {
        String fixed = "<meta property=\"rendition:layout\">pre-paginated</meta>";
        // The mimetype must match exactly, so one trailing newline is enough to make it unknown.
        assertRejected(NotSupportedContentException.Detail.UNKNOWN_MIMETYPE, "application/epub+zip\n", fixed);
        assertRejected(NotSupportedContentException.Detail.UNKNOWN_MIMETYPE, "application/zip", fixed);
        // Empty metadata has none of the three markers, so the book is taken as reflowable.
        assertRejected(NotSupportedContentException.Detail.UNSUPPORTED_REFLOW, "application/epub+zip", "");
        // The first meta of the three kinds decides.
        assertRejected(NotSupportedContentException.Detail.UNSUPPORTED_REFLOW, "application/epub+zip",
                "<meta property=\"rendition:layout\">reflowable</meta><meta property=\"omf:version\">1</meta>");
        // The book-type novel meta comes before the pre-paginated one, so it decides and the book
        // is refused.
        assertRejected(NotSupportedContentException.Detail.UNSUPPORTED_REFLOW, "application/epub+zip",
                "<meta name=\"book-type\" content=\"novel\"/>" + fixed);
    }
}
