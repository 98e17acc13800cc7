/*
 * Shows the coin balance, the coin packs and the coin history. Tapping a pack starts IabHelper's
 * billing flow. On success, registerPurchase fetches an API key and sends the sku, order id and
 * token to the server, and the counts in its reply replace the local coinCount and bonusCoinCount
 * preferences before the balance and history are redrawn. The balance is always read from those
 * two preferences, which BookActivity and MainActivity also overwrite after spending coins.
 */
package com.talvoro;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.talvoro.billing.IabHelper;
import com.talvoro.billing.IabResult;
import com.talvoro.item.CoinItem;
import com.talvoro.item.CoinItemAdapter;
import com.talvoro.utils.ApiKeyManager;
import com.talvoro.utils.ApiService;
import com.talvoro.utils.Constants;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The coin shop: the coin packs of Constants.purchaseItems, bought through billing and then
 * registered with the server by purchaseCoin; below them the coin history.
 */
public class CoinPurchaseActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    /** A coin pack: the coins it gives, its price in yen and its store product id. */
    public static class CoinPurchaseItem {
        public final int coinCount;
        public final int price;
        public final String productId;

        public CoinPurchaseItem(int coinCount, int price, String productId) {
            this.coinCount = coinCount;
            this.price = price;
            this.productId = productId;
        }

        @Override
        public String toString() {
            return coinCount + "コイン　¥" + price;
        }
    }

    private final IabHelper iabHelper = new IabHelper();
    private ApiService apiService;
    private TextView coinsView;
    private CoinItemAdapter historyAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_coin_purchase);
        // One service, shared by registerPurchase and loadCoinHistory.
        apiService = new Retrofit.Builder()
                .baseUrl("https://api.comicapp.example")
                .addConverterFactory(GsonConverterFactory.create())
                .build().create(ApiService.class);
        coinsView = (TextView) findViewById(R.id.coinPurchaseCoins);
        ListView listView = (ListView) findViewById(R.id.coinPurchaseList);
        // Rows follow the order of Constants.purchaseItems, so a list position in onItemClick is
        // an index into that same array.
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, Constants.purchaseItems));
        listView.setOnItemClickListener(this);
        historyAdapter = new CoinItemAdapter(this, new ArrayList<CoinItem>());
        ((ListView) findViewById(R.id.coinHistoryList)).setAdapter(historyAdapter);
        // The balance shows the stored preferences at once, while the history fills in only when
        // the server answers.
        showCoins();
        loadCoinHistory();
    }

    private void showCoins() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        // Paid and bonus coins are shown as one total, for example 300 and 50 display as 保有コイン
        // 350. Each count defaults to 0 when it was never stored.
        coinsView.setText("保有コイン " + (pref.getInt("coinCount", 0) + pref.getInt("bonusCoinCount", 0)));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        final CoinPurchaseItem item = Constants.purchaseItems[position];
        iabHelper.launchPurchaseFlow(this, item.productId, new IabHelper.OnIabPurchaseFinishedListener() {
            @Override
            public void onIabPurchaseFinished(IabResult result, IabHelper.Purchase purchase) {
                // Only a successful billing result is sent to the server; a failed or cancelled
                // flow ends in a toast and adds no coins.
                if (result.isSuccess()) {
                    registerPurchase(purchase);
                } else {
                    Toast.makeText(CoinPurchaseActivity.this, "購入できませんでした。", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /** The server adds the coins of a verified purchase and answers the new balance. */
    private void registerPurchase(final IabHelper.Purchase purchase) {
        new ApiKeyManager().fetchApiKey(this, new ApiKeyManager.OnKeyListener() {
            @Override
            public void onKeyReceived(String apiKey) {
                // The sku, order id and token go to the server, and coins are added there rather
                // than here.
                apiService.purchaseCoin(apiKey, purchase.sku, purchase.orderId, purchase.token).enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                        // A null body also counts as failure, so the balance is written only from
                        // a real reply.
                        if (response.code() == 200 && response.body() != null) {
                            // The counts from the server replace the local ones instead of adding
                            // the pack's coins here, so the local total always follows the server.
                            PreferenceManager.getDefaultSharedPreferences(CoinPurchaseActivity.this).edit()
                                    .putInt("coinCount", response.body().get("coin_count").getAsInt())
                                    .putInt("bonusCoinCount", response.body().get("bonus_coin_count").getAsInt())
                                    .commit();
                            showCoins();
                            loadCoinHistory();
                        } else {
                            // Billing succeeded but the server did not confirm the purchase, so
                            // nothing local changes.
                            Toast.makeText(CoinPurchaseActivity.this, "購入を確認できませんでした。", Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {
                        Toast.makeText(CoinPurchaseActivity.this, "エラーが発生しました。", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    /**
     * Fetches the whole history again. It runs on create and after each registered purchase.
     */
    private void loadCoinHistory() {
        new ApiKeyManager().fetchApiKey(this, new ApiKeyManager.OnKeyListener() {
            @Override
            public void onKeyReceived(String apiKey) {
                apiService.getCoinHistories(apiKey).enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                        // On a bad status or an empty body the list already shown is left as it
                        // is.
                        if (response.code() != 200 || response.body() == null) {
                            return;
                        }
                        List<CoinItem> items = new ArrayList<>();
                        for (JsonElement e : response.body().getAsJsonArray("coin_histories")) {
                            JsonObject h = e.getAsJsonObject();
                            int coins = h.get("coin_count").getAsInt();
                            String title = h.get("description").getAsString();
                            String date = h.get("date").getAsString();
                            // A negative coin count is spending, shown as a used item with no
                            // expiry. Zero or more is a purchase, whose expiry falls back to -
                            // when the entry has none.
                            items.add(coins < 0 ? new CoinItem.UsedCoinItem(title, coins, date, null)
                                    : new CoinItem.PurchaseCoinItem(title, coins, date, h.has("expiration_date") ? h.get("expiration_date").getAsString() : "-"));
                        }
                        // Clearing and then adding replaces the whole list, so a reload after a
                        // purchase does not repeat earlier rows.
                        historyAdapter.clear();
                        historyAdapter.addAll(items);
                    }

                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {
                    }
                });
            }
        });
    }
}
