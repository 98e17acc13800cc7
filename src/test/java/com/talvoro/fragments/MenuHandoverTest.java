/*
 * Covers the account handover screens reached from the menu: exporting the user's handover key and
 * importing another user's key. Helpers from MenuScreens open the menu, tap controls, answer
 * confirmation dialogs and wait on conditions. MenuScreens.api calls the server's API directly, so
 * tests can set up or read server state outside the app. ApiServer is started once for the class.
 */
package com.talvoro.fragments;

import static com.talvoro.fragments.MenuScreens.api;
import static com.talvoro.fragments.MenuScreens.apiKey;
import static com.talvoro.fragments.MenuScreens.confirm;
import static com.talvoro.fragments.MenuScreens.openMenu;
import static com.talvoro.fragments.MenuScreens.tap;
import static com.talvoro.fragments.MenuScreens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.talvoro.MainActivity;
import com.talvoro.MainLooper;
import com.talvoro.R;
import com.talvoro.models.ApiUser;
import com.talvoro.utils.DBHelper;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubserver.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class MenuHandoverTest {

    @BeforeClass
    public static void startServer() {
        ApiServer.start();
    }

    @Test
    public void exportShowsTheServersKeyAndSharesIt() throws Exception {
        MainActivity activity = openMenu();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // With no stored key, the export screen must fetch one from the server.
        prefs.edit().remove("handoverKey").commit();
        // The key is fetched here through the API so that the screen's value can be compared with
        // it.
        String serverKey = api("https://api.comicreader.example").getHandoverKey(apiKey()).execute().body()
                .get("handover_key").getAsString();

        tap(activity, R.id.menuHandover);
        // The first tap opens the export screen; the second tap below, once the key is shown,
        // shares it.
        tap(activity, R.id.handoverExport);
        EditText key = (EditText) activity.findViewById(R.id.handoverExportEditText);
        waitFor(() -> key.getText().length() > 0);
        assertEquals(serverKey, key.getText().toString());
        // The fetched key is also stored under handoverKey.
        assertEquals(serverKey, prefs.getString("handoverKey", ""));

        tap(activity, R.id.handoverExport);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(serverKey, share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void importMovesTheUserClearsLocalDataAndReloadsTheUser() throws Exception {
        // A second user, created directly through the API and given 500 coins, supplies the key to
        // import.
        ApiUser other = api("https://api.service.example").createUser(false).execute().body();
        ApiServer.giveCoins(other.api_key, 500);
        MainActivity activity = openMenu();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        String ownKey = apiKey();
        // A row in the local filelist table, which a successful import must delete.
        SQLiteDatabase db = new DBHelper(activity).openDatabase();
        ContentValues row = new ContentValues();
        row.put("id", 101);
        row.put("key", "kaze");
        row.put("volume", 1);
        db.insert("filelist", null, row);
        db.close();

        tap(activity, R.id.menuHandover);
        tap(activity, R.id.handoverImport);
        ((EditText) activity.findViewById(R.id.handoverImportEditText)).setText(other.handover_key);
        // The second tap submits the typed key, and confirm answers yes to the confirmation
        // dialog.
        tap(activity, R.id.handoverImport);
        confirm();
        waitFor(() -> "アカウント引き継ぎが完了しました。".equals(ShadowToast.getTextOfLatestToast()));

        // After the import, the stored id is the other user's while apiKey keeps the device's own
        // key, and the coin count is reloaded as 500.
        assertEquals(other.id, prefs.getString("id", ""));
        assertEquals(ownKey, prefs.getString("apiKey", ""));
        assertEquals(500, prefs.getInt("coinCount", 0));
        db = new DBHelper(activity).openDatabase();
        Cursor c = db.rawQuery("SELECT * FROM filelist", null);
        assertEquals(0, c.getCount());
        c.close();
        db.close();
    }

    @Test
    public void anUnknownKeyLeavesTheUserAndShowsTheRetryMessage() {
        MainActivity activity = openMenu();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        String id = prefs.getString("id", "");
        tap(activity, R.id.menuHandover);
        tap(activity, R.id.handoverImport);
        ((EditText) activity.findViewById(R.id.handoverImportEditText)).setText("NOSUCHKEY");
        tap(activity, R.id.handoverImport);
        confirm();
        // A refusal shows a dialog titled with the handover title; the test waits until it is the
        // latest dialog and showing.
        waitFor(() -> MenuScreens.latestDialog().isShowing()
                && shadowOf(MenuScreens.latestDialog()).getTitle().toString().equals("アカウント引継ぎ"));
        assertEquals(id, prefs.getString("id", ""));
        assertFalse(prefs.getString("apiKey", "").isEmpty());
    }

    @Test
    public void aRefusalAfterLeavingTheImportScreenIsDropped() {
        MainActivity activity = openMenu();
        tap(activity, R.id.menuHandover);
        tap(activity, R.id.handoverImport);
        ((EditText) activity.findViewById(R.id.handoverImportEditText)).setText("NOSUCHKEY");
        tap(activity, R.id.handoverImport);
        // The confirmation dialog is kept so the test can show later that no newer dialog replaced
        // it.
        Dialog asked = MenuScreens.latestDialog();
        confirm();
        // Going back leaves the import screen before the server's refusal arrives; settle(2) then
        // lets that answer come.
        activity.onBackPressed();
        MainLooper.settle(2);

        // The latest dialog is still the confirmation, so the refusal showed nothing.
        assertSame(asked, MenuScreens.latestDialog());
    }
}
