/*
 * Forwards each received broadcast to a single listener set through setListener, passing on none
 * of the intent's data; a broadcast that arrives while no listener is set is dropped.
 */
package com.talvoro.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GiftMedalReceiver extends BroadcastReceiver {

    public interface GiftMedalReceiverListener {
        public void onGiftMedalReceived();
    }

    private GiftMedalReceiverListener listener;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (listener != null) {
            listener.onGiftMedalReceived();
        }
    }

    public void setListener(GiftMedalReceiverListener listener) {
        this.listener = listener;
    }

}
