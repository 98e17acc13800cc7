/*
 * Runs ApiKeyManager against a local stub server started once for the class. fetchApiKey either
 * creates a user over the network, then stores the key and profile in the default
 * SharedPreferences and passes the key to a callback, or hands back a key already stored. The
 * callback is posted to the main looper, so the tests must idle or settle it before checking
 * results.
 */
package com.talvoro.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.junit.BeforeClass;
import org.junit.Test;
import android.os.Looper;
import static org.robolectric.Shadows.shadowOf;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubserver.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class ApiKeyManagerTest {

    @BeforeClass
    public static void startServer() {
        ApiServer.start();
    }

    @Test
    public void fetchApiKeyCreatesAUserOnceAndStoresItsProfile() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // A capacity of 2 covers the two fetches in this test.
        BlockingQueue<String> keys = new ArrayBlockingQueue<>(2);

        new ApiKeyManager().fetchApiKey(context, keys::add);
        String key = null;
        // The answer comes on the main looper, as on a phone.
        for (int i = 0; i < 400 && (key = keys.poll(50, TimeUnit.MILLISECONDS)) == null; i++) {
            // Idling runs the posted callbacks. The loop waits up to 400 polls of 50 ms each,
            // about 20 seconds, for the network answer.
            shadowOf(Looper.getMainLooper()).idle();
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        assertFalse(key.isEmpty());
        assertEquals(key, prefs.getString("apiKey", ""));
        // The defaults of -1 and true are the opposite of the expected values, so these checks
        // fail if nothing was stored.
        assertEquals("a new user has no coins", 0, prefs.getInt("coinCount", -1));
        assertFalse(prefs.getBoolean("charged", true));

        // The stored profile is the server's user for that key.
        Request request = new Request.Builder().url("https://api.service.example/api/v1/user.json")
                .header("X-Api-Key", key).build();
        // A direct call with the key asks the stub server for its user record, so the stored
        // fields can be compared one by one.
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            JsonObject user = new JsonParser().parse(response.body().string()).getAsJsonObject();
            assertEquals(user.get("id").getAsString(), prefs.getString("id", ""));
            assertEquals(user.get("handover_key").getAsString(), prefs.getString("handoverKey", ""));
            assertEquals(user.get("nickname").getAsString(), prefs.getString("nickName", ""));
        }

        // A stored key is handed out at once, without creating another user.
        new ApiKeyManager().fetchApiKey(context, keys::add);
        // A single idle is enough here because a stored key needs no request.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(key, keys.poll());
    }

    @Test
    public void anErrorAnswerToTheUsersCreationClosesTheSpinner() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // failNext makes the next request matching that path pattern answer 500, so creating the
        // user fails.
        ApiServer.failNext("/api/v1/user\\.json", 500);
        new ApiKeyManager().fetchApiKey(activity, key -> { });
        // The progress dialog is shown as soon as fetchApiKey starts, before any answer arrives.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Settles up to 100 times, until the error answer reaches the main looper and dismisses
        // the dialog.
        for (int i = 0; i < 100 && ShadowDialog.getLatestDialog().isShowing(); i++) {
            com.talvoro.MainLooper.settle();
        }

        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // A failed creation stores no key, and the callback does nothing in this test.
        assertEquals("", PreferenceManager.getDefaultSharedPreferences(activity).getString("apiKey", ""));
    }
}
