/*
 * Checks InvitationActivity end to end against ApiServer. The friend code arrives from the server
 * into default preferences. The invitation page then loads without the filled=true flag. Finishing
 * the page injects bindSendInvitation, and after a later server answer setHeadCount(0). The LINE
 * invite link becomes an ACTION_SEND intent for LINE's package whose text carries the code. The
 * app's own pages open in WebViewActivity.
 */
package com.talvoro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import stubserver.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class InvitationActivityTest {

    @BeforeClass
    public static void startServer() {
        ApiServer.start();
    }

    /**
     * Waits at most 2400 rounds of 25 ms, about a minute, idling the main looper each round. It
     * then asserts the condition, so a timeout fails the test instead of passing silently.
     */
    private static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 2400 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void invitationPageGetsTheFriendCodeAndHeadCountAndSharesInvites() throws Exception {
        InvitationActivity activity = Robolectric.buildActivity(InvitationActivity.class).setup().get();
        waitFor(() -> !PreferenceManager.getDefaultSharedPreferences(activity).getString("friendCode", "").isEmpty());
        String friendCode = PreferenceManager.getDefaultSharedPreferences(activity).getString("friendCode", "");
        WebView webView = (WebView) activity.findViewById(R.id.webView);
        ShadowWebView shadow = shadowOf(webView);
        String page = shadow.getLastLoadedUrl();
        assertTrue(page, page.startsWith("https://static.comicreader.example/api/v1/home/invitation.html?t="));
        // The page URL must not carry filled=true.
        assertFalse(page.contains("filled=true"));

        WebViewClient client = shadow.getWebViewClient();
        // Robolectric's WebView loads nothing, so the client's page-finished callback is called by
        // hand to trigger the script injection.
        client.onPageFinished(webView, page);
        assertEquals("javascript:bindSendInvitation();", shadow.getLastLoadedUrl());
        // The head count script is sent only once the server answers, so it is polled for rather
        // than asserted at once.
        waitFor(() -> "javascript:setHeadCount(0)".equals(shadow.getLastLoadedUrl()));

        // true means the activity handles the custom-scheme URL itself instead of letting the
        // WebView load it.
        assertTrue(client.shouldOverrideUrlLoading(webView, "comicreader://invite_via_line"));
        Intent line = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, line.getAction());
        assertEquals("jp.naver.line.android", line.getPackage());
        // The code is followed by a newline in the shared text, so the code must match exactly,
        // not just as a prefix.
        assertTrue(line.getStringExtra(Intent.EXTRA_TEXT).contains("招待コード " + friendCode + "\n"));

        // The app's own pages open in WebViewActivity, which shows them under the given title.
        String terms = "https://static.comicreader.example/api/v1/home/terms.html";
        client.shouldOverrideUrlLoading(webView, terms);
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        // The captured intent is used to build the activity, so its extras decide the title and
        // URL shown.
        WebViewActivity webActivity = Robolectric.buildActivity(WebViewActivity.class, web).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("詳細", ((TextView) webActivity.findViewById(R.id.menuTitle)).getText().toString());
        assertEquals(terms, shadowOf((WebView) webActivity.findViewById(R.id.menuWebView)).getLastLoadedUrl());
    }
}
