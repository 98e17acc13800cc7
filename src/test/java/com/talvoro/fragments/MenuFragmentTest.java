/*
 * Checks the menu tab of MainActivity: the counts it shows from stored preferences, how it follows
 * the free-medal broadcast, the announcements page with its unread badge, and the feedback page's
 * mail link. openMenu seeds the preferences, starts ApiServer, builds the activity, waits until
 * the announcements have been counted as unread, and opens the menu tab, so every test begins on
 * the menu.
 */
package com.talvoro.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.talvoro.CoinPurchaseActivity;
import com.talvoro.MainActivity;
import com.talvoro.MainLooper;
import com.talvoro.R;
import com.talvoro.utils.MedalManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import stubserver.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class MenuFragmentTest {

    private MainActivity openMenu() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // These values are written before the activity is built, so the menu's first display uses
        // them.
        prefs.edit().putString("apiKey", "key").putInt("coinCount", 120).putInt("bonusCoinCount", 30)
                .putInt("spMedalCount", 2).commit();
        // Started on every openMenu call, since this class has no class-level setup.
        ApiServer.start();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The start counts the announcements since the last look (none yet: all of the server's two) as unread.
        for (int i = 0; i < 200 && prefs.getInt("unreadNumber", 0) == 0; i++) MainLooper.settle();
        activity.findViewById(R.id.tabMenu).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void menuShowsCreditMedalsBadgeAndVersionAndFollowsTheMedalBroadcast() {
        MainActivity activity = openMenu();

        // The credit is 150: 120 coins plus 30 bonus coins.
        assertEquals("150", text(activity, R.id.menuCredit));
        assertEquals("0", text(activity, R.id.menuFreeMedal));
        assertEquals("2", text(activity, R.id.menuSpMedal));
        // The badge shows the two announcements counted at start.
        assertEquals("2", text(activity, R.id.menuUnread));
        assertEquals("1.0.0", text(activity, R.id.menuVersion));

        // Once the idle delivers the broadcast, the free-medal count goes from 0 to 4.
        MedalManager.grantFreeMedals(activity);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("4", text(activity, R.id.menuFreeMedal));

        activity.findViewById(R.id.menuCoinPurchase).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(CoinPurchaseActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void announcementsClearTheBadgeAndLoadWithTrackingParams() {
        MainActivity activity = openMenu();

        activity.findViewById(R.id.menuAnnouncements).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("お知らせ", text(activity, R.id.menuTitle));
        ShadowWebView webView = shadowOf((WebView) activity.findViewById(R.id.menuWebView));
        String url = webView.getLastLoadedUrl();
        // The URL carries a t parameter followed by app and ver parameters.
        assertTrue(url, url.startsWith("https://static.comicreader.example/api/v1/announcements.html?t="));
        assertTrue(url, url.contains("&app=android") && url.contains("&ver=1.0.0"));
        // The default of -1 tells a missing value apart from the 0 that opening the announcements
        // must write.
        assertEquals(0, PreferenceManager.getDefaultSharedPreferences(activity).getInt("unreadNumber", -1));

        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        // With the unread count cleared, the badge is hidden after returning to the menu.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.menuUnread).getVisibility());
    }

    @Test
    public void feedbackMailLinkOpensTheMailerWithTheInquiryText() {
        MainActivity activity = openMenu();
        activity.findViewById(R.id.menuFeedBack).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        WebView webView = (WebView) activity.findViewById(R.id.menuWebView);
        assertTrue(shadowOf(webView).getLastLoadedUrl().startsWith("https://static.comicreader.example/api/v1/home/feedback.html?"));

        // A true result means the client handled the mailto link itself, starting a SENDTO intent
        // instead of loading the link.
        boolean handled = shadowOf(webView).getWebViewClient()
                .shouldOverrideUrlLoading(webView, "mailto:support@comicreader.example?subject=question");

        assertTrue(handled);
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("support@comicreader.example", mail.getData().getSchemeSpecificPart());
        assertEquals("question", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // The mail body opens with the app-version section, holding v1.0.0.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).startsWith("■アプリのバージョン\nv1.0.0"));
    }
}
