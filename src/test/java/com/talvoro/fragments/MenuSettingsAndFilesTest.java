/*
 * Robolectric tests of the menu's notification settings and its file manager, run against
 * ApiServer, which is started once for the class. Each test calls open, which stores an API key,
 * builds MainActivity through its controller, taps the menu tab and then one menu item, idling the
 * main looper after each tap. Rows go straight into the filelist table through DBHelper, and book
 * files are created where Utility.getBookFilePath places them, so the file manager sees downloaded
 * books without any download having run. clearFilelist runs before every test because the table
 * would otherwise keep rows from earlier tests.
 */
package com.talvoro.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.Switch;

import com.growthpush.GrowthPush;
import com.talvoro.BookActivity;
import com.talvoro.MainActivity;
import com.talvoro.MainLooper;
import com.talvoro.R;
import com.talvoro.item.BookItem;
import com.talvoro.utils.DBHelper;
import com.talvoro.utils.Utility;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Map;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubserver.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class MenuSettingsAndFilesTest {

    @BeforeClass
    public static void startServer() {
        ApiServer.start();
    }

    @Before
    public void clearFilelist() {
        MenuScreens.clearFilelist();
    }

    /**
     * Kept so a test can drive the activity's lifecycle, as the dropped-answers test does with
     * pause, stop and destroy.
     */
    private ActivityController<MainActivity> screen;

    private MainActivity open(int menuItem) {
        // Written with commit, which writes synchronously, before the activity is built, so the
        // key is already in place when it starts.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("apiKey", "key").commit();
        screen = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = screen.get();
        activity.findViewById(R.id.tabMenu).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(menuItem).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    @SuppressWarnings("unchecked")
    public void notificationSwitchesAreStoredAndThePushChoiceGoesToGrowthPush() throws Exception {
        MainActivity activity = open(R.id.menuNotificationSetting);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        Switch push = (Switch) activity.findViewById(R.id.pushNotificationSwitch);
        Switch recovery = (Switch) activity.findViewById(R.id.notificationSwitch);
        Switch sound = (Switch) activity.findViewById(R.id.soundSwitch);
        assertTrue(push.isChecked() && recovery.isChecked() && sound.isChecked());

        push.performClick();
        recovery.performClick();

        // The reads use true as the default, so these assertions pass only if false was actually
        // stored.
        assertFalse(prefs.getBoolean("pushNotificationAccepted", true));
        assertFalse(prefs.getBoolean("recoveryNotification", true));
        assertFalse("the sound follows the recovery notice", sound.isEnabled());
        // The tags field is read by reflection from the object GrowthPush.a() returns;
        // setAccessible lets the test read it whatever its access.
        Field tags = GrowthPush.class.getDeclaredField("tags");
        tags.setAccessible(true);
        assertEquals("false", ((Map<String, String>) tags.get(GrowthPush.a())).get("AcceptPushNotification"));

        // Recovery goes back on first, so the sound switch is enabled again when it is clicked,
        // and that click turns recoveryNotificationSound off.
        recovery.performClick();
        sound.performClick();
        assertTrue(prefs.getBoolean("recoveryNotification", false));
        assertFalse(prefs.getBoolean("recoveryNotificationSound", true));
    }

    /**
     * Inserts a filelist row marked downloaded, volume 1, with is_purchased stored as 1 or 0.
     */
    private static void downloaded(SQLiteDatabase db, int id, String key, String title, boolean purchased) {
        ContentValues values = new ContentValues();
        values.put("id", id);
        values.put("key", key);
        values.put("title", title);
        values.put("volume", 1);
        values.put("is_purchased", purchased ? 1 : 0);
        values.put("is_downloaded", 1);
        db.insert("filelist", null, values);
    }

    @Test
    public void fileManagerOpensAPurchasedBookAndEditModeDeletesTheFile() throws Exception {
        SQLiteDatabase db = new DBHelper(RuntimeEnvironment.getApplication()).openDatabase();
        downloaded(db, 101, "kaze", "風のとおり道 第1巻", true);
        downloaded(db, 102, "kaze", "風のとおり道 第2巻", true);
        db.close();
        // Only book 102 gets a file, so the later delete can be checked against a file that really
        // exists.
        File file = new File(Utility.getBookFilePath(RuntimeEnvironment.getApplication(), "kaze", 102, 0));
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());

        MainActivity activity = open(R.id.menuFileManager);
        ListView list = (ListView) activity.findViewById(R.id.fileManagerListView);
        assertEquals(2, list.getAdapter().getCount());

        // The test expects row 0 to be book 101; a purchased book opens BookActivity directly,
        // carrying a BookItem in the BOOK extra.
        list.performItemClick(null, 0, 0);
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(BookActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(101, ((BookItem) open.getParcelableExtra("BOOK")).bookId);

        activity.findViewById(R.id.fileManagerEdit).performClick();
        // Measure and layout at 480 by 800 give the ListView its child rows; without them there is
        // no row view whose delete button could be tapped.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        list.getChildAt(1).findViewById(R.id.cellDelete).performClick();

        // The delete removes the file and the list row but keeps the filelist row, with
        // is_downloaded set back to 0.
        assertFalse(file.exists());
        assertEquals(1, list.getAdapter().getCount());
        db = new DBHelper(RuntimeEnvironment.getApplication()).openDatabase();
        Cursor c = db.rawQuery("SELECT is_downloaded FROM filelist WHERE id = 102", null);
        assertTrue(c.moveToFirst());
        assertEquals(0, c.getInt(0));
        c.close();
        db.close();
    }

    /** Downloaded but not bought, so the server is asked about them: 401 has expired, 103 has not. */
    private static void twoUnpurchasedBooks() {
        SQLiteDatabase db = new DBHelper(RuntimeEnvironment.getApplication()).openDatabase();
        downloaded(db, 401, "umi", "海の見える駅 第1巻", false);
        downloaded(db, 103, "kaze", "風のとおり道 第3巻", false);
        db.close();
    }

    @Test
    public void anUnpurchasedBookIsCheckedWithTheServerAndAnExpiredOneIsDeleted() throws Exception {
        twoUnpurchasedBooks();
        File file = new File(Utility.getBookFilePath(RuntimeEnvironment.getApplication(), "umi", 401, 0));
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());

        MainActivity activity = open(R.id.menuFileManager);
        ListView list = (ListView) activity.findViewById(R.id.fileManagerListView);
        // Row 1 is book 103: it opens only after the server's reply, so the test waits for the
        // started activity.
        list.performItemClick(null, 1, 1);
        MenuScreens.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(103, ((BookItem) shadowOf(activity).getNextStartedActivity().getParcelableExtra("BOOK")).bookId);

        list.performItemClick(null, 0, 0);
        // Row 0 is book 401: the expired reply removes it from the list, shows the alert checked
        // below, deletes its file and starts nothing.
        MenuScreens.waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals("この作品は公開が終了しました。", shadowOf(MenuScreens.latestDialog()).getMessage().toString());
        assertFalse(file.exists());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void theServersAnswersAfterLeavingTheFileManagerAreDropped() throws Exception {
        twoUnpurchasedBooks();

        MainActivity activity = open(R.id.menuFileManager);
        ListView list = (ListView) activity.findViewById(R.id.fileManagerListView);
        // Both taps start server checks, and the activity is destroyed before any reply is
        // handled; replies that land during MainLooper.settle(2) must start no activity.
        list.performItemClick(null, 0, 0);
        list.performItemClick(null, 1, 1);
        screen.pause().stop().destroy();
        MainLooper.settle(2);

        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }
}
