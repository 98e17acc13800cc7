package net.jalnedor.appdriver.sdk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import net.jalnedor.appdriver.sdk.compress.AdHostActivity;
import net.jalnedor.appdriver.sdk.compress.AdType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ADAServiceTest {
    private HttpServer server;
    private String base;

    /** The ad server, on this machine: it answers the campaign fetch with two campaign IDs. */
    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/ad/campaigns", exchange -> {
            byte[] ids = "c7,c7".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, ids.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(ids);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        System.setProperty("appdriver.url", base);
    }

    @After
    public void stopServer() {
        System.clearProperty("appdriver.url");
        server.stop(0);
    }

    @Test
    public void crossWallFetchesCampaignsThenLoadsItsUrl() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Map<String, Object> config = new HashMap<>();
        config.put("cross_media_id", 42);
        ADAService.configure(config);

        ADAService.show(activity, AdType.REWARD_CROSSWALL_XI.ordinal(), "user-1");
        Intent started = shadowOf(activity).getNextStartedActivity();
        AdHostActivity host = Robolectric.buildActivity(AdHostActivity.class, started).setup().get();
        ViewGroup container = (ViewGroup) ((ViewGroup) host.findViewById(android.R.id.content)).getChildAt(0);
        WebView webView = (WebView) container.getChildAt(0);
        long deadline = System.currentTimeMillis() + 10000;
        while (shadowOf(webView).getLastLoadedUrl() == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertEquals(base + "ad/xi?campaign_id=c7-c7&cross_media_id=42&dialog=1&v=3.0&sdk=8595",
                shadowOf(webView).getLastLoadedUrl());
    }
}
