/*
 * Runs ADAService end to end under Robolectric against the local ApiServer. The test configures
 * cross media 42 and asks ADAService.show for the REWARD_CROSSWALL_XI ad type. It then builds the
 * AdHostActivity from the intent that show started, and waits for that activity's WebView to load
 * a URL, because the load completes through callbacks posted to the main looper. The URL must join
 * both campaign ids and carry the configured id.
 */
package net.jalnedor.appdriver.sdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.util.HashMap;
import java.util.Map;

import net.jalnedor.appdriver.sdk.compress.AdHostActivity;
import net.jalnedor.appdriver.sdk.compress.AdType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class ADAServiceTest {
    /** The ad server is the stand-in server, at the default appdriver.url that the hosts file maps to it. */
    @Before
    public void startServer() {
        ApiServer.start();
    }

    @Test
    public void crossWallFetchesCampaignsThenLoadsItsUrl() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Map<String, Object> config = new HashMap<>();
        config.put("cross_media_id", 42);
        ADAService.configure(config);

        // The ad type is passed as the enum's ordinal, so reordering AdType's constants changes
        // which ad this asks for.
        ADAService.show(activity, AdType.REWARD_CROSSWALL_XI.ordinal(), "user-1");
        Intent started = shadowOf(activity).getNextStartedActivity();
        AdHostActivity host = Robolectric.buildActivity(AdHostActivity.class, started).setup().get();
        // Assumes AdHostActivity puts one container under the content root, with the WebView as
        // that container's first child; another view tree makes these casts fail.
        ViewGroup container = (ViewGroup) ((ViewGroup) host.findViewById(android.R.id.content)).getChildAt(0);
        WebView webView = (WebView) container.getChildAt(0);
        // Each turn sleeps 20 ms and then drains the main looper so that posted callbacks run. The
        // loop ends at the first loaded URL or after 10 seconds.
        long deadline = System.currentTimeMillis() + 10000;
        while (shadowOf(webView).getLastLoadedUrl() == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }

        // The server's two campaigns of cross media 42, in either order.
        String url = shadowOf(webView).getLastLoadedUrl();
        String rest = "&cross_media_id=42&dialog=1&v=3.0&sdk=8595";
        assertTrue(url, url.equals("https://appdriver.example/ad/xi?campaign_id=7-8" + rest)
                || url.equals("https://appdriver.example/ad/xi?campaign_id=8-7" + rest));
    }
}
