/*
 * Refreshes the local copy of the signed-in user's data from the API after first getting an API
 * key through ApiKeyManager. Once the key arrives, three requests are queued together and finish
 * in any order: the user profile is written into default SharedPreferences, book purchase rows are
 * marked or inserted in the SQLite "filelist" table, and purchase history is handed to DBHelper.
 * The optional LoadCallback fires only after the profile is saved, and it does not wait for the
 * two history requests. On Android, Retrofit delivers these callbacks on the main thread, so the
 * database writes run there.
 */
package com.talvoro.utils;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.talvoro.models.ApiUser;
import com.talvoro.models.User;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class UserDataLoader {
    /**
     * The context is kept for reading preferences, fetching the key, opening the database and
     * showing toasts, and it is held as long as this loader is.
     */
    private Context context;

    public UserDataLoader(Context context){
        this.context = context;
    }

    /**
     * Runs the same refresh with no completion notice.
     */
    public void load() {
        loadWithCallback(null);
    }

    public void loadWithCallback(final LoadCallback callback) {
        // A new Retrofit instance and service are built on every call, and the base URL is fixed
        // here rather than shared.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("https://api.service.example")
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        final ApiService apiService = retrofit.create(ApiService.class);
        // The preferences object is captured once and reused inside the async response handler.
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        ApiKeyManager apiKeyManager = new ApiKeyManager();
        // No request is sent until the key listener fires; if it never does, nothing is loaded and
        // no error is shown.
        apiKeyManager.fetchApiKey(this.context, new ApiKeyManager.OnKeyListener() {
            @Override
            public void onKeyReceived(String api_key) {
                Call<ApiUser> call = apiService.getUser(api_key);
                call.enqueue(new Callback<ApiUser>() {
                    @Override
                    public void onResponse(Call<ApiUser> call, Response<ApiUser> response) {
                        // Only 200 and 401 are acted on, so any other status is ignored without a
                        // toast or callback.
                        int statusCode = response.code();
                        switch (statusCode){
                            case 200: {
                                // データを保存
                                SharedPreferences.Editor editor = prefs.edit();
                                // Each profile field is copied under its own preference key, and a
                                // value already stored under that key is overwritten.
                                editor.putString("id", response.body().id);
                                editor.putInt("coinCount", response.body().coin_count);
                                editor.putInt("bonusCoinCount", response.body().bonus_coin_count);
                                editor.putInt("spMedalCount", response.body().sp_medal_count);
                                editor.putString("nickName", response.body().nickname);
                                editor.putString("handoverKey", response.body().handover_key);
                                editor.putString("friendCode", response.body().friend_code);
                                editor.putBoolean("charged", response.body().charged);
                                editor.putString("deviceId", response.body().device_id);
                                editor.putString("apiKey", response.body().api_key);
                                // The welcome flag is only ever set to true here, so a later false
                                // from the server leaves a stored true in place.
                                if (response.body().welcome_medal_given) {
                                    editor.putBoolean("welcomeMedalGivenFlag", true);
                                }
                                // apply updates the in-memory preferences at once and writes to
                                // disk later, so code run from onLoaded already sees the new
                                // values.
                                editor.apply();

                                if (callback != null) {
                                    callback.onLoaded();
                                }
                                break;
                            }
                            case 401: {
                                // A 401 clears local user data through Utility, and the callback
                                // is not invoked.
                                Utility.resetUserData(context);
                                break;
                            }
                            default: break;
                        }

                    }

                    @Override
                    public void onFailure(Call<ApiUser> call, Throwable t) {
                        // This runs only on transport failures such as no network, not on HTTP
                        // error codes.
                        Toast.makeText(context, "エラーが発生しました。", Toast.LENGTH_SHORT).show();
                    }
                });

                // This request is queued right after the profile request, without waiting for it,
                // using the same key.
                Call<JsonArray> historyCall = apiService.getBookPurchaseHistories(api_key);
                historyCall.enqueue(new Callback<JsonArray>() {
                    @Override
                    public void onResponse(Call<JsonArray> call, Response<JsonArray> response) {
                        int statusCode = response.code();
                        switch (statusCode){
                            case 200: {
                                SQLiteDatabase db;
                                DBHelper mHelper = new DBHelper(context);
                                db = mHelper.openDatabase();

                                for (JsonElement data: response.body()) {
                                    JsonObject obj = data.getAsJsonObject();
                                    int bookId = obj.get("book_id").getAsInt();

                                    ContentValues cv = new ContentValues();
                                    cv.put("is_purchased", 1);
                                    // The row is first marked as purchased by id; for example, if
                                    // book_id 42 already exists, count is 1 and no insert happens.
                                    int count = db.update("filelist", cv, "id = ?",
                                            new String[] { String.valueOf(bookId) });

                                    // When no row matched, a full row is built from the response
                                    // fields, which assumes every listed field is present in the
                                    // element.
                                    if (count == 0) {
                                        ContentValues cv2 = new ContentValues();
                                        cv2.put("id", obj.get("book_id").getAsInt());
                                        cv2.put("key", obj.get("key").getAsString());
                                        cv2.put("title", obj.get("title").getAsString());
                                        cv2.put("volume", obj.get("volume").getAsInt());
                                        cv2.put("date", obj.get("date").getAsString());
                                        cv2.put("coin_count", obj.get("coin_count").getAsInt());
                                        cv2.put("is_purchased", 1);
                                        // replace inserts the row, or overwrites an existing one
                                        // if a row with a conflicting key is already there.
                                        db.replace("filelist", null, cv2);
                                    }
                                }

                                // The database is closed only after the whole array is processed.
                                db.close();
                                break;
                            }
                            default: break;
                        }
                    }

                    @Override
                    public void onFailure(Call<JsonArray> call, Throwable t) {
                        Toast.makeText(context, "エラーが発生しました。", Toast.LENGTH_SHORT).show();
                    }
                });

                Call<ArrayList<User.PurchaseHistory>> purchaseHistoriesCall = apiService.getPurchaseHistories(api_key);
                purchaseHistoriesCall.enqueue(new Callback<ArrayList<User.PurchaseHistory>>() {
                    @Override
                    public void onResponse(Call<ArrayList<User.PurchaseHistory>> call, Response<ArrayList<User.PurchaseHistory>> response) {
                        int statusCode = response.code();
                        switch (statusCode){
                            case 200: {
                                // The parsed list is passed on whole to be saved locally.
                                savePurchaseHistory(response.body());
                                break;
                            }
                            default: break;
                        }
                    }

                    @Override
                    public void onFailure(Call<ArrayList<User.PurchaseHistory>> call, Throwable t) {
                        Toast.makeText(context, "エラーが発生しました。", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    /**
     * Opens the database through a DBHelper built without a context, hands each history entry to
     * that helper's own savePurchaseHistory, then closes the database; an empty list just opens
     * and closes it.
     */
    private void savePurchaseHistory(ArrayList<User.PurchaseHistory> body) {
        SQLiteDatabase db;
        DBHelper mHelper = new DBHelper();
        db = mHelper.openDatabase();

        for (User.PurchaseHistory history: body) {
            mHelper.savePurchaseHistory(history);
        }

        db.close();
    }

    /**
     * Implemented by callers that need to run code once the profile preferences are written.
     */
    public interface LoadCallback {
        void onLoaded();
    }
}
