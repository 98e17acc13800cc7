/*
 * Tests the coming-soon reminder for favourite serials. Saving a favourite and running the
 * manager's check should schedule an alarm at 8:00 on a coming day. The alarm's broadcast posts a
 * notification that opens the main activity toward the favourites. The favourite lives in the
 * default Realm and the check completes asynchronously against ApiServer, so the test polls the
 * shadow alarm manager until the alarm appears. Removing the favourite and checking again must
 * cancel that alarm.
 */
package com.talvoro.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.talvoro.MainActivity;
import com.talvoro.item.FavoriteSerialItem;
import com.talvoro.models.Serial;
import com.talvoro.receiver.SerialComingSoonEpisodeReceiver;

import java.util.Calendar;

import io.realm.Realm;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import stubserver.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class SerialComingSoonManagerTest {

    @BeforeClass
    public static void startServer() {
        ApiServer.start();
    }

    /**
     * Picks, among all scheduled alarms, the one whose saved intent targets the coming-soon
     * receiver, so alarms for other components are ignored; returns null when there is none.
     */
    private static ShadowAlarmManager.ScheduledAlarm comingSoonAlarm(Application app) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (intent.getComponent().getClassName().equals(SerialComingSoonEpisodeReceiver.class.getName())) {
                return alarm;
            }
        }
        return null;
    }

    @Test
    public void favouriteGetsAnAlarmAt8OnItsFreeDayThatNotifies() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // BookTitle is an inner class, so it is created from a Serial instance.
        Serial.BookTitle title = new Serial().new BookTitle();
        title.id = 1;
        title.key = "yoru";
        title.title = "夜明けの騎士団";
        FavoriteSerialItem favorite = new FavoriteSerialItem(title);
        Realm realm = Realm.getDefaultInstance();
        favorite.saveFavorite(realm);
        // A Realm instance must be closed on the thread that opened it once the write is done.
        realm.close();

        SerialComingSoonManager.getInstance().checkAndNotify(app);
        long deadline = System.currentTimeMillis() + 20000;
        // For up to 20 seconds, each pass sleeps and then idles the main looper so the check's
        // posted result can set the alarm.
        while (comingSoonAlarm(app) == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        ShadowAlarmManager.ScheduledAlarm alarm = comingSoonAlarm(app);
        assertNotNull(alarm);
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.getTriggerAtMs());
        assertEquals(8, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(0, at.get(Calendar.MINUTE));
        // Only the hour and minute are pinned; the day is just required to lie ahead of now.
        assertTrue(at.after(Calendar.getInstance()));

        // Sending the PendingIntent delivers the broadcast as the alarm would, and idling runs the
        // receiver's work.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
        assertNotNull(n);
        assertEquals("夜明けの騎士団 の新しいエピソードが無料で読めます！", shadowOf(n).getContentText().toString());
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        // The extra tells the main activity where the notification should lead.
        assertEquals("goFavorite", open.getStringExtra("fromNotification"));

        // Removing the last favourite cancels its alarm.
        realm = Realm.getDefaultInstance();
        favorite.removeFavorite(realm);
        realm.close();
        SerialComingSoonManager.getInstance().checkAndNotify(app);
        // No polling follows here, so the cancel must already be done when the check returns.
        assertNull(comingSoonAlarm(app));
    }
}
