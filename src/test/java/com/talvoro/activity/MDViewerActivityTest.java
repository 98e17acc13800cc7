/*
 * Drives the book viewer activity under Robolectric with a generated three-page comic EPUB written
 * to a temporary folder. It checks that a chosen page and a bookmark survive closing and
 * reopening, and that moving to the last page brings up a dialog whose back button finishes the
 * activity. It also checks that a missing file finishes the activity with a toast. The open helper
 * marks the flick guide as seen before building the activity, and settle then gives background
 * loading time to post its results to the main looper.
 */
package com.talvoro.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.widget.SeekBar;
import android.widget.TextView;

import com.talvoro.models.BookStorage;
import com.talvoro.utils.MDViewingBookImpl;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

import jp.velvaro.mdbooks.SampleEpub;
import jp.velvaro.mdbooks.viewer.R;
import jp.velvaro.mdbooks.viewer.widget.ToggleImageButton;

@RunWith(RobolectricTestRunner.class)
public class MDViewerActivityTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Alternates a real sleep with idling the paused main looper for 100 ms of virtual time,
     * twenty times over, which is about 400 ms of wall time per call. Work on background threads
     * gets real time to finish, and the main-thread callbacks it posts then get run; idling alone
     * would not wait for those threads.
     */
    private static void settle() {
        for (int i = 0; i < 20; i++) {
            try { Thread.sleep(20); } catch (InterruptedException ignored) { }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /** Opens the book as the bookshelf does, the flick guide seen before. */
    private static ActivityController<MDViewerActivity> open(MDViewingBookImpl book) {
        Context context = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so the flag is already stored when the activity starts
        // reading preferences a line later.
        context.getSharedPreferences("MDBViewerGuide", Context.MODE_PRIVATE).edit()
                .putBoolean("UniversalFlick", true).commit();
        Intent intent = MDViewerActivity.createIntent(context, book, false, null);
        ActivityController<MDViewerActivity> controller = Robolectric.buildActivity(MDViewerActivity.class, intent).setup();
        settle();
        return controller;
    }

    private static String pageLabel(MDViewerActivity activity) {
        return ((TextView) activity.findViewById(R.id.overlay_page)).getText().toString();
    }

    @Test
    public void bookmarkAndLastPageAreKeptAcrossReopen() throws Exception {
        File file = SampleEpub.comic(3).write(folder.newFile("book.epub"));
        ActivityController<MDViewerActivity> controller = open(new MDViewingBookImpl("B0001001", null, file.getPath()));
        MDViewerActivity activity = controller.get();
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.overlay_seekbar);
        // Seek progress is zero-based while the label is one-based: progress 1 in a three-page
        // book gives "2/3". Passing fromUser true makes the call look like a drag by the user.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1, true);
        settle();
        assertEquals("2/3", pageLabel(activity));
        activity.findViewById(R.id.overlay_bookmark).performClick();
        // Running the lifecycle down to destroy is what gives the activity its chance to store the
        // current page before the same book id is opened again.
        controller.pause().stop().destroy();

        activity = open(new MDViewingBookImpl("B0001001", null, file.getPath())).get();
        assertEquals("2/3", pageLabel(activity));
        assertTrue(((ToggleImageButton) activity.findViewById(R.id.overlay_bookmark)).isChecked());
        // Exactly one stored bookmark for the id shows that the single click added one, rather
        // than none or a duplicate.
        assertEquals(1, new BookStorage("B0001001").getBookmarks().size());
    }

    @Test
    public void lastPageOffersToGoBack() throws Exception {
        File file = SampleEpub.comic(3).write(folder.newFile("book.epub"));
        MDViewerActivity activity = open(new MDViewingBookImpl("B0001001", null, file.getPath())).get();
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.overlay_seekbar);
        // Progress 2 is the third and last page of the three-page comic.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2, true);
        settle();

        DialogFragment end = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("EndViewer");
        end.getDialog().findViewById(com.talvoro.R.id.fragment_dialog_endview_back_button).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void unreadableBookFileEndsTheViewerWithAMessage() {
        // A path under the temporary root that is never created, so the book file does not exist.
        MDViewerActivity activity = open(new MDViewingBookImpl("B0001001", null, folder.getRoot() + "/none.epub")).get();
        assertTrue(activity.isFinishing());
        assertNotNull(ShadowToast.getTextOfLatestToast());
    }
}
