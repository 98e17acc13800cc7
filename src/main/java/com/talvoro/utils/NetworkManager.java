/*
 * Runs a callback only when the device has a connected active network, and otherwise offers a
 * retry dialog.
 */
package com.talvoro.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.talvoro.BaseActivity;

public class NetworkManager {
    public interface OnConnected {
        public void onConnected();
    }

    public void runIfConnected(final Context context, final OnConnected callback) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if(networkInfo == null || !networkInfo.isConnected()){
            // Only a BaseActivity context gets the dialog. For any other context the call just
            // returns, and the callback never runs.
            if(context instanceof BaseActivity){
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage("サーバーとの通信に失敗しました。");
                // The dialog is not cancelable, so the user can only press retry. Retry calls
                // runIfConnected again, which shows a fresh dialog if still offline.
                builder.setCancelable(false);
                builder.setPositiveButton("再読み込み", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        runIfConnected(context, callback);
                    }
                });
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            }
        }
        else {
            callback.onConnected();
        }
    }
}
