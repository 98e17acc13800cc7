/*
 * Shows one serialized comic episode and decides whether it is free to read or must be paid for
 * with coins. Each onStart fetches the episode from the static API. If the server marks it
 * available, the server time is compared with its free window. Inside the window the viewer
 * fragment is shown directly; outside it a purchase call runs first, and the viewer is shown only
 * when that call succeeds. Back key, menu, drawer and last-page buttons all route through
 * handleClose, which asks for confirmation via CloseSerialDialogFragment once a coin was spent.
 * Moving to the next episode starts a fresh instance of this activity.
 */
package com.talvoro.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.talvoro.BannerPageFragment;
import com.talvoro.BaseActivity;
import com.talvoro.CoinPurchaseActivity;
import com.talvoro.EpisodeLastPageFragment;
import com.talvoro.MainActivity;
import com.talvoro.MangaBANGApplication;
import com.talvoro.R;
import com.talvoro.SerialViewerFragment;
import com.talvoro.dialog.CloseSerialDialogFragment;
import com.talvoro.item.EpisodeItem;
import com.talvoro.models.EpisodeReadingHistory;
import com.talvoro.models.Serial;
import com.talvoro.utils.ApiKeyManager;
import com.talvoro.utils.ApiService;
import com.talvoro.utils.NetworkManager;
import com.talvoro.utils.ServerTimeManager;
import com.talvoro.utils.StaticApiService;
import com.talvoro.utils.Utility;
import com.talvoro.viewer.MBViewPagerFragment;

import io.realm.Realm;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class SerialViewerActivity extends BaseActivity
        implements NavigationView.OnNavigationItemSelectedListener, BannerPageFragment.OnBannerClickListener,
        EpisodeLastPageFragment.OnFragmentInteractionListener, CloseSerialDialogFragment.CloseDialogListener {
    private static final String TAG = SerialViewerActivity.class.getSimpleName();
    /**
     * Read from the intent extra; it selects the fetch endpoint and is passed both to the fragment
     * and to any restarted viewer.
     */
    private boolean fullListViewerMode = false;
    /**
     * Starts as the intent's parcel and is replaced by the server copy in handleEpisodeResponse,
     * so free-window dates and price come from the fetch.
     */
    private EpisodeItem episode;
    /**
     * Null until showViewer runs or onPostCreate restores it by tag, which is why drawer commands
     * check it first.
     */
    private MBViewPagerFragment viewerFragment;
    /**
     * Set true only after a successful purchase; it makes closing and going to the store pass
     * through a confirmation dialog first.
     */
    private boolean coinConsumed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_serial_viewer);

        // The intent must carry both "EPISODE" and "FULL_LIST_VIEWER_MODE", as createIntent and
        // restartViewer set them.
        Bundle extras = getIntent().getExtras();
        episode = extras.getParcelable("EPISODE");
        fullListViewerMode = extras.getBoolean("FULL_LIST_VIEWER_MODE");

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        assert actionBar != null;
        // The built-in title is hidden; setTitle writes into the custom toolbar_title view
        // instead.
        actionBar.setDisplayShowTitleEnabled(false);

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        assert drawer != null;
        drawer.setDrawerListener(toggle);
        toggle.syncState();
        // With no drawer icon and the drawer locked closed, the user can't open the navigation
        // view by icon or swipe.
        toggle.setDrawerIndicatorEnabled(false);
        drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        assert navigationView != null;
        navigationView.setNavigationItemSelectedListener(this);
    }

    @Override
    public void setTitle(CharSequence title) {
        // Keeps the framework title in sync and also shows it in the custom toolbar TextView, when
        // the layout has one.
        super.setTitle(title);
        TextView tv = (TextView) findViewById(R.id.toolbar_title);
        if (tv != null) {
            tv.setText(title);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Uses the intent's episode title, since the server copy has not arrived yet at this
        // point.
        setTitle(episode.title);

        // After recreation the fragment manager brings back the fragment tagged "Viewer"; this
        // re-links the field so drawer commands reach it.
        if (savedInstanceState != null) {
            viewerFragment = (SerialViewerFragment) getSupportFragmentManager().findFragmentByTag("Viewer");
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs each time the activity becomes visible, so the fetch and free-window check repeat
        // after returning from another screen.
        fetchEpisode();
    }

    private void consumeCoin() {
        // The purchase request needs an API key, so it is sent only from inside the key callback.
        new ApiKeyManager().fetchApiKey(this, new ApiKeyManager.OnKeyListener() {
            @Override
            public void onKeyReceived(String apiKey) {
                Retrofit retrofit = new Retrofit.Builder()
                        .baseUrl("https://api.comics-app.example")
                        .addConverterFactory(GsonConverterFactory.create())
                        .build();

                retrofit.create(ApiService.class)
                        .purchaseSerialEpisode(apiKey, episode.id)
                        .enqueue(new Callback<JsonObject>() {
                            @Override
                            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                                // A response with an error body ends in a dialog whose OK button
                                // finishes the viewer.
                                if (response.errorBody() != null) {
                                    Log.d(TAG, "consumeCoin error " + response.errorBody());
                                    showErrorDialog("エラー", "コインの処理中にエラーが発生しました。");
                                } else {
                                    if (response.code() == 200) {
                                        // A 200 reply can still refuse the purchase through a
                                        // false "result" field, which is treated like an error.
                                        if (!response.body().get("result").getAsBoolean()) {
                                            Log.d(TAG, "consumeCoin error " + response.body().toString());
                                            showErrorDialog("エラー", "コインの処理中にエラーが発生しました。");
                                        } else {
                                            int coinCount = response.body().get("coin_count").getAsInt();
                                            int bonusCoinCount = response.body().get("bonus_coin_count").getAsInt();

                                            // Stores the new balances returned by the server;
                                            // readNextBook later sums these two values to show the
                                            // coins the user holds.
                                            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(SerialViewerActivity.this);
                                            SharedPreferences.Editor editor = prefs.edit();
                                            editor.putInt("coinCount", coinCount);
                                            editor.putInt("bonusCoinCount", bonusCoinCount);
                                            editor.putBoolean("charged", true);
                                            editor.apply();

                                            trackEvent("Coin", "Consume", "Episode: " + episode.key + " / " + episode.episodeNumber, episode.price);
                                            // Set before showViewer so any close from now on asks
                                            // for confirmation.
                                            coinConsumed = true;

                                            showViewer();
                                        }
                                    } else if (response.code() == 401) { // unauthorized
                                        Utility.resetUserData(SerialViewerActivity.this);
                                    }
                                }
                            }

                            @Override
                            public void onFailure(Call<JsonObject> call, Throwable t) {
                                showErrorDialog("エラー", "コインの処理中にエラーが発生しました。");
                            }
                        });
            }
        });
    }

    /**
     * Fetches the latest episode data; the reply decides between the distribution-stopped dialog
     * and the time check.
     */
    private void fetchEpisode() {
        NetworkManager networkManager = new NetworkManager();
        networkManager.runIfConnected(this, new NetworkManager.OnConnected() {
            @Override
            public void onConnected() {
                Retrofit retrofit = new Retrofit.Builder()
                        .baseUrl("https://static.comics-app.example")
                        .addConverterFactory(GsonConverterFactory.create())
                        .build();
                StaticApiService apiService = retrofit.create(StaticApiService.class);
                // Full-list mode uses the variant endpoint with the extra "all" argument. A
                // failure in this branch shows nothing, while the other branch shows a toast.
                if (fullListViewerMode) {
                    apiService.getEpisodeInViewerMode(episode.id, Utility.getTrackingParams(SerialViewerActivity.this), "all")
                            .enqueue(new Callback<Serial.BookTitle.Episode>() {
                                @Override
                                public void onResponse(Call<Serial.BookTitle.Episode> call, Response<Serial.BookTitle.Episode> response) {
                                    handleEpisodeResponse(response);
                                }

                                @Override
                                public void onFailure(Call<Serial.BookTitle.Episode> call, Throwable t) {
                                }
                            });
                } else {
                    apiService.getEpisode(episode.id, Utility.getTrackingParams(SerialViewerActivity.this))
                            .enqueue(new Callback<Serial.BookTitle.Episode>() {
                                @Override
                                public void onResponse(Call<Serial.BookTitle.Episode> call, Response<Serial.BookTitle.Episode> response) {
                                    handleEpisodeResponse(response);
                                }

                                @Override
                                public void onFailure(Call<Serial.BookTitle.Episode> call, Throwable t) {
                                    Toast.makeText(SerialViewerActivity.this, "エラーが発生しました。", Toast.LENGTH_SHORT).show();
                                }
                            });
                }
            }
        });
    }

    private void handleEpisodeResponse(Response<Serial.BookTitle.Episode> response) {
        // Other status codes, or an empty body, leave the screen without a viewer and without a
        // message.
        if (response.code() == 200 && response.body() != null) {
            // Replaces the episode with the server copy so the time check and purchase use current
            // dates and price.
            episode = response.body().toParcelable();
            if (episode.available) {
                checkServerTime();
            } else {
                showDistributionStoppedDialog();
            }
        }
    }

    private void checkServerTime() {
        MangaBANGApplication application = (MangaBANGApplication) getApplication();
        ServerTimeManager serverTimeManager = application.getServerTimeManager();
        // Uses the server time rather than the device clock, so changing the phone's time doesn't
        // affect the free window.
        serverTimeManager.fetchServerTimeWithFallback(this, new ServerTimeManager.OnTimeReceiveListener() {
            @SuppressLint("DefaultLocale")
            @Override
            public void onTimeReceived(Date serverTime) {
                // Both free-window strings must match this pattern; a ParseException is only
                // logged, leaving no viewer on screen.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZZZZZ", Locale.US);
                try {
                    int a = serverTime.compareTo(sdf.parse(episode.freeStartAt));
                    // Defaults to -1 so a missing or empty end date means the free window never
                    // closes.
                    int b = -1;
                    if (episode.freeEndAt != null && !episode.freeEndAt.equals("")) {
                        b = serverTime.compareTo(sdf.parse(episode.freeEndAt));
                    }
                    // free to read inside the period, otherwise coins are consumed
                    if (a >= 0 && b < 0) {
                        showViewer();
                    } else {
                        consumeCoin();
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        }, true);
    }

    private void showViewer() {
        viewerFragment = SerialViewerFragment.newInstance(episode, fullListViewerMode);
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // The tag "Viewer" is what onPostCreate looks up after recreation.
        ft.replace(R.id.FrameLayout1, viewerFragment, "Viewer");
        ft.commit();

        // Runs on each successful show, both for free episodes and after a purchase.
        saveReadingHistory();
        // Logs a series-level and an episode-level screen; for key "abc" and episode 3 these are
        // "SerialViewer/abc/" and "SerialViewer/abc/3".
        trackScreen(String.format(Locale.getDefault(), "SerialViewer/%s/", episode.key));
        trackScreen(String.format(Locale.getDefault(), "SerialViewer/%s/%d", episode.key, episode.episodeNumber));
    }

    /**
     * Adds a new EpisodeReadingHistory object on each call without looking up an existing one, so
     * repeat views add rows. createdAt is the device time.
     */
    private void saveReadingHistory() {
        Realm realm = Realm.getDefaultInstance();
        try {
            realm.beginTransaction();
            EpisodeReadingHistory history = realm.createObject(EpisodeReadingHistory.class);
            history.realmSet$id(episode.id);
            history.realmSet$episodeNumber(episode.episodeNumber);
            history.realmSet$key(episode.key);
            history.realmSet$shortTitle(episode.shortTitle);
            history.realmSet$title(episode.title);
            history.realmSet$createdAt(new Date());
            realm.commitTransaction();
        } finally {
            if (realm != null) {
                realm.close();
            }
        }
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        assert drawer != null;
        // An open drawer takes priority over leaving the screen.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.serial_viewer, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        int id = item.getItemId();

        // Menu close uses the same review and confirmation path as every other close action.
        if (id == R.id.action_close) {
            handleClose();
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        if (id == R.id.nav_close) {
            handleClose();
        } else if (id == R.id.nav_read_from_the_beginning && viewerFragment != null) {
            viewerFragment.goToPage(0);
        }

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        assert drawer != null;
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = true;
        // The back key goes through handleClose, so it gets the same review prompt and coin
        // confirmation as the close buttons.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            handleClose();
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    private void handleClose() {
        // When showReviewDialogIfNeeded returns true, nothing else happens on this call.
        if (!showReviewDialogIfNeeded()) {
            if (coinConsumed) {
                // "goToList" is handed back through onClose, which then finishes the activity.
                CloseSerialDialogFragment.newInstance(this.episode, "goToList")
                        .show(getSupportFragmentManager(), "confirmDialog");
            } else {
                finish();
                overridePendingTransition(R.anim.mbopen_fade_in, R.anim.mbclose_fade_out);
            }
        }
    }

    @Override
    public void onButtonClick(View v) {
        // Handles the last-page buttons; opening the store after a purchase is confirmed first and
        // resolved in onClose with "goToStore".
        if (v.getId() == R.id.buttonNextBook) {
            readNextBook(episode);
        } else if (v.getId() == R.id.buttonBackBookshelf) {
            handleClose();
        } else if (v.getId() == R.id.buttonOpenStore) {
            if (coinConsumed) {
                CloseSerialDialogFragment.newInstance(this.episode, "goToStore")
                        .show(getSupportFragmentManager(), "confirmDialog");
            } else {
                gotoStore(episode);
            }
        }
    }

    private void gotoStore(EpisodeItem episode) {
        // The tracking label uses the field, while the URL comes from the parameter; every caller
        // passes the field.
        trackEvent("SerialViewer", "gotoStore", this.episode.key, 1L);

        Intent intent = new Intent(this, MainActivity.class);
        // A blank storeUrl falls back to the store home deep link. The viewer stays open
        // underneath MainActivity.
        String url = Utility.isBlank(episode.storeUrl) ? "comicsapp://store.comics-app.example/home" : episode.storeUrl;
        intent.putExtra("URL", url);
        startActivity(intent);
    }

    private void readNextBook(final EpisodeItem episode) {
        // Without a next episode the button does nothing.
        EpisodeItem nextBook = episode.nextEpisode;
        if (nextBook != null) {
            nextBook.prepare(this, 1);
            MangaBANGApplication application = (MangaBANGApplication) getApplication();
            ServerTimeManager serverTimeManager = application.getServerTimeManager();
            final EpisodeItem finalNextBook = nextBook;
            serverTimeManager.fetchServerTimeWithFallback(this, new ServerTimeManager.OnTimeReceiveListener() {
                @SuppressLint("DefaultLocale")
                @Override
                public void onTimeReceived(Date serverTime) {
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZZZZZ", Locale.US);
                    try {
                        int a = serverTime.compareTo(sdf.parse(finalNextBook.freeStartAt));
                        int b = -1;
                        if (finalNextBook.freeEndAt != null && !finalNextBook.freeEndAt.equals("")) {
                            b = serverTime.compareTo(sdf.parse(finalNextBook.freeEndAt));
                        }
                        if (a >= 0 && b < 0) {
                            restartViewer(finalNextBook, fullListViewerMode);
                        } else {
                            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(SerialViewerActivity.this);
                            final int freeCoinCount = prefs.getInt("coinCount", 0);
                            // Sums the balances saved by consumeCoin, each defaulting to 0 when no
                            // purchase was ever recorded.
                            final int totalCoins = freeCoinCount + prefs.getInt("bonusCoinCount", 0);

                            AlertDialog.Builder builder = new AlertDialog.Builder(SerialViewerActivity.this);
                            String message = String.format("第%d話 %sを%dコインで読みますか?\r\n\r\n※ビューワを閉じるまでの1回のみ閲覧できます\r\n\r\n保有コイン %d",
                                    finalNextBook.episodeNumber, finalNextBook.title, finalNextBook.price, totalCoins);
                            builder.setMessage(message);
                            builder.setPositiveButton("コインを使う", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Example: 3 coins plus 2 bonus coins give 5. A price of 6
                                    // opens the coin purchase screen, while a price of 5 restarts
                                    // the viewer.
                                    if (totalCoins < finalNextBook.price) {
                                        Intent intent = new Intent(SerialViewerActivity.this, CoinPurchaseActivity.class);
                                        startActivity(intent);
                                        overridePendingTransition(R.anim.mbopen_slide_left, R.anim.mbclose_slide_left_half);
                                    } else {
                                        // No coins are spent here; the new instance reaches
                                        // consumeCoin through its own time check.
                                        restartViewer(finalNextBook, fullListViewerMode);
                                    }
                                }
                            });
                            builder.setNegativeButton("キャンセル", null);
                            builder.create().show();
                        }
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
            }, true);
        }
    }

    /**
     * Shown when the server marks the episode unavailable; OK closes the viewer.
     */
    private void showDistributionStoppedDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("確認");
        builder.setMessage("この作品はアプリマーケットからの指摘により一時的に配信を停止しています。");
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finishViewer();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Starts a fresh instance with the same extras as createIntent and finishes this one, so the
     * new episode runs the whole fetch, check and purchase flow with coinConsumed reset to false.
     */
    private void restartViewer(EpisodeItem episodeItem, boolean fullListViewerMode) {
        Intent intent = new Intent(this, SerialViewerActivity.class);
        intent.putExtra("EPISODE", episodeItem);
        intent.putExtra("FULL_LIST_VIEWER_MODE", fullListViewerMode);
        startActivity(intent);
        overridePendingTransition(R.anim.mbopen_fade_in, R.anim.mbclose_fade_out);
        finish();
    }

    /**
     * Builds the extras that onCreate reads unconditionally.
     */
    public static Intent createIntent(Context context, EpisodeItem episodeItem, boolean fullListViewerMode) {
        Intent intent = new Intent(context, SerialViewerActivity.class);
        intent.putExtra("EPISODE", episodeItem);
        intent.putExtra("FULL_LIST_VIEWER_MODE", fullListViewerMode);
        return intent;
    }

    @Override
    public void onBannerClick(String url) {
        boolean handled = false;
        // Tries the stock browser component first; getActivityInfo throws NameNotFoundException
        // when that package is absent.
        ComponentName stockBrowser = new ComponentName(
                "com.android.browser",
                "com.android.browser.BrowserActivity"
        );

        PackageManager manager = getPackageManager();
        try {
            ActivityInfo info = manager.getActivityInfo(stockBrowser, PackageManager.GET_META_DATA);
            if (info != null) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                intent.setComponent(stockBrowser);
                startActivity(intent);
                handled = true;
            }
        } catch (PackageManager.NameNotFoundException e) {
            // Stock browser not found, do nothing
        }

        // Fallback: an intent with only the URL data and the browsable category, left for the
        // system to resolve.
        if (!handled) {
            Intent intent = new Intent();
            intent.setData(Uri.parse(url));
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            startActivity(intent);
        }
    }

    private void showErrorDialog(final String title, final String message) {
        // Each error dialog closes the viewer when OK is tapped.
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finishViewer();
            }
        };
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("OK", listener)
                .show();
    }

    private void finishViewer() {
        finish();
        overridePendingTransition(R.anim.mbopen_fade_in, R.anim.mbclose_fade_out);
    }

    private void dismissConfirmDialog() {
        // Uses the same "confirmDialog" tag as the show calls in handleClose and onButtonClick.
        DialogFragment dialog = (DialogFragment) getSupportFragmentManager().findFragmentByTag("confirmDialog");
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    @Override
    public void onCancel(EpisodeItem episode) {
        // Cancelling only dismisses the dialog; the viewer stays open.
        dismissConfirmDialog();
    }

    @Override
    public void onClose(String nextAct) {
        // "goToStore" opens the store and leaves the viewer open; any other value, such as
        // "goToList", finishes it with the fade animation.
        if (nextAct.equals("goToStore")) {
            gotoStore(this.episode);
        } else {
            finish();
            overridePendingTransition(R.anim.mbopen_fade_in, R.anim.mbclose_fade_out);
        }
    }
}
