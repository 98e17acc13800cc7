/*
 * Supplies the API key the server expects in X-Api-Key. A key cached under apiKey in the default
 * shared preferences is returned at once; otherwise a user is created with createUser, and the
 * account fields in the reply are cached before the key is passed on. The listener is called on
 * the success paths only. A 401 reply resets user data, a failed request shows a toast and any
 * other code does nothing, so a caller waiting on the key may never hear back. The progressDialog
 * field is shared between the request and its callbacks, which dismiss and clear it.
 */
package com.talvoro.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.growthpush.GrowthPush;
import com.talvoro.models.ApiUser;

import it.partytrack.sdk.Track;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ApiKeyManager {

    private ProgressDialog progressDialog;

    public interface OnKeyListener {
        void onKeyReceived(String apiKey);
    }

    public void fetchApiKey(final Context context, final OnKeyListener listener) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String apiKey = preferences.getString("apiKey", "");
        // An empty or never-set apiKey takes the network path; a cached key reaches the listener
        // synchronously, before this method returns.
        if (apiKey.length() > 0) {
            trackClientId(context);
            listener.onKeyReceived(apiKey);
            // On the cached path the user info is sent only outside production, while after a
            // fresh sign-up it is always sent.
            if (!Constants.isProduction) {
                sendGrowthPushUserInfo(preferences);
            }
        } else {
            // A spinner that fails to show is only logged, and the request below still runs.
            try {
                progressDialog = new ProgressDialog(context);
                progressDialog.setCancelable(true);
                progressDialog.setMessage("読み込み中です");
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.show();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }

            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl("https://api.service.example")
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
            ApiService apiService = retrofit.create(ApiService.class);
            // newcomerFlag, false if never stored, is sent as the form field newcomer; Retrofit
            // delivers these callbacks on Android's main thread.
            apiService.createUser(preferences.getBoolean("newcomerFlag", false)).enqueue(new Callback<ApiUser>() {

                @Override
                public void onResponse(Call<ApiUser> call, Response<ApiUser> response) {
                    // The spinner closes whatever the answer is.
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                    // Only an exact 200 counts as success; a 201 or any other 2xx falls through
                    // both branches and nothing happens.
                    if (response.code() == 200) {
                        SharedPreferences.Editor editor = preferences.edit();

                        editor.putString("id", response.body().id);
                        editor.putInt("coinCount", response.body().coin_count);
                        editor.putInt("bonusCoinCount", response.body().bonus_coin_count);
                        editor.putInt("spMedalCount", response.body().sp_medal_count);
                        editor.putString("nickName", response.body().nickname);
                        editor.putString("handoverKey", response.body().handover_key);
                        editor.putString("friendCode", response.body().friend_code);
                        editor.putBoolean("charged", response.body().charged);
                        editor.putString("deviceId", response.body().device_id);

                        String apiKey = response.body().api_key;
                        editor.putString("apiKey", apiKey);
                        // apply() updates the in-memory preferences at once, so
                        // sendGrowthPushUserInfo and trackClientId below already read the new id
                        // and deviceId while the disk write finishes in the background.
                        editor.apply();

                        sendGrowthPushUserInfo(preferences);
                        trackClientId(context);
                        // The key is handed over only after it and the account fields are cached,
                        // so the next fetchApiKey call takes the cached branch.
                        listener.onKeyReceived(apiKey);

                        Utility.saveBackup(context);
                    } else if (response.code() == 401) {
                        // A 401 calls no listener; the stored user data is reset instead.
                        Utility.resetUserData(context);
                    }
                }

                @Override
                public void onFailure(Call<ApiUser> call, Throwable throwable) {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                    // A network or conversion failure ends with a short toast and no listener
                    // call.
                    Toast.makeText(context, "エラーが発生しました。", Toast.LENGTH_SHORT).show();
                }

            });
        }
    }

    private void trackClientId(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String clientId = preferences.getString("id", "");
        // Skipped until a user id has been stored.
        if (!clientId.equals("")) {
            Track.b("client_id", clientId);
        }
    }

    private void sendGrowthPushUserInfo(SharedPreferences preferences) {
        GrowthPush.a().b("User ID", preferences.getString("id", ""));
        GrowthPush.a().b("Device ID", preferences.getString("deviceId", ""));
    }

}
