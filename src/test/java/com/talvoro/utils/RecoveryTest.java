/*
 * Runs the hourly recovery service as its alarm would and checks what a due recovery changes. Each
 * test stores a last recovery two days back, just before a schedule hour, and plants a server time
 * at that hour. The service then resets the timer or free medals, sends local broadcasts, and
 * either posts a notification when the process looks cached or leaves a dialog for the activity in
 * front. All this state lives in shared preferences, so each test keeps the order: plant the
 * times, fire the alarm, then check.
 */
package com.talvoro.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.Process;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.talvoro.MainActivity;
import com.talvoro.RecoverService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.AlertDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RecoveryTest {

    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
    }

    /**
     * Today's date minus the given days, at the given hour and minute with seconds and
     * milliseconds zeroed; Calendar.add rolls the month or year back when needed.
     */
    private static Calendar daysAgo(int days, int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, -days);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    /** Sets the server time that ServerTimeManager will answer, as its cache of a fetch made just now. */
    private void setServerTime(Calendar time) {
        prefs.edit().putLong("ServerTime", time.getTimeInMillis()).putLong("ServerAccessTime", System.currentTimeMillis()).commit();
    }

    private void setAppInBackground() {
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
        info.pid = Process.myPid();
        info.processName = app.getPackageName();
        info.pkgList = new String[] {app.getPackageName()};
        // IMPORTANCE_CACHED marks the app's only process as not in front. The first test relies on
        // this to get a notification rather than the in-front dialog.
        info.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(info));
    }

    private List<String> recordLocalBroadcasts() {
        final List<String> actions = new ArrayList<>();
        // Each received action is appended, so a test can check that both the scheduled-recovery
        // and the free-medal actions arrived.
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                actions.add(intent.getAction());
            }
        };
        IntentFilter filter = new IntentFilter("com.talvoro.receiver.ScheduledRecoveryReceiver.SCHEDULED_RECOVERY_ACTION");
        filter.addAction("com.talvoro.receiver.GiftMedalReceiver.FREE_MEDAL_GIVEN_ACTION");
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        return actions;
    }

    /** Runs the service that the start's hourly alarm names, as the alarm would. */
    private void fireRecoveryAlarm() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertNotNull("the start schedules the recovery alarm", alarm);
        // The alarm must repeat hourly and name the recovery service; otherwise the test fails
        // here before running anything.
        assertEquals(AlarmManager.INTERVAL_HOUR, alarm.getIntervalMs());
        Intent intent = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(RecoverService.class.getName(), intent.getComponent().getClassName());
        // Creates the service with the alarm's saved intent and delivers one start command with
        // start id 1.
        Robolectric.buildService(RecoverService.class, intent).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void recoveryAt21ResetsTimerAndMedalsAndNotifies() {
        setAppInBackground();
        List<String> broadcasts = recordLocalBroadcasts();
        RecoverySchedule.saveLastRecoveryTime(app, daysAgo(2, 20, 0));
        // From 20:00 to a server time of 21:00 that same day, exactly one 21:00 passes, so the
        // timer-and-medal recovery is due.
        setServerTime(daysAgo(2, 21, 0));
        prefs.edit().putLong("timer", 0).putInt("freeMedalCount", 1).commit();

        fireRecoveryAlarm();

        // 30 minutes in milliseconds, that is 1800000.
        assertEquals(30 * 60 * 1000L, prefs.getLong("timer", 0));
        // The count is set rather than added to: 1 before gives 4 after, just as 0 gives 4 in the
        // other test.
        assertEquals(4, MedalManager.getFreeMedalCount(app));
        assertTrue(broadcasts.contains("com.talvoro.receiver.ScheduledRecoveryReceiver.SCHEDULED_RECOVERY_ACTION"));
        assertTrue(broadcasts.contains("com.talvoro.receiver.GiftMedalReceiver.FREE_MEDAL_GIVEN_ACTION"));
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
        assertNotNull(n);
        assertTrue(shadowOf(n).getContentText().toString().contains("試し読み時間とフリーメダルが回復しました"));
        // Tapping the notification opens the main activity.
        assertEquals(MainActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());

        // Once recovered, the next hourly run finds nothing due.
        prefs.edit().putInt("freeMedalCount", 0).commit();
        fireRecoveryAlarm();
        assertEquals(0, MedalManager.getFreeMedalCount(app));

        // The activity resumed next shows the recovery dialog once.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertRecoveryDialog("試し読み時間とフリーメダルが回復しました。本日もマンガをお楽しみください！");
        // Reading with a default of true makes a missing key fail this check as well.
        assertFalse(prefs.getBoolean("medalAndFreetimeRecoveryDialog", true));
    }

    /**
     * Requires the newest alert to be showing with exactly this message, then dismisses it through
     * its positive button and runs the posted work.
     */
    private static void assertRecoveryDialog(String message) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        assertEquals(message, shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void recoveryAt9WithTheAppInFrontGivesMedalsOnlyAndShowsTheDialog() {
        // From 8:00 to a server time of 9:00, only the medal-only hour passes.
        RecoverySchedule.saveLastRecoveryTime(app, daysAgo(2, 8, 0));
        setServerTime(daysAgo(2, 9, 0));
        prefs.edit().putLong("timer", 5000).putInt("freeMedalCount", 0).commit();
        // The activity is started before the alarm, and setAppInBackground is not called, so the
        // app counts as in front.
        Robolectric.buildActivity(MainActivity.class).setup();

        fireRecoveryAlarm();

        assertEquals(4, MedalManager.getFreeMedalCount(app));
        // The timer keeps its 5000 because this recovery restores medals only.
        assertEquals(5000, prefs.getLong("timer", 0));
        // No notification is posted while the app is in front; the dialog checked below appears
        // instead.
        assertNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0));
        assertRecoveryDialog("フリーメダルが回復しました。本日もマンガをお楽しみください！");
    }
}
