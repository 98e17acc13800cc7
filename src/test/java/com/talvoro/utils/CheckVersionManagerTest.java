/*
 * Drives the version check end to end. The installed version name is lowered in the shadow package
 * manager, and the main activity is started against ApiServer. The test then polls until the
 * shared manager reports the app out of date. Next it checks that the alert hides its negative
 * button, taps update, and expects the flag cleared and a store page intent started.
 */
package com.talvoro.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.view.View;
import android.os.Looper;

import com.talvoro.MainActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class CheckVersionManagerTest {

    @BeforeClass
    public static void startServer() {
        ApiServer.start();
    }

    @Test
    public void theStartFlagsAVersionOlderThanTheServersMinimum() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Lowering the installed version name makes the server's minimum newer than the app.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "0.9.0";

        Robolectric.buildActivity(MainActivity.class).setup();
        long deadline = System.currentTimeMillis() + 20000;
        // The check ends off the main thread, so each pass sleeps and then idles the main looper
        // so that posted results run. After 20 seconds the loop gives up and the assert below
        // fails.
        while (CheckVersionManager.getInstance().isUpToDate() && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(CheckVersionManager.getInstance().isUpToDate());

        // The major part differs (FORCE): the alert offers only the update, which opens the store page.
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(View.GONE, alert.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(CheckVersionManager.getInstance().isUpToDate());
        assertEquals("market://details?id=com.talvoro", shadowOf(app).getNextStartedActivity().getDataString());
    }
}
