/*
 * Runs an app-update scenario end to end against the local API server. It obtains an API key,
 * records two purchases under it, then wipes the preferences and the alarm as an update would. It
 * delivers MY_PACKAGE_REPLACED to the receiver the manifest registers, and polls until the
 * restored key, the alarm and the synced user data appear. The main looper is idled inside every
 * wait because the callbacks being checked are delivered there.
 */
package com.talvoro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.talvoro.utils.ApiKeyManager;
import com.talvoro.utils.DBHelper;

import java.io.File;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.commons.io.FileUtils;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.ApiServer;

/** An app update restores the backed-up user, and the user sync fills prefs, filelist and t_purchase_history. */
@RunWith(RobolectricTestRunner.class)
public class UpdateBroadcastReceiverTest {

    @BeforeClass
    public static void startServer() {
        // Started once for the whole class, before any test.
        ApiServer.start();
    }

    private static void post(String url, String apiKey, String bookIds) throws Exception {
        // Sends book_ids as a form field with the key in the X-Api-Key header; any answer but 200
        // fails the test, and the response is closed either way.
        Request request = new Request.Builder().url(url).header("X-Api-Key", apiKey)
                .post(new FormBody.Builder().add("book_ids", bookIds).build()).build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            assertEquals(200, response.code());
        }
    }

    private static int count(SQLiteDatabase db, String sql, String arg) {
        // Counts the rows a query with a single ? parameter returns.
        try (Cursor c = db.rawQuery(sql, new String[] {arg})) {
            return c.getCount();
        }
    }

    @Test
    public void packageReplacedRestoresTheBackupAndSyncsTheUser() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Holds the one key the callback hands over, so the test thread can wait for it.
        BlockingQueue<String> keys = new ArrayBlockingQueue<>(1);
        new ApiKeyManager().fetchApiKey(app, keys::add);
        String key = null;
        // Waits up to 400 × 50 ms = 20 s, idling the main looper each turn so a callback posted
        // there can run.
        for (int i = 0; i < 400 && (key = keys.poll(50, TimeUnit.MILLISECONDS)) == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(key);
        // The backup that holds the key stays out of the shared storage that other apps read.
        for (File f : FileUtils.listFiles(Environment.getExternalStorageDirectory(), null, true)) {
            // Reads every file under external storage as text and fails with that file's path if
            // the key appears in it.
            assertFalse(f.getPath(), FileUtils.readFileToString(f, "UTF-8").contains(key));
        }
        // Kept to check that the sync after the update brings back the same user id.
        String userId = prefs.getString("id", "");
        // The user owns a free book and a store book (both cost nothing).
        post("https://api.service.example/api/v1/user/purchase_books.json", key, "101");
        post("https://api.comics.example/store_api/v1/user/purchase_books.json", key, "[{\"mddc_id\":\"B0001001\"}]");

        // The installed app had its database; its preferences are lost, and the alarm is gone.
        new DBHelper(app).close();
        // isShowReviewDialog is set false so the later assertion shows the receiver turned it
        // true.
        prefs.edit().clear().putBoolean("isShowReviewDialog", false).commit();
        AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(PendingIntent.getService(app, -1, new Intent(app, RecoverService.class), PendingIntent.FLAG_UPDATE_CURRENT));

        // The system's broadcast reaches the receiver that the manifest names for it.
        Intent replaced = new Intent(Intent.ACTION_MY_PACKAGE_REPLACED);
        // Resolving through the package manager checks the manifest entry: exactly one receiver
        // must answer the action. It is then built by reflection and called directly.
        List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(replaced, 0);
        assertEquals(1, receivers.size());
        ((BroadcastReceiver) Class.forName(receivers.get(0).activityInfo.name).newInstance()).onReceive(app, replaced);

        assertEquals(key, prefs.getString("apiKey", ""));
        assertTrue(prefs.getBoolean("isShowReviewDialog", false));
        assertNotNull(shadowOf(alarmManager).getNextScheduledAlarm());

        SQLiteDatabase db = new DBHelper(app).getReadableDatabase();
        // Polls up to 20 s in 100 ms steps until the id and both purchase rows exist; on timeout
        // the loop simply ends, and the assertions below report what is missing.
        long deadline = System.currentTimeMillis() + 20000;
        while ((prefs.getString("id", "").isEmpty()
                || count(db, "SELECT id FROM filelist WHERE id = ? AND is_purchased = 1", "101") == 0
                || count(db, "SELECT _id FROM t_purchase_history WHERE mddc_id = ?", "B0001001") == 0)
                && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(userId, prefs.getString("id", ""));
        // Exactly one row each, so the sync must not add the same purchase twice.
        assertEquals(1, count(db, "SELECT id FROM filelist WHERE id = ? AND is_purchased = 1", "101"));
        assertEquals(1, count(db, "SELECT _id FROM t_purchase_history WHERE mddc_id = ?", "B0001001"));
        db.close();
    }
}
