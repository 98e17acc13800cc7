/*
 * Pins down the rules of the two daily recovery schedules: the timer-and-medal one, whose asserts
 * place it at 21:00, and the medal-only one at 9:00. getNextTime counts an exact hour as still
 * next, while getPreviousTime counts it as already past. isDueSince asks whether a schedule hour
 * falls after the last recovery and no later than now. The remaining tests cover the baseline
 * stored by a first check, a saved pending recovery time, the first alarm's trigger and a dialog
 * shown again on a new screen.
 */
package com.talvoro.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

/** The time rules the daily recovery rests on. */
@RunWith(RobolectricTestRunner.class)
public class RecoveryScheduleTest {

    /**
     * clear() zeroes every field first, and the milliseconds are set explicitly. Two calls with
     * the same arguments therefore give equal Calendars in the default zone, which assertEquals
     * can compare.
     */
    private static Calendar at(int day, int hour, int minute, int millis) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(2026, Calendar.MARCH, day, hour, minute, 0);
        c.set(Calendar.MILLISECOND, millis);
        return c;
    }

    @Test
    public void nextAndPreviousRecoveryHours() {
        RecoverySchedule at21 = RecoverySchedule.createTimerAndMedalSchedule();
        RecoverySchedule at9 = RecoverySchedule.createMedalOnlySchedule();

        assertEquals(at(10, 21, 0, 0), at21.getNextTime(at(10, 21, 0, 0)));
        // One millisecond past 21:00 on the 10th, the next 21:00 falls on the 11th.
        assertEquals(at(11, 21, 0, 0), at21.getNextTime(at(10, 21, 0, 1)));
        // At 8:59 that day's 9:00 has not come yet, so the previous one is the 9th's.
        assertEquals(at(9, 9, 0, 0), at9.getPreviousTime(at(10, 8, 59, 0)));
        assertEquals(at(10, 9, 0, 0), at9.getPreviousTime(at(10, 9, 0, 0)));
    }

    @Test
    public void dueOnlyWhenItsHourPassedSinceTheLastRecovery() {
        RecoverySchedule at21 = RecoverySchedule.createTimerAndMedalSchedule();
        RecoverySchedule at9 = RecoverySchedule.createMedalOnlySchedule();

        // From 21:05 on the 9th to 9:10 on the 10th, a 9:00 passes but no 21:00 does.
        assertTrue(at9.isDueSince(at(9, 21, 5, 0), at(10, 9, 10, 0)));
        assertFalse(at21.isDueSince(at(9, 21, 5, 0), at(10, 9, 10, 0)));
        // An hour reached exactly counts: from 20:59 to 21:00 is due.
        assertTrue(at21.isDueSince(at(10, 20, 59, 0), at(10, 21, 0, 0)));
        // With no last recovery, nothing is due.
        assertFalse(at21.isDueSince(null, at(10, 21, 0, 0)));
    }

    @Test
    public void firstCheckOnlySavesTheBaseline() {
        Application app = RuntimeEnvironment.getApplication();
        Calendar now = at(10, 22, 0, 0);
        // The first check only stores now as the last recovery and recovers nothing.
        assertFalse(RecoveryManager.getInstance().shouldRecover(app, now));
        assertEquals(now, RecoverySchedule.loadLastRecoveryTime(app));
        // From 22:00 on the 10th, 8:00 on the 11th has passed no schedule hour, but 9:00 has.
        assertFalse(RecoveryManager.getInstance().shouldRecover(app, at(11, 8, 0, 0)));
        assertTrue(RecoveryManager.getInstance().shouldRecover(app, at(11, 9, 0, 0)));
    }

    @Test
    public void restoredRecoveryTimeMakesARecoveryDueAtTheStart() {
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // A saved recovery time already in the past; the check must use it up and make the very
        // next shouldRecover true.
        prefs.edit().putLong("recoveryTime", System.currentTimeMillis() - 1000).commit();

        RecoverySchedule.checkPendingRecovery(app);

        assertFalse(prefs.contains("recoveryTime"));
        assertTrue(RecoveryManager.getInstance().shouldRecover(app, Calendar.getInstance()));
    }

    @Test
    public void alarmFirstFiresAtTheNearestRecoveryHour() {
        Application app = RuntimeEnvironment.getApplication();
        Calendar now = Calendar.getInstance();
        RecoveryManager.scheduleAlarm(app);

        // The expected trigger is the earlier of the two schedules' next hours from the same now.
        // For example, at 15:00 it is 21:00, and at 22:00 it is the next day's 9:00.
        Calendar nearest = RecoverySchedule.createMedalOnlySchedule().getNextTime(now);
        Calendar at21 = RecoverySchedule.createTimerAndMedalSchedule().getNextTime(now);
        if (at21.before(nearest)) nearest = at21;
        long trigger = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm().getTriggerAtMs();
        assertEquals(nearest.getTimeInMillis(), trigger);
    }

    @Test
    public void dialogLeftOnAClosedScreenIsShownAgainOnTheNextOne() {
        RecoverySchedule at9 = RecoverySchedule.createMedalOnlySchedule();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).setup();
        // Setting the flag to true asks for the medal recovery dialog to be shown.
        prefs.edit().putBoolean("medalRecoveryDialog", true).commit();
        assertTrue(at9.showDialog(first.get(), null));
        Dialog left = ShadowDialog.getLatestDialog();
        // Destroying the first screen leaves its dialog unanswered. The next showDialog must show
        // a fresh dialog on the new screen.
        first.pause().stop().destroy();
        shadowOf(android.os.Looper.getMainLooper()).idle();

        Activity next = Robolectric.buildActivity(Activity.class).setup().get();
        assertTrue(at9.showDialog(next, null));
        assertNotSame(left, ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }
}
