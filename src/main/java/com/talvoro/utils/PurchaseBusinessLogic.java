/*
 * Runs the coin purchase of one store book from a screen that has a purchase button. purchase
 * opens a confirmation dialog; confirming calls doPurchase. doPurchase compares the price with the
 * cached coins plus bonus coins. If they fall short, it offers CoinPurchaseActivity; otherwise it
 * fetches an API key and posts the book's id and version to the purchase API. On success it
 * rewrites the cached coin counts, stores each returned history through DBHelper, re-enables the
 * button and notifies the OnPurchaseListener.
 */
package com.talvoro.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.Toast;

import com.google.gson.Gson;
import com.talvoro.BaseActivity;
import com.talvoro.CoinPurchaseActivity;
import com.talvoro.R;
import com.talvoro.models.Store;
import com.talvoro.models.User;

import it.partytrack.sdk.Track;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class PurchaseBusinessLogic {
    /**
     * Retrofit delivers its callbacks on the main thread, so these listener calls arrive there. A
     * success with histories reports the first one; a success with an empty list reports
     * onPurchaseNoHistory.
     */
    public interface OnPurchaseListener {
        void onPurchaseCancelled(Store.Book book);
        void onPurchaseSucceeded(Store.Book book, User.PurchaseHistory purchaseHistory);
        void onPurchaseNoHistory(Store.Book book);
    }
    public Store.Book book;
    private Button purchaseButton;
    private BaseActivity activity;
    private OnPurchaseListener listener;

    public PurchaseBusinessLogic(Activity act, Store.Book bk, Button btn, OnPurchaseListener listener) {
        // The Activity passed in must be a BaseActivity, or this cast throws ClassCastException.
        this.activity = (BaseActivity)act;
        this.book = bk;
        this.purchaseButton = btn;
        this.listener = listener;
    }

    public void purchase(){
        purchaseBook(null);
    }

    // 書籍購入処理
    public void purchaseBook(DialogInterface.OnClickListener listener) {
        LogUtils.log("PurchaseBusinessLogic", "=== entering purchaseBook");
        final BaseActivity baseActivity = activity;
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(baseActivity);
        int price = book.price;
        int totalCoins = getTotalCoins(activity);
        // For a title "X" priced 300 with 450 coins held, this reads "X(300コイン)を購入しますか？" followed
        // by a newline and "現在の保有コイン 450".
        String message = String.format("%s(%d%s)を購入しますか？%s現在の保有コイン %d",
                book.title_name, price, "コイン", "\n", totalCoins);
        builder.setMessage(message);

        String negativeButtonLabel = "キャンセル";
        builder.setNegativeButton(negativeButtonLabel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Declining re-enables the button and reports cancellation.
                resetPurchaseState();
            }
        });

        String positiveButtonLabel = "購入";
        builder.setPositiveButton(positiveButtonLabel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                doPurchase();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();

        LogUtils.log("PurchaseBusinessLogic", "--- leaving purchaseBook");
    }

    public void doPurchase() {
        LogUtils.log("PurchaseBusinessLogic", "=== entering doPurchase");
        final BaseActivity baseActivity = activity;
        // Coins are read again here rather than reused from the dialog, so a balance changed in
        // the meantime is used.
        int totalCoins = getTotalCoins(activity);
        // A balance equal to the price is enough; for example, price 300 against 200 paid plus 100
        // bonus coins proceeds to purchase.
        if(book.price > totalCoins){
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            String message = "コインが不足しています。チャージしますか？\n\n保有コイン " + totalCoins;
            builder.setMessage(message);

            String positiveButtonLabel = "チャージ";
            builder.setPositiveButton(positiveButtonLabel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    resetPurchaseState();
                    Intent intent = new Intent(baseActivity, CoinPurchaseActivity.class);
                    baseActivity.startActivity(intent);
                    baseActivity.overridePendingTransition(R.anim.mbopen_slide_left, R.anim.mbclose_slide_left_half);
                }
            });

            String negativeButtonLabel = "キャンセル";
            builder.setNegativeButton(negativeButtonLabel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    resetPurchaseState();
                }
            });

            AlertDialog dialog = builder.create();
            dialog.show();
            return;
        }
        // 保有コイン >= 書籍の価格
        else {
            ApiKeyManager apiKeyManager = new ApiKeyManager();
            // The key fetch and the request are both asynchronous, so doPurchase returns before
            // any result. The button stays as the caller left it until a callback runs.
            apiKeyManager.fetchApiKey(baseActivity, new ApiKeyManager.OnKeyListener() {
                @Override
                public void onKeyReceived(String apiKey) {
                    // The request identifies the book only by mddc_id and version.
                    String book_ids = getMddcVersionJsonFor(book);
                    LogUtils.log("PurchaseBusinessLogic", "book_ids==" + book_ids);
                    ApiService apiService = new Retrofit.Builder()
                            .baseUrl("https://api.comicapp.example")
                            .addConverterFactory(GsonConverterFactory.create())
                            .build().create(ApiService.class);
                    apiService.purchaseStoreBooks(apiKey, book_ids).enqueue(new Callback<User>() {
                        @Override
                        public void onResponse(Call<User> call, Response<User> response) {
                            if(response.code() == 200) {
                                User user = response.body();
                                if (user != null) {
                                    int coinCount = user.coin_count;
                                    int bonusCoinCount = user.bonus_coin_count;
                                    ArrayList<User.PurchaseHistory> purchaseHistories = user.book_purchase_histories;

                                    // ユーザ情報を更新
                                    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(baseActivity);
                                    SharedPreferences.Editor edit = pref.edit();
                                    // The server's counts replace the cached ones rather than the
                                    // price being subtracted locally, so the cache matches the
                                    // server after each purchase.
                                    edit.putInt("coinCount", coinCount);
                                    edit.putInt("bonusCoinCount", bonusCoinCount);
                                    // commit finishes writing before the database work and the
                                    // listener callbacks begin.
                                    edit.commit();

                                    if (purchaseHistories.size() > 0) {
                                        LogUtils.log("PurchaseBusinessLogic", "user.book_purchase_histories is NOT null!!!");

                                        DBHelper dbHelper = new DBHelper();
                                        for (User.PurchaseHistory purchaseHistory : user.book_purchase_histories) {
                                            LogUtils.log("PurchaseBusinessLogic", "insertBookfile");
                                            // Each history's book file row is inserted before its
                                            // purchase history is written.
                                            dbHelper.insertBookfileFromPurchase(purchaseHistory);
                                            // 購入後、履歴をDBに保存する
                                            final int FREE = 0;
                                            // A coin_count of 0 goes to savePurchaseHistory, any
                                            // other value to insertPurchaseHistory. Each branch
                                            // also sends its own tracking event.
                                            if (purchaseHistory.coin_count == FREE) {
                                                LogUtils.log("PurchaseBusinessLogic", "upsertPurchaseHistory");
                                                dbHelper.savePurchaseHistory(purchaseHistory);
                                                // send a track.
                                                Track.a(44382);
                                            } else {
                                                LogUtils.log("PurchaseBusinessLogic", "insertPurchaseHistory");
                                                dbHelper.insertPurchaseHistory(purchaseHistory);
                                                // send a track.
                                                Track.a(44383);
                                            }
                                        }
                                    } else {
                                        LogUtils.log("PurchaseBusinessLogic", "user.book_purchase_histories is NULL!!!");
                                    }

                                    // Success re-enables the button directly rather than through
                                    // resetPurchaseState, so onPurchaseCancelled is not fired.
                                    purchaseButton.setEnabled(true);

                                    if(listener != null) {
                                        if (purchaseHistories.size() > 0) {
                                            // Only the first history is reported, even when the
                                            // response lists several.
                                            listener.onPurchaseSucceeded(book, purchaseHistories.get(0));
                                        } else {
                                            listener.onPurchaseNoHistory(book);
                                        }
                                    }
                                }
                            }
                            else if(response.code() == 401) {
                                resetPurchaseState();
                                LogUtils.log("PurchaseBusinessLogic", String.format("response.code()==", response.code()));
                                LogUtils.log("PurchaseBusinessLogic", "UNAUTHORIZED!!!");
                                // After the purchase state is reset, stored user data is cleared
                                // through Utility.resetUserData.
                                Utility.resetUserData(baseActivity);
                            }
                        }
                        @Override
                        public void onFailure(Call<User> call, Throwable t) {
                            resetPurchaseState();
                            Toast.makeText(activity, "エラーが発生しました。", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            });
        }
        LogUtils.log("PurchaseBusinessLogic", "--- leaving doPurchase");
    }

    /**
     * The cancel, charge, unauthorized and network-failure paths all end here. They re-enable the
     * button and, when a listener is set, report onPurchaseCancelled.
     */
    private void resetPurchaseState() {
        this.purchaseButton.setEnabled(true);
        if(this.listener != null) {
            this.listener.onPurchaseCancelled(book);
        }
    }

    // 合計コイン取得
    private int getTotalCoins(Context context) {
        // Both counts default to 0, so with nothing cached any priced book leads to the charge
        // dialog.
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        int coinCount = pref.getInt("coinCount", 0);
        int bonusCoinCount = pref.getInt("bonusCoinCount", 0);
        return coinCount + bonusCoinCount;
    }

    // 単一書籍用
    private String getMddcVersionJsonFor(Store.Book book) {
        return getMddcVersionJson(new Store.Book[]{book});
    }

    // 書籍リスト用
    private String getMddcVersionJson(Store.Book[] books){
        LogUtils.log("PurchaseBusinessLogic", "===entering getMddcVersionJson");

        ArrayList<Store.Book> mddcVersionBooks = new ArrayList<Store.Book>();
        for (Store.Book book: books) {
            // Book is an inner class of Store, so a Store instance is needed to create one. Only
            // mddc_id and version are copied; no other data from the source book is carried over.
            Store.Book mddcVersionBook = new Store().new Book();
            mddcVersionBook.mddc_id = book.mddc_id;
            mddcVersionBook.version = book.version;
            mddcVersionBooks.add(mddcVersionBook);
        }
        Store.Book[] mddcVersionBooksAsArray = mddcVersionBooks.toArray(new Store.Book[0]);
        // Produces a JSON array with one object per input book, in input order; a single book
        // gives a one-element array.
        String books_json = new Gson().toJson(mddcVersionBooksAsArray, Store.Book[].class);
        LogUtils.log("PurchaseBusinessLogic", "[ 購入時バージョン情報送付 ] ===ここから");
        LogUtils.log("PurchaseBusinessLogic", books_json);
        LogUtils.log("PurchaseBusinessLogic", "[ 購入時バージョン情報送付 ] ===ここまで");
        LogUtils.log("PurchaseBusinessLogic", "---leaving getMddcVersionJson");
        return books_json;
    }
}
