/*
 * Drives ViewerFragment end to end under Robolectric with native graphics. Each test opens a
 * three-page comic EPUB in a fresh activity, then taps, drags seek bars or clicks overlay buttons.
 * It checks both the page label and the colors actually drawn. StoredBook and CountingBook swap in
 * storage and a content reader whose state lives in static fields, so tests reset those fields
 * before opening. settle follows every action so that posted work and background loading can
 * finish before anything is checked.
 */
package jp.velvaro.mdbooks.viewer.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.support.v4.view.ViewPager;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.awt.Color;
import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Map;

import jp.velvaro.mdbooks.SampleEpub;
import jp.velvaro.mdbooks.io.ContentReader;
import jp.velvaro.mdbooks.viewer.BaseBook;
import jp.velvaro.mdbooks.viewer.Book;
import jp.velvaro.mdbooks.viewer.R;
import jp.velvaro.mdbooks.viewer.model.BaseBookmark;
import jp.velvaro.mdbooks.viewer.model.BasePageLocator;
import jp.velvaro.mdbooks.viewer.model.BaseStorage;
import jp.velvaro.mdbooks.viewer.model.PageLocator;
import jp.velvaro.mdbooks.viewer.model.Storage;
import jp.velvaro.mdbooks.viewer.widget.ToggleImageButton;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewerFragmentTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private AppCompatActivity activity;
    private ActivityController<AppCompatActivity> controller;
    private File file;

    /**
     * A book whose storage has a last page read, records the one saved and keeps bookmarks.
     */
    static class StoredBook extends BaseBook {
        /**
         * These fields are static so a test can set them before the viewer creates its storage and
         * read them afterwards. They also carry over between tests, so each test that depends on
         * them sets or clears them first.
         */
        static PageLocator lastPage;
        /**
         * Written only by setLastPage. Tests read it after pausing to see which page the viewer
         * saved.
         */
        static PageLocator savedPage;
        /**
         * Bookmarks are matched by building a new one from the page index alone. contains and
         * remove therefore find an entry only if two BaseBookmarks built from the same index
         * compare equal.
         */
        static final ArrayList<BaseBookmark> bookmarks = new ArrayList<>();

        StoredBook(String path) {
            super(path, null);
        }

        @Override
        public Storage createStorage() {
            return new BaseStorage() {
                @Override
                public PageLocator getLastPage() {
                    return lastPage;
                }

                @Override
                public void setLastPage(PageLocator page) {
                    savedPage = page;
                }

                @Override
                public ArrayList<BaseBookmark> getBookmarks() {
                    // Returns a copy, so the viewer gets a snapshot rather than the shared list
                    // itself.
                    return new ArrayList<>(bookmarks);
                }

                @Override
                public boolean hasBookmark(PageLocator page) {
                    return bookmarks.contains(BaseBookmark.builder().pageIndex(page.getPageIndex()).build());
                }

                @Override
                public void addBookmark(PageLocator page) {
                    bookmarks.add(BaseBookmark.builder().pageIndex(page.getPageIndex()).build());
                }

                @Override
                public void removeBookmark(PageLocator page) {
                    bookmarks.remove(BaseBookmark.builder().pageIndex(page.getPageIndex()).build());
                }

                @Override
                public boolean isMarkable() {
                    // Returning true lets the viewer offer bookmarking for this book, which the
                    // bookmark test needs.
                    return true;
                }
            };
        }
    }

    /**
     * A book whose reader counts the page images' streams that are open.
     */
    static class CountingBook extends BaseBook {
        /**
         * Goes up each time a .png stream is handed out and down each time one is closed. A value
         * of 0 after reading therefore means every page stream was closed.
         */
        static int openPages;

        CountingBook(String path) {
            super(path, null);
        }

        @Override
        public ContentReader createContentReader() throws IOException {
            final ContentReader reader = super.createContentReader();
            // Every ContentReader call is forwarded to the real reader. Only the results described
            // below are wrapped.
            return (ContentReader) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{ContentReader.class},
                    (proxy, method, args) -> {
                        Object result = method.invoke(reader, args);
                        // The result is checked first, so args is read only for calls that
                        // returned a stream. Streams whose path does not end in .png, such as the
                        // package or nav documents, are passed through uncounted.
                        if (!(result instanceof InputStream) || !args[0].toString().endsWith(".png")) {
                            return result;
                        }
                        openPages++;
                        return new FilterInputStream((InputStream) result) {
                            @Override
                            public void close() throws IOException {
                                // The count drops before the real close, so it is lowered even if
                                // closing the underlying stream throws.
                                openPages--;
                                super.close();
                            }
                        };
                    });
        }
    }

    @Before
    public void writeSample() throws Exception {
        // Writes a fresh three-page comic before each test. Its pages have HSB hues 1/3, 2/3 and
        // 1, so each page shows a different color.
        file = SampleEpub.comic(3).write(folder.newFile("sample.epub"));
    }

    private void open(Book book) throws InterruptedException {
        open(book, true);
    }

    /**
     * guideSeen is written to the preferences before the fragment is added, so the value is
     * already in place when the viewer looks for it. Passing false makes the flick guide appear.
     */
    private void open(Book book, boolean guideSeen) throws InterruptedException {
        controller = Robolectric.buildActivity(AppCompatActivity.class);
        activity = controller.get();
        // The theme is set before setup, so the activity's views are built with it.
        activity.setTheme(R.style.MDViewerTheme);
        // The flick guide was seen before.
        activity.getSharedPreferences("MDBViewerGuide", Context.MODE_PRIVATE).edit()
                .putBoolean("UniversalFlick", guideSeen).commit();
        controller.setup();
        // commitNow adds the fragment synchronously, so its views exist as soon as this returns.
        // settle then lets the first page load and draw.
        activity.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, ViewerFragment.newInstance(book, null))
                .commitNow();
        settle();
    }

    private String pageLabel() {
        return ((TextView) activity.findViewById(R.id.overlay_page)).getText().toString();
    }

    /**
     * Searches depth first for the first view of the type that is shown, skipping hidden ones. It
     * returns null when none is visible, which tests use to check that a panel has closed.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view) && view.isShown()) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T list = find(((ViewGroup) view).getChildAt(i), type);
                if (list != null) {
                    return list;
                }
            }
        }
        return null;
    }

    /**
     * Runs twenty rounds of advancing the main looper by 100 ms and sleeping 20 ms, 2 seconds of
     * looper time in all. The sleeps give other threads real time to post their results, and the
     * next idle runs what they posted.
     */
    private void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    /**
     * Draws the whole decor view into a bitmap and samples the middle row at fraction x of the
     * width. On a 480-pixel-wide view, x = 0.5 reads column 240. Masking with 0xFFFFFF drops alpha
     * so that only RGB is compared.
     */
    private int colorAt(float x) {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        return bitmap.getPixel((int) (root.getWidth() * x), root.getHeight() / 2) & 0xFFFFFF;
    }

    /**
     * Whether the page's color shows across the screen, or at the given points (pages are decoded
     * as RGB_565).
     */
    private void assertShows(int page, float... points) {
        // Uses the same hue formula as SampleEpub.comic for three pages, so page 3 gets hue 1, the
        // same red as hue 0.
        Color expected = Color.getHSBColor(page / 3f, 0.6f, 0.9f);
        // With no points given, it samples near the left edge, the center and the right edge to
        // check that the page fills the width.
        for (float x : points.length > 0 ? points : new float[]{0.05f, 0.5f, 0.95f}) {
            Color actual = new Color(colorAt(x));
            // The distance is the sum of the three channel differences. Decoding to RGB_565
            // truncates up to 7 of red, 3 of green and 7 of blue, 17 at most, so a limit of 24
            // leaves a little room for scaling.
            int distance = Math.abs(expected.getRed() - actual.getRed())
                    + Math.abs(expected.getGreen() - actual.getGreen())
                    + Math.abs(expected.getBlue() - actual.getBlue());
            assertTrue("page " + page + " expected at " + x + ", shown " + actual, distance < 24);
        }
    }

    /**
     * Sends a down and an up at the same point 50 ms apart, with no movement in between, so the
     * viewer gets a tap rather than a drag.
     */
    private void tap(float x, float y) throws InterruptedException {
        View pages = activity.findViewById(R.id.mdb_page_viewer);
        long now = SystemClock.uptimeMillis();
        pages.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        pages.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        settle();
    }

    @Test
    public void showsFirstPageAndTurnsByEdgeTapAndSeekBars() throws Exception {
        open(new BaseBook(file.getPath(), null));
        assertEquals("1/3", pageLabel());
        assertShows(1);

        View pages = activity.findViewById(R.id.mdb_page_viewer);
        // A tap 5 pixels from the right edge turns forward, since the comic's spine is left to
        // right.
        tap(pages.getWidth() - 5, pages.getHeight() / 2);

        assertEquals("2/3", pageLabel());
        assertShows(2);

        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.overlay_seekbar);
        // Calling the listener directly with fromUser true acts like a user drag. Progress is
        // 0-based, so progress 2 means page 3.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2, true);
        settle();
        assertEquals("3/3", pageLabel());
        assertShows(3);

        // The vertical bar scrolls the background view, and the pages follow when it stops.
        seekBar = (SeekBar) activity.findViewById(R.id.overlay_vertical_seekbar);
        // Progress 0 on the vertical bar brings the book back to page 1.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 0, true);
        settle();
        assertEquals("1/3", pageLabel());
        assertShows(1);
    }

    @Test
    public void pageStreamsAreClosedOnceRead() throws Exception {
        CountingBook.openPages = 0;
        // Opening the book and turning to page 2 decodes more than one image. The count must still
        // be 0 afterwards, which shows that no page stream is left open after decoding.
        open(new CountingBook(file.getPath()));
        View pages = activity.findViewById(R.id.mdb_page_viewer);
        tap(pages.getWidth() - 5, pages.getHeight() / 2);
        assertShows(2);
        assertEquals(0, CountingBook.openPages);
    }

    @Test
    public void opensAtLastPageReadAndSavesTheCurrentPage() throws Exception {
        // Page indexes are 0-based, so index 2 shows as the label 3/3.
        StoredBook.lastPage = BasePageLocator.builder().pageIndex(2L).build();
        open(new StoredBook(file.getPath()));
        assertEquals("3/3", pageLabel());
        assertShows(3);

        // A tap 5 pixels from the left edge turns back one page, from 3 to 2.
        tap(5, activity.findViewById(R.id.mdb_page_viewer).getHeight() / 2);
        assertShows(2);
        // Pausing the activity is what makes the viewer save the page. Page 2 is saved as index 1.
        controller.pause();
        assertEquals(Long.valueOf(1), StoredBook.savedPage.getPageIndex());
    }

    @Test
    public void contentsEntryJumpsToItsPage() throws Exception {
        open(new BaseBook(file.getPath(), null));
        // The index button opens the contents panel inside inset_frame.
        activity.findViewById(R.id.overlay_index).performClick();
        settle();
        ListView toc = find(activity.findViewById(R.id.inset_frame), ListView.class);
        // Each contents row is a map that holds the entry's text under "Title". Position 2 is the
        // third nav entry, "Chapter 3".
        assertEquals("Chapter 3", ((Map<?, ?>) toc.getItemAtPosition(2)).get("Title"));

        toc.performItemClick(null, 2, 2);
        settle();

        // Picking an entry closes the panel, so no shown ListView is left to find.
        assertEquals(null, find(activity.findViewById(R.id.inset_frame), ListView.class));
        assertEquals("3/3", pageLabel());
        assertShows(3);
    }

    @Test
    public void landscapeKeepsTheBookAndTurnsSpreadModeOn() throws Exception {
        open(new BaseBook(file.getPath(), null));
        ToggleImageButton spread = (ToggleImageButton) activity.findViewById(R.id.overlay_spread);
        assertFalse(spread.isChecked());

        // "+land" adds the landscape qualifier. configurationChange applies it, and the activity
        // is then fetched again so later lookups use the current one.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        activity = controller.visible().get();
        settle();

        // The button is looked up again because the views from before the change may have been
        // replaced.
        spread = (ToggleImageButton) activity.findViewById(R.id.overlay_spread);
        assertTrue(spread.isChecked());
        assertEquals("1/3", pageLabel());
        // A page of its own is centered in the spread.
        assertShows(1, 0.5f);
    }

    @Test
    public void verticalBarInSpreadModeShowsThePagesSpread() throws Exception {
        // Pages 1 and 2 face each other, page 3 stands alone.
        SampleEpub epub = SampleEpub.comic(3);
        // Only itemrefs end with an id followed by "/>", so these replacements mark p1 as the left
        // page and p2 as the right page while leaving the manifest items alone.
        epub.put("OEBPS/content.opf", new String(epub.items.get("OEBPS/content.opf"), "UTF-8")
                .replace("\"p1\"/>", "\"p1\" properties=\"page-spread-left\"/>")
                .replace("\"p2\"/>", "\"p2\" properties=\"page-spread-right\"/>"));
        open(new BaseBook(epub.write(folder.newFile("spreads.epub")).getPath(), null));
        // Switching spread mode on brings up its guide, which has to be dismissed before the bar
        // can be dragged.
        activity.findViewById(R.id.overlay_spread).performClick();
        settle();
        // The spread-mode guide is tapped away.
        ((View) activity.findViewById(R.id.guide_icon).getParent().getParent()).performClick();
        settle();

        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.overlay_vertical_seekbar);
        // In spread mode, progress 2 on the vertical bar still reaches page 3. Sampling only the
        // center checks that it is drawn on its own in the middle.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2, true);
        settle();
        assertEquals("3/3", pageLabel());
        assertShows(3, 0.5f);
    }

    @Test
    public void bookmarkTogglesPerPageAndItsListJumps() throws Exception {
        // Both statics are reset, so the book opens at page 1 with no bookmarks from an earlier
        // test.
        StoredBook.lastPage = null;
        StoredBook.bookmarks.clear();
        open(new StoredBook(file.getPath()));
        View pages = activity.findViewById(R.id.mdb_page_viewer);
        ToggleImageButton bookmark = (ToggleImageButton) activity.findViewById(R.id.overlay_bookmark);
        // Turns to page 2 first, so the bookmark is stored under index 1.
        tap(pages.getWidth() - 5, pages.getHeight() / 2);

        // Clicking the toggle stores one bookmark for the current page. The toggle's state follows
        // the page, so it reads unchecked again after going back to page 1.
        bookmark.performClick();
        assertTrue(bookmark.isChecked());
        assertEquals(1, StoredBook.bookmarks.size());
        tap(5, pages.getHeight() / 2);
        assertFalse(bookmark.isChecked());

        activity.findViewById(R.id.overlay_index).performClick();
        settle();
        ((ViewPager) find(activity.findViewById(R.id.inset_frame), ViewPager.class)).setCurrentItem(1);
        settle();
        GridView grid = find(activity.findViewById(R.id.inset_frame), GridView.class);
        assertEquals(1, grid.getCount());
        // The grid has only the page 2 bookmark. Clicking it jumps there, and the toggle shows
        // checked because that page is bookmarked.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        settle();

        assertEquals("2/3", pageLabel());
        assertShows(2);
        assertTrue(bookmark.isChecked());
        // Clicking the toggle on a bookmarked page removes the bookmark, leaving the list empty.
        bookmark.performClick();
        assertEquals(0, StoredBook.bookmarks.size());
    }

    @Test
    public void flickGuideShowsOnceUntilTapped() throws Exception {
        // Opens with the guide preference false, so the flick guide is shown.
        open(new BaseBook(file.getPath(), null), false);
        View guide = activity.findViewById(R.id.guide_icon);
        assertTrue(guide.isShown());
        // The preference is already true while the guide is still on screen, so the guide is
        // recorded as seen when it appears, not when it is dismissed.
        assertTrue(activity.getSharedPreferences("MDBViewerGuide", Context.MODE_PRIVATE)
                .getBoolean("UniversalFlick", false));

        ((View) guide.getParent().getParent()).performClick();
        settle();
        // After the tap the guide's views are removed from the hierarchy, not just hidden.
        assertEquals(null, activity.findViewById(R.id.guide_icon));
    }
}
