/*
 * Drives the free-time viewer activity with native graphics, so decoded pages hold real pixels.
 * setUp writes a book file with three pages coloured red, green and blue, and tests identify the
 * shown page by its pixel colour and by the page label. open builds and resumes the activity;
 * settle alternates real sleeps with looper idling so decoding threads finish; tap sends a touch
 * and then draws the window so the pager's scroll completes. The "timer" preference sets the
 * reading time each test starts with.
 */
package com.talvoro.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.talvoro.R;
import com.talvoro.TimerManager;
import com.talvoro.ViewerFragment;
import com.talvoro.item.BookItem;
import com.talvoro.utils.RecoverySchedule;
import com.talvoro.utils.Utility;
import com.talvoro.viewer.ZbookFiles;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.time.Duration;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class FreetimeViewerActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private BookItem book;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        book = new BookItem();
        book.bookId = 7;
        book.titleKey = "t1";
        book.title = "Title";
        // Pages in order red, green, blue; shownColor compares against these.
        ZbookFiles.write(new File(Utility.getBookFilePath(context, book.titleKey, book.bookId, 1)),
                Color.RED, Color.GREEN, Color.BLUE);
    }

    @After
    public void stopTimer() {
        // The manager is one shared instance, so a running countdown or a listener would otherwise
        // carry into the next test.
        TimerManager.getInstance().stop(context);
        TimerManager.getInstance().removeAllListeners();
    }

    private void setRemaining(long millis) {
        // The same preference TimerManager loads the remaining time from; commit writes it before
        // the activity opens.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("timer", millis).commit();
    }

    private ActivityController<FreetimeViewerActivity> open() {
        ActivityController<FreetimeViewerActivity> controller = Robolectric.buildActivity(
                FreetimeViewerActivity.class, FreetimeViewerActivity.createIntent(context, book)).setup();
        settle();
        return controller;
    }

    /** Lets the page decoding threads finish and the main looper run what they post. */
    private static void settle() {
        // Twenty rounds of idling plus a 20 ms real sleep give decoding threads about 400 ms of
        // wall time; the final idleFor then runs tasks posted with delays of up to 400 ms on the
        // fake clock.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(20); } catch (InterruptedException e) { return; }
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    private static AlertDialog trialDialog() {
        // The latest dialog the shadow recorded; it must exist and still be showing.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static ViewerFragment viewer(FreetimeViewerActivity activity) {
        return (ViewerFragment) activity.getSupportFragmentManager().findFragmentByTag("Viewer");
    }

    private static int shownColor(FreetimeViewerActivity activity) {
        ImageView image = (ImageView) currentImage(activity);
        // Decoding may lag, so it settles up to 100 more times until the image has a drawable,
        // then reads the colour at pixel (5, 5).
        for (int i = 0; i < 100 && image.getDrawable() == null; i++) settle();
        return ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(5, 5);
    }

    private static void tap(View view, float x) {
        long t = SystemClock.uptimeMillis();
        // A down and an up at the same point 50 ms apart make a tap at height 100.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, 100, 0));
        settle();
        // the pager finishes its smooth scroll as it is drawn
        View root = view.getRootView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
        // Twenty draws, each followed by 50 ms of fake time, give the scroll one second to finish.
        for (int i = 0; i < 20; i++) {
            root.draw(canvas);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        settle();
    }

    private static String pageLabel(FreetimeViewerActivity activity) {
        // The two labels are joined, so the page number and the total read as one string such as
        // "1/ 5".
        return ((TextView) activity.findViewById(R.id.pageNum)).getText() + ""
                + ((TextView) activity.findViewById(R.id.totalPageNum)).getText();
    }

    @Test
    public void opensTheBookAndTurnsPagesWithTapsAndSeekBar() {
        setRemaining(30 * 60 * 1000L);
        FreetimeViewerActivity activity = open().get();
        // Accepting the trial prompt starts the countdown, which the running check below confirms.
        trialDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();

        // 3 image pages, the preroll ad and the last page
        assertEquals("1/ 5", pageLabel(activity));
        assertEquals(Color.RED, shownColor(activity));
        assertTrue(TimerManager.getInstance().isRunning());

        // the left side turns to the next page (right-to-left reading), the right side back
        tap(currentImage(activity), 20);
        assertEquals("2/ 5", pageLabel(activity));
        assertEquals(Color.GREEN, shownColor(activity));
        // x = 700 lies near the right end of the 720 px width, turning back to page 1.
        tap(currentImage(activity), 700);
        assertEquals("1/ 5", pageLabel(activity));

        // the middle toggles the toolbars
        boolean shown = activity.getSupportActionBar().isShowing();
        // 360 is half of 720 px, the centre of the page.
        tap(currentImage(activity), 360);
        assertEquals(!shown, activity.getSupportActionBar().isShowing());

        // dragging the seek bar to its middle goes to page 3
        SeekBar seekBar = activity.findViewById(R.id.seekBar);
        // Half the seek bar's width lands on the middle of five positions, page 3.
        tap(seekBar, seekBar.getWidth() / 2f);
        assertEquals("3/ 5", pageLabel(activity));
        assertEquals(Color.BLUE, shownColor(activity));
    }

    private static View currentImage(FreetimeViewerActivity activity) {
        // The page on screen is the child fragment that is resumed, has a view and has the
        // user-visible hint set; get() throws if none matches, which fails the test.
        return viewer(activity).getChildFragmentManager().getFragments().stream()
                .filter(f -> f.isResumed() && f.getView() != null && f.getUserVisibleHint())
                .findFirst().get().getView().findViewById(R.id.imageView);
    }

    @Test
    public void lastPageIsRememberedPerBook() {
        setRemaining(30 * 60 * 1000L);
        ActivityController<FreetimeViewerActivity> controller = open();
        trialDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        tap(currentImage(controller.get()), 20);
        // The full teardown runs before the stored page is read, so the value checked is what the
        // activity wrote while closing.
        controller.pause().stop().destroy();

        assertEquals(2, book.getLastPage(context));
        BookItem other = new BookItem();
        other.titleKey = "t2";
        // A book with another title key has nothing stored and gets 1, so the page is kept per
        // title key.
        assertEquals(1, other.getLastPage(context));

        FreetimeViewerActivity again = open().get();
        assertEquals("2/ 5", pageLabel(again));
        assertEquals(Color.GREEN, shownColor(again));
    }

    @Test
    public void aMinuteWithoutTurningAPagePausesTheTimerAndAsksToGoOn() {
        setRemaining(30 * 60 * 1000L);
        open();
        trialDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // 61 fake seconds pass the one-minute limit without any touch.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));

        assertFalse(TimerManager.getInstance().isRunning());
        AlertDialog dialog = trialDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith("一分間操作が行われなかった"));
        long saved = PreferenceManager.getDefaultSharedPreferences(context).getLong("timer", 0);
        // The pause comes about a minute in: 1,800,000 − 60,000 = 1,740,000 ms, with 1.5 s of
        // slack for the exact moment.
        assertEquals(29 * 60 * 1000L, saved, 1500);

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(TimerManager.getInstance().isRunning());
    }

    @Test
    public void timerRunsOutAndTheExpiredScreenShows() {
        setRemaining(2000L);
        FreetimeViewerActivity activity = open().get();
        trialDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Three fake seconds outlast the 2000 ms left.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        settle();

        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("Expired"));
        assertEquals("Title", ((TextView) activity.findViewById(R.id.bookTitleText)).getText().toString());
        assertTrue(TimerManager.getInstance().isExpired());

        // opening the book again asks nothing and shows the expired screen: no start refills the timer
        FreetimeViewerActivity again = open().get();
        assertNotNull(again.getSupportFragmentManager().findFragmentByTag("Expired"));
        assertFalse(TimerManager.getInstance().isRunning());
    }

    @Test
    public void aBookReadWithAMedalHasNoTimerAndAsksBeforeClosing() {
        // No time is left, so only the price and the reading flag can keep the expired screen
        // away.
        setRemaining(0L);
        book.price = 30;
        book.setCurrentlyReading(context, true);
        FreetimeViewerActivity activity = open().get();

        // no trial prompt and no expired screen: a paid read has no timer
        assertEquals("1/ 5", pageLabel(activity));
        assertEquals(null, activity.getSupportFragmentManager().findFragmentByTag("Expired"));

        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        // Back alone does not close the activity; it opens the dialog tagged CloseDialog.
        assertFalse(activity.isFinishing());
        android.support.v4.app.DialogFragment close = (android.support.v4.app.DialogFragment)
                activity.getSupportFragmentManager().findFragmentByTag("CloseDialog");
        // Its close button both finishes the activity and clears the currently-reading flag.
        close.getDialog().findViewById(R.id.buttonClose).performClick();

        assertTrue(activity.isFinishing());
        assertFalse(book.isCurrentlyReading(context));
    }

    @Test
    public void theNineOClockRecoveryWhileReadingRefillsTheTimerAndAsksToStartAgain() {
        setRemaining(60_000L);
        FreetimeViewerActivity activity = open().get();
        trialDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();

        // Marks the timer-and-medal recovery as done at the current moment while the activity is
        // open.
        RecoverySchedule.createTimerAndMedalSchedule().markRecovered(context, Calendar.getInstance());
        settle();

        AlertDialog recovery = trialDialog();
        assertEquals("マンガBANGの時間です", shadowOf(recovery).getTitle().toString());
        // The refill shows as 30 in the remaining-time label, while the countdown waits for the
        // user.
        assertEquals("30", ((TextView) activity.findViewById(R.id.timerRemaining)).getText().toString());
        assertFalse(TimerManager.getInstance().isRunning());

        recovery.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        // A second dialog, the start prompt, follows the recovery dialog; only accepting it runs
        // the timer.
        AlertDialog prompt = trialDialog();
        assertEquals("試し読み開始", shadowOf(prompt).getTitle().toString());
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertTrue(TimerManager.getInstance().isRunning());
    }
}
