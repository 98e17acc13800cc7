/*
 * Tests the download progress dialog that fetches a book sample from the local API server. A plain
 * AppCompatActivity hosts the dialog as a store screen would. The first test polls the host's
 * started-activity queue until the dialog launches the viewer, builds that viewer from the
 * captured intent, and compares the screen's centre pixel with page 1's centre pixel decoded from
 * the downloaded EPUB. The second test cancels mid-download and checks that the cancel listener
 * runs once, the download still writes its file, and no viewer is started.
 */
package com.talvoro.dialog;

import static com.talvoro.MainLooper.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.talvoro.activity.MDViewerActivity;
import com.talvoro.utils.ExStorageUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.zip.ZipFile;

import jp.velvaro.mdbooks.viewer.R;
import stubserver.ApiServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DownloadProgressBarFragmentTest {

    @Before
    public void startServer() {
        // The server is started before every test here, not once per class as in the other
        // server-backed tests.
        ApiServer.start();
    }

    private static int centerColor(View root) {
        // The view is drawn into an ARGB bitmap of its own size to get the pixels actually shown.
        // The view must already be laid out, because a zero width or height makes createBitmap
        // throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        return bitmap.getPixel(root.getWidth() / 2, root.getHeight() / 2);
    }

    @Test
    public void sampleButtonDownloadsTheSampleAndOpensItAtPageOne() throws Exception {
        AppCompatActivity store = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // As the store's sample buttons show it.
        DownloadProgressBarFragment fragment = DownloadProgressBarFragment.newInstance("B0001001",
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                });
        fragment.show(store.getSupportFragmentManager(), "BookDetailFragment");

        Intent viewer = null;
        // Settles up to 400 times and stops at the first started activity. If the download never
        // ends, viewer stays null and the next assertion reports it.
        for (int i = 0; i < 400 && viewer == null; i++) {
            settle();
            viewer = shadowOf(store).getNextStartedActivity();
        }
        assertNotNull("the viewer is started", viewer);
        assertEquals(MDViewerActivity.class.getName(), viewer.getComponent().getClassName());
        // After handing off to the viewer, the dialog has either been removed or is no longer
        // showing.
        assertTrue(fragment.getDialog() == null || !fragment.getDialog().isShowing());
        File sample = new File(ExStorageUtils.getBrowsingDir(), "B0001001.epub");
        assertTrue(sample.isFile());

        MDViewerActivity activity = Robolectric.buildActivity(MDViewerActivity.class, viewer).setup().get();
        // Forty settles give the viewer time to open the EPUB and lay out the first page before
        // its label is read.
        for (int i = 0; i < 40; i++) settle();
        assertEquals("1/3", ((TextView) activity.findViewById(R.id.overlay_page)).getText().toString());
        // The first-run guide covers the page until tapped.
        ((View) activity.findViewById(R.id.guide_icon).getParent().getParent()).performClick();
        // Unlike the viewer tests, no preference marks the guide as seen, so it appears and must
        // be dismissed before the page is visible. The extra settles let the page redraw.
        for (int i = 0; i < 10; i++) settle();
        Bitmap page1;
        try (ZipFile zip = new ZipFile(sample)) {
            page1 = BitmapFactory.decodeStream(zip.getInputStream(zip.getEntry("OEBPS/images/p001.png")));
        }
        int expected = page1.getPixel(page1.getWidth() / 2, page1.getHeight() / 2);
        int shown = centerColor(activity.getWindow().getDecorView());
        // Sums the absolute differences of the red, green and blue bytes and ignores alpha, so the
        // total runs from 0 to 765. A limit under 24 tolerates scaling and filtering; for example,
        // channel differences of 8, 8 and 7 give 23 and pass.
        int distance = Math.abs(((expected >> 16) & 0xFF) - ((shown >> 16) & 0xFF))
                + Math.abs(((expected >> 8) & 0xFF) - ((shown >> 8) & 0xFF))
                + Math.abs((expected & 0xFF) - (shown & 0xFF));
        assertTrue("page 1 shows", distance < 24);
    }

    @Test
    public void cancelTellsTheCallerOnceAndTheDownloadEndingLaterOpensNothing() {
        AppCompatActivity store = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // A one-element array lets the anonymous listener bump a count that the test can read,
        // since captured locals must be effectively final.
        final int[] cancels = {0};
        DownloadProgressBarFragment fragment = DownloadProgressBarFragment.newInstance("B0001001",
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        cancels[0]++;
                    }
                });
        fragment.show(store.getSupportFragmentManager(), "BookDetailFragment");
        settle();
        assertEquals("nothing is cancelled yet", 0, cancels[0]);
        File sample = new File(ExStorageUtils.getBrowsingDir(), "B0001001.epub");
        // Removing any earlier copy means that the file existing afterwards shows this download
        // wrote it.
        sample.delete();

        fragment.getDialog().findViewById(com.talvoro.R.id.fragment_dialog_downloading_cancel_button).performClick();
        // Waits up to 400 settles for the file to appear. The 20 settles that follow give any late
        // completion callback the chance to start a viewer, which the last assertion rules out.
        for (int i = 0; i < 400 && !sample.isFile(); i++) settle();
        for (int i = 0; i < 20; i++) settle();

        assertTrue("the download ran on", sample.isFile());
        assertEquals(1, cancels[0]);
        assertNull(shadowOf(store).getNextStartedActivity());
    }
}
