/*
 * Gets the book passed in the BOOK extra ready to read and opens it in the viewer. A free or owned
 * book goes straight to download, while any other book first passes through a payment step (free
 * medal, SP medal or coins) or a prompt to resume. startDownload waits for a connection,
 * fetchSignedUrl asks the server for a download URL, and download saves the file with
 * AsyncDownloadTask. saveDownloaded then marks the book in the filelist table, the viewer starts
 * and this activity finishes. The dialogs call back into onReadClick, onContinueReading and the
 * cancel handlers to move the flow on, and every failure ends in showError.
 */
package com.talvoro;

import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.talvoro.activity.FreetimeViewerActivity;
import com.talvoro.dialog.OneShotDialogFragment;
import com.talvoro.dialog.RestartViewerDialogFragment;
import com.talvoro.item.BookItem;
import com.talvoro.utils.ApiKeyManager;
import com.talvoro.utils.ApiService;
import com.talvoro.utils.AsyncDownloadTask;
import com.talvoro.utils.DBHelper;
import com.talvoro.utils.MedalManager;
import com.talvoro.utils.NetworkManager;
import com.talvoro.utils.Utility;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * 地雷書籍の本(extra BOOK)の.zbookをサーバーから端末に保存し、試し読み画面で開きます。
 * メダルかコインが要る本は、OneShotDialogFragmentで消費を確かめてから開きます。
 */
public class BookActivity extends BaseActivity implements OneShotDialogFragment.OneShotDialogListener,
        RestartViewerDialogFragment.DialogListener {
    /**
     * Set once in onCreate and read by every later step; saveDownloaded also sets its downloaded
     * flag, and the same object is handed to the viewer.
     */
    private BookItem book;
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_book);
        // The title line below needs this book, so every caller must put a BOOK extra, as
        // MainActivity.openFreeBook does.
        book = getIntent().getParcelableExtra("BOOK");
        setTitle(book.title);
        ((TextView) findViewById(R.id.bookTitleText)).setText(book.title);
        progressBar = (ProgressBar) findViewById(R.id.downloadProgress);

        // 無料の本と購入済みの本はそのまま開く。消費して読んでいる途中の本は続きから読むかを確かめる
        if (Utility.getMedalType(this, book) == 0 || book.purchased) {
            // Medal type 0 or an owned book skips the payment step entirely. This branch runs
            // again when the activity is recreated, so the download is started again.
            startDownload();
        } else if (savedInstanceState != null) {
            // After recreation the fragment manager restores the dialog shown earlier, so showing
            // it again here would stack a second copy.
            return;
        } else if (book.isCurrentlyReading(this)) {
            // A book that was paid for and not yet closed (marked in onConsumed) asks whether to
            // continue instead of charging again. The answer comes back as onContinueReading or
            // onCancelReading.
            new RestartViewerDialogFragment().show(getSupportFragmentManager(), "RestartDialog");
        } else {
            // Otherwise the payment dialog asks how to pay. Its buttons come back as onReadClick,
            // onRewardClick, onVideoRewardClick or onCancel.
            OneShotDialogFragment.newInstance(book).show(getSupportFragmentManager(), "OneShotDialog");
        }
    }

    /**
     * fetchSignedUrl runs only from NetworkManager's OnConnected callback, so the URL request
     * never starts from here directly.
     */
    private void startDownload() {
        new NetworkManager().runIfConnected(this, new NetworkManager.OnConnected() {
            @Override
            public void onConnected() {
                fetchSignedUrl();
            }
        });
    }

    @Override
    public void onReadClick(final BookItem item) {
        // The medal type picks how the read is paid. 1 takes one free medal locally, 2 spends an
        // SP medal on the server and 3 spends coins on the server. Any other value reads without a
        // charge.
        switch (Utility.getMedalType(this, item)) {
            case 1:
                // The free medal is taken locally with no server call, for example 3 becomes 2,
                // before the download starts.
                MedalManager.setFreeMedalCount(this, MedalManager.getFreeMedalCount(this) - 1);
                onConsumed();
                break;
            case 2:
            case 3:
                // Both server paths need the API key, which arrives later in onKeyReceived.
                new ApiKeyManager().fetchApiKey(this, new ApiKeyManager.OnKeyListener() {
                    @Override
                    public void onKeyReceived(String apiKey) {
                        // The medal type is read again inside the callback: 2 selects the SP medal
                        // call and 3 the coin purchase.
                        consumeOnServer(apiKey, Utility.getMedalType(BookActivity.this, item) == 2);
                    }
                });
                break;
            default:
                onConsumed();
        }
    }

    /** SPメダルかコインをサーバーで消費する。コインが足りなければコイン購入画面へ */
    private void consumeOnServer(String apiKey, final boolean spMedal) {
        // A new Retrofit service is built for each call, with the same base and converter that
        // fetchSignedUrl uses.
        ApiService api = new Retrofit.Builder()
                .baseUrl("https://api.comic-app.example")
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(ApiService.class);
        // SP medals take the numeric book id. The coin purchase takes the id as a string, the same
        // parameter that MainActivity.purchaseBooks fills with a comma-separated list.
        Call<JsonObject> call = spMedal ? api.useSpMedal(apiKey, book.bookId)
                : api.purchaseBooks(apiKey, String.valueOf(book.bookId));
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // Any status other than 200 ends the activity through showError before the body is
                // read.
                if (response.code() != 200) {
                    showError();
                    return;
                }
                JsonObject body = response.body();
                // The balances in the reply overwrite the local coin counts even when result is
                // false, so the coin shop's total of coinCount plus bonusCoinCount follows the
                // server.
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(BookActivity.this).edit();
                editor.putInt("coinCount", body.get("coin_count").getAsInt());
                editor.putInt("bonusCoinCount", body.get("bonus_coin_count").getAsInt());
                editor.apply();
                MedalManager.setSpMedalCount(BookActivity.this, body.get("sp_medal_count").getAsInt());
                // True means the charge went through. False on the coin path means too few coins,
                // so the user goes to the coin shop and this screen closes. False on the SP path
                // is treated as an error.
                if (body.get("result").getAsBoolean()) {
                    onConsumed();
                } else if (!spMedal) {
                    startActivity(new Intent(BookActivity.this, CoinPurchaseActivity.class));
                    finish();
                } else {
                    showError();
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                showError();
            }
        });
    }

    /**
     * Runs once payment is settled: from the free-medal path, from the default case, or from a
     * server result of true.
     */
    private void onConsumed() {
        DialogFragment dialog = (DialogFragment) getSupportFragmentManager().findFragmentByTag("OneShotDialog");
        // dismissAllowingStateLoss is used because this can run from a network callback after the
        // activity has saved its state, where a plain dismiss would throw.
        if (dialog != null) dialog.dismissAllowingStateLoss();
        // 閉じるまではもう一度消費せずに読める
        book.setCurrentlyReading(this, true);
        startDownload();
    }

    @Override
    public void onVideoRewardClick(BookItem item) {
        // A video reward takes the same route as any other reward.
        onRewardClick(item);
    }

    @Override
    public void onRewardClick(BookItem item) {
        // メダルはプレゼントボックスで受け取る
        Intent intent = new Intent(this, MainActivity.class);
        // MainActivity.onPostCreate reads this URL extra, and its openLink takes the menu host
        // with a present_box path to the present box page.
        intent.putExtra("URL", "comicreader://menu.comicreader.example/present_box");
        startActivity(intent);
        finish();
    }

    @Override
    public void onCancel(BookItem item) {
        // Leaving here downloads nothing, and nothing has been charged yet.
        finish();
    }

    @Override
    public void onContinueReading() {
        // Continuing reuses the earlier charge: no payment step, straight to download.
        startDownload();
    }

    @Override
    public void onCancelReading() {
        // Declining clears the reading mark, so the next open of this book shows the payment
        // dialog again.
        BookItem.clearCurrentlyReading(this);
        finish();
    }

    @Override
    public void onDismissed() {
    }

    /**
     * Asks the server for a download URL by title key and book id, with the tracking parameters. A
     * non-200 status or a failure goes to showError.
     */
    private void fetchSignedUrl() {
        ApiService api = new Retrofit.Builder()
                .baseUrl("https://api.comic-app.example")
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(ApiService.class);
        api.getSignedUrl(book.titleKey, book.bookId, Utility.getTrackingParams(this)).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (response.code() == 200) {
                    download(response.body().get("url").getAsString());
                } else {
                    showError();
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                showError();
            }
        });
    }

    private void download(String url) {
        // The target path is built by Utility from the title key and book id; the viewer later
        // opens the same book.
        String path = Utility.getBookFilePath(this, book.titleKey, book.bookId, 1);
        new AsyncDownloadTask(progressBar, url, path, new AsyncDownloadTask.DownloadCallback() {
            @Override
            public void onDownloadResult(boolean success) {
                // The task can finish after the user has left, and a finishing activity must
                // neither toast nor start the viewer.
                if (isFinishing()) return;
                if (!success) {
                    showError();
                    return;
                }
                // The filelist row is written before the viewer starts, so the file is recorded as
                // downloaded even if the viewer closes at once.
                saveDownloaded();
                startActivity(FreetimeViewerActivity.createIntent(BookActivity.this, book));
                finish();
            }
        }).execute();
    }

    /** ファイル管理の一覧に出るよう、filelistのis_downloadedを立てる */
    private void saveDownloaded() {
        // The flag on the in-memory book is set too, so the book passed to the viewer already
        // reads as downloaded.
        book.downloaded = true;
        SQLiteDatabase db = new DBHelper(this).openDatabase();
        ContentValues values = new ContentValues();
        values.put("is_downloaded", 1);
        String[] where = {String.valueOf(book.bookId), book.titleKey};
        // Update first. If no row matches this id and key, the same values map gets the remaining
        // columns and is inserted, so is_downloaded ends up 1 either way.
        if (db.update("filelist", values, "id = ? and key = ?", where) == 0) {
            values.put("id", book.bookId);
            values.put("key", book.titleKey);
            values.put("title", book.title);
            values.put("short_title", book.author);
            values.put("volume", book.volumeNumber);
            values.put("date", book.date);
            values.put("expiration_date", book.description);
            values.put("coin_count", book.price);
            values.put("is_read", book.read ? 1 : 0);
            values.put("is_purchased", book.purchased ? 1 : 0);
            db.insert("filelist", null, values);
        }
        db.close();
    }

    /**
     * The single exit for every failure: a short toast, then finish, which returns the user to the
     * screen that opened the book.
     */
    private void showError() {
        Toast.makeText(this, "ダウンロードに失敗しました。", Toast.LENGTH_SHORT).show();
        finish();
    }
}
