/*
 * Helpers that drive MainActivity under Robolectric as a user would, keeping the main looper
 * moving while server replies arrive on other threads. openMenu builds the activity, taps the menu
 * tab and blocks in waitFor until apiKey returns a stored key; tap and confirm idle the looper
 * after each click, so work posted by the click has run before the test checks anything.
 * clearFilelist empties the filelist table, and api builds an ApiService client for a given base
 * URL; neither depends on the other helpers.
 */
package com.talvoro.fragments;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.talvoro.MainActivity;
import com.talvoro.utils.ApiService;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/** Steps the menu tests share: open the menu tab as the user does, wait for the server, answer dialogs. */
final class MenuScreens {

    /**
     * Private constructor: only the static helpers are used.
     */
    private MenuScreens() {
    }

    /** Starts the app, opens the menu tab (which makes the server user) and waits for the API key. */
    static MainActivity openMenu() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(com.talvoro.R.id.tabMenu).performClick();
        waitFor(() -> !apiKey().isEmpty());
        return activity;
    }

    /** Empties filelist: its database path is fixed once per JVM, so rows would pass from test to test. */
    static void clearFilelist() {
        android.database.sqlite.SQLiteDatabase db = new com.talvoro.utils.DBHelper(RuntimeEnvironment.getApplication()).openDatabase();
        db.delete("filelist", null, null);
        db.close();
    }

    static String apiKey() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString("apiKey", "");
    }

    static void tap(MainActivity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (the server answers on other threads). */
    static void waitFor(BooleanSupplier condition) {
        // At most 2400 rounds of a 25 ms sleep, about 60 seconds of wall time plus the idling; an
        // interrupt ends the wait at once, skipping the final check and the timeout error.
        for (int i = 0; i < 2400 && !condition.getAsBoolean(); i++) {
            idle();
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                return;
            }
        }
        // One last idle and check, so a condition met during the final sleep still passes instead
        // of raising the timeout.
        idle();
        if (!condition.getAsBoolean()) throw new AssertionError("timed out");
    }

    static AlertDialog latestDialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Taps the latest alert's positive button and returns its message. */
    static String confirm() {
        AlertDialog dialog = latestDialog();
        // The message is taken first; the positive button is then clicked and the looper idled, so
        // the click's posted work has run when this returns.
        String message = shadowOf(dialog).getMessage().toString();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        return message;
    }

    static ApiService api(String baseUrl) {
        return new Retrofit.Builder().baseUrl(baseUrl).addConverterFactory(GsonConverterFactory.create()).build()
                .create(ApiService.class);
    }
}
