/*
 * Turns a broadcast carrying the serialComingSoonText extra into a status-bar notification;
 * tapping it reopens MainActivity with fromNotification set to goFavorite. Sound, vibration and
 * lights are added only when the recoveryNotificationSound preference is on. Every notification
 * from this class is posted under id 0, so a newer one replaces the one still shown.
 */
package com.talvoro.receiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

import com.talvoro.MainActivity;
import com.talvoro.R;

public class SerialComingSoonEpisodeReceiver extends BroadcastReceiver {

    private static final String TAG = SerialComingSoonEpisodeReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        // getStringExtra returns null when the extra is absent, and that null is passed on as the
        // text.
        String serialComingSoonText = intent.getStringExtra("serialComingSoonText");
        showNotification(context, serialComingSoonText);
    }


    private void showNotification(Context context, String serialComingSoonText) {
        // create an Intent that will be shown when user clicks the notification
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra("fromNotification", "goFavorite");
        // CLEAR_TASK together with NEW_TASK discards any existing task for the activity, so
        // MainActivity starts fresh at its root.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // FLAG_UPDATE_CURRENT makes an existing pending intent that matches request code -1 and
        // this intent take the new extras instead of keeping the old ones.
        PendingIntent pi = PendingIntent.getActivity(context, -1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        Resources res = context.getResources();
        Bitmap largeIcon = BitmapFactory.decodeResource(res, R.drawable.ic_launcher);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        // From Lollipop on, the small icon is drawn from its alpha channel only, so a white
        // version is used, with black as the notification's accent color.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setSmallIcon(R.drawable.small_icn_white);
            builder.setColor(ContextCompat.getColor(context, R.color.black));
        } else {
            builder.setSmallIcon(R.drawable.small_icn);
        }
        builder.setLargeIcon(largeIcon);
        CharSequence contentTitle = "マンガBANG!";
        builder.setContentTitle(contentTitle);
        builder.setContentText(serialComingSoonText);
        builder.setTicker(serialComingSoonText);
        builder.setAutoCancel(true);
        if (isNotificationSoundEnabled(context)) {
            builder.setDefaults(Notification.DEFAULT_ALL);
        }
        builder.setContentIntent(pi);

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The fixed id 0 makes each post replace the previous notification from this class.
        manager.notify(0, builder.build());
    }

    private static boolean isNotificationSoundEnabled(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Defaults to true when the preference has never been set.
        return prefs.getBoolean("recoveryNotificationSound", true);
    }
}
