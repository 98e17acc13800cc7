/*
 * Drives the Amazon mediation adapter under Robolectric through counting(), which replaces its two
 * report callbacks with counters. With an app id and a 320 by 50 size, it must report one load and
 * size its ad view from the screen density. With no app id, it must report exactly one failure.
 */
package com.jalreza.webview.mediationadapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.amazon.device.ads.AdRegistration;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AmazonTest {

    /** An adapter that counts its reports: received[0] loaded, received[1] failed. */
    private static Amazon counting(Map<String, String> params, final int[] received) {
        return new Amazon(params) {
            @Override
            public void onRecived() {
                received[0]++;
            }

            @Override
            public void onFailed() {
                received[1]++;
            }
        };
    }

    @Test
    public void registersItsAppKeyAndReportsLoaded() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Map<String, String> params = new HashMap<>();
        // These are the keys the adapter reads: the app id, plus the ad width and height in dp,
        // given as strings.
        params.put("appId", "test-app-key");
        params.put("adsizeW", "320");
        params.put("adsizeH", "50");
        int[] received = new int[2];
        Amazon adapter = counting(params, received);

        adapter.fetch(activity);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, received[0]);
        assertEquals(0, received[1]);
        assertNotNull(adapter.getAdView());
        float density = activity.getResources().getDisplayMetrics().density;
        // The width is 320 dp turned into pixels with rounding: at density 1.5 that is (int)(480 +
        // 0.5) = 480, and at 1.33 it is (int)(425.6 + 0.5) = 426.
        assertEquals((int) (320 * density + 0.5f), adapter.getAdView().getLayoutParams().width);
    }

    @Test
    public void withoutAnAppIdReportsFailedOnce() {
        // Registration is process-wide: start from one that left no usable key.
        AdRegistration.setAppKey(null);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Map<String, String> params = new HashMap<>();
        params.put("adsizeW", "300");
        params.put("adsizeH", "250");
        int[] received = new int[2];
        Amazon adapter = counting(params, received);

        adapter.fetch(activity);
        // A load that retries without end would keep the looper busy: run a few tasks only.
        for (int i = 0; i < 10; i++) shadowOf(Looper.getMainLooper()).runOneTask();

        assertEquals(0, received[0]);
        // Exactly one failure and no load are expected within those tasks.
        assertEquals(1, received[1]);
    }
}
