/*
 * Runs the serial episode viewer against a local API server that is started once for the class.
 * Each test builds the activity from an episode intent through open, which settles the main looper
 * so the server round trips and page decoding can land. The test then inspects the fragment tagged
 * "Viewer", the latest dialog, Realm reading history or default shared preferences. Coin balances,
 * server time and the charged flag are read from those preferences. apiKey fetches the key this
 * install is known by on the server, so coins can be granted to it before a paid episode opens.
 */
package com.talvoro.activity;

import static com.talvoro.MainLooper.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.widget.ImageView;

import com.talvoro.CoinPurchaseActivity;
import com.talvoro.R;
import com.talvoro.SerialViewerFragment;
import com.talvoro.item.EpisodeItem;
import com.talvoro.models.EpisodeReadingHistory;
import com.talvoro.utils.ApiKeyManager;

import io.realm.Realm;

import java.util.Calendar;
import java.util.TimeZone;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import stubserver.ApiServer;

/**
 * The serial viewer against the stand-in server, whose data set has episode 1001 free now, 1002 past its free
 * window at 30 coins, and 1002 as 1001's next episode.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SerialViewerActivityTest {

    @BeforeClass
    public static void startServer() {
        ApiServer.start();
    }

    private static SerialViewerActivity open(int episodeId) {
        EpisodeItem episode = new EpisodeItem();
        episode.id = episodeId;
        // The title is left empty; only the id is used to pick the episode from the server's data
        // set.
        episode.title = "";
        Intent intent = SerialViewerActivity.createIntent(RuntimeEnvironment.getApplication(), episode, false);
        SerialViewerActivity activity = Robolectric.buildActivity(SerialViewerActivity.class, intent).setup().get();
        settle(4);
        return activity;
    }

    private static SerialViewerFragment viewer(SerialViewerActivity activity) {
        return (SerialViewerFragment) activity.getSupportFragmentManager().findFragmentByTag("Viewer");
    }

    private static String apiKey() throws Exception {
        // fetchApiKey hands the key to a callback, so a queue of capacity one receives it and lets
        // the test thread wait for it.
        BlockingQueue<String> keys = new ArrayBlockingQueue<>(1);
        new ApiKeyManager().fetchApiKey(RuntimeEnvironment.getApplication(), keys::add);
        // Settles in short steps up to 100 times and stops as soon as the callback has delivered.
        // poll then waits at most one more second and returns null if no key came.
        for (int i = 0; i < 100 && keys.isEmpty(); i++) settle(0.1);
        return keys.poll(1, TimeUnit.SECONDS);
    }

    @Test
    public void freeEpisodeShowsDecodedPagesAndIsWrittenToTheHistory() {
        SerialViewerActivity activity = open(1001);
        SerialViewerFragment viewer = viewer(activity);
        assertNotNull("inside the free window the viewer opens without coins", viewer);
        // 4 pages, the banner and the last page
        assertEquals(6, viewer.getDataSource().getCount());
        assertEquals(0, viewer.getCurrentPage());

        ImageView image = (ImageView) viewer.getView().findViewById(R.id.imageView);
        Bitmap page = ((BitmapDrawable) image.getDrawable()).getBitmap();
        // the server's page is a 300x440 image, decoded at half size
        assertEquals(150, page.getWidth());
        assertEquals(220, page.getHeight());

        Realm realm = Realm.getDefaultInstance();
        // A single history row for id 1001 shows that opening the free episode recorded it exactly
        // once.
        assertEquals(1, realm.where(EpisodeReadingHistory.class).equalTo("id", 1001).findAll().size());
        realm.close();
    }

    @Test
    public void paidEpisodeConsumesCoins() throws Exception {
        // Grants this install 100 coins on the server before the paid episode is opened.
        ApiServer.giveCoins(apiKey(), 100);

        SerialViewerActivity activity = open(1002);
        assertNotNull(viewer(activity));
        Context context = RuntimeEnvironment.getApplication();
        // Of the 100 granted, the episode's 30 coins are spent and 70 remain. The test sums the
        // paid and bonus counters, so it holds however the balance is split between them.
        assertEquals(70, PreferenceManager.getDefaultSharedPreferences(context).getInt("coinCount", 0)
                + PreferenceManager.getDefaultSharedPreferences(context).getInt("bonusCoinCount", 0));

        // after a coin purchase, closing asks first (the review prompt, which would come before it, is turned off)
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("isShowReviewDialog", false).commit();
        // Closing through the menu must first show a confirmation dialog, so the activity is still
        // running after the settle.
        shadowOf(activity).clickMenuItem(R.id.action_close);
        settle(1);
        assertFalse(activity.isFinishing());
        // Only pressing the close button in that dialog finishes the activity.
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonClose).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void paidEpisodeWithTooFewCoinsShowsTheErrorWhoseOkClosesTheViewer() {
        SerialViewerActivity activity = open(1002);
        // With too few coins no viewer fragment is added; an alert is shown instead.
        assertNull(viewer(activity));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle(0.1);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void freeWindowIsJudgedByServerTime() {
        // Server time one minute past midnight (JST) six days on: episode 2002's free window ended then and
        // 2003's began (the data set's kissa episodes 2 and 3).
        Calendar day = Calendar.getInstance(TimeZone.getTimeZone("Asia/Tokyo"));
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 1);
        day.add(Calendar.DAY_OF_MONTH, 6);
        // Both values are written in one commit before either episode opens, so both opens judge
        // their free windows against the same server time.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putLong("ServerTime", day.getTimeInMillis()).putLong("ServerAccessTime", System.currentTimeMillis()).commit();

        open(2003);
        // The charged flag is not reset between the two opens, so 2003 must be opened first. A
        // true value left by 2002 would make this check meaningless.
        assertFalse("inside its window: no coin request", PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getBoolean("charged", false));
        open(2002);
        assertTrue("after its window: the coin request was made", PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getBoolean("charged", false));
    }

    @Test
    public void nextPaidEpisodeWithTooFewCoinsOpensTheCoinScreen() {
        SerialViewerActivity activity = open(1001);
        SerialViewerFragment viewer = viewer(activity);
        // Count minus one is the last page, which carries the next-book button.
        viewer.goToPage(viewer.getDataSource().getCount() - 1);
        settle(2);

        // No coins are granted in this test, and the next episode, 1002, costs 30, so the attempt
        // meets too few coins and an alert is shown.
        activity.findViewById(R.id.buttonNextBook).performClick();
        settle(2);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Confirming the alert leads to the coin purchase screen instead of the episode, which is
        // read back as the next started activity.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle(1);

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(CoinPurchaseActivity.class.getName(), next.getComponent().getClassName());
    }
}
