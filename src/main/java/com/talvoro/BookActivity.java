package com.talvoro;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.talvoro.activity.FreetimeViewerActivity;
import com.talvoro.item.BookItem;
import com.talvoro.utils.ApiService;
import com.talvoro.utils.AsyncDownloadTask;
import com.talvoro.utils.DBHelper;
import com.talvoro.utils.NetworkManager;
import com.talvoro.utils.Utility;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * 地雷書籍の本(extra BOOK)の.zbookをサーバーから端末に保存し、試し読み画面で開きます。
 */
public class BookActivity extends BaseActivity {
    private BookItem book;
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_book);
        book = getIntent().getParcelableExtra("BOOK");
        setTitle(book.title);
        ((TextView) findViewById(R.id.bookTitleText)).setText(book.title);
        progressBar = (ProgressBar) findViewById(R.id.downloadProgress);

        new NetworkManager().runIfConnected(this, new NetworkManager.OnConnected() {
            @Override
            public void onConnected() {
                fetchSignedUrl();
            }
        });
    }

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
        String path = Utility.getBookFilePath(this, book.titleKey, book.bookId, 1);
        new AsyncDownloadTask(progressBar, url, path, new AsyncDownloadTask.DownloadCallback() {
            @Override
            public void onDownloadResult(boolean b) {
                if (isFinishing()) return;
                if (!b) {
                    showError();
                    return;
                }
                saveDownloaded();
                startActivity(FreetimeViewerActivity.createIntent(BookActivity.this, book));
                finish();
            }
        }).execute();
    }

    /** ファイル管理の一覧に出るよう、filelistのis_downloadedを立てる */
    private void saveDownloaded() {
        book.downloaded = true;
        SQLiteDatabase db = new DBHelper(this).openDatabase();
        ContentValues values = new ContentValues();
        values.put("is_downloaded", 1);
        String[] where = {String.valueOf(book.bookId), book.titleKey};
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

    private void showError() {
        Toast.makeText(this, "ダウンロードに失敗しました。", Toast.LENGTH_SHORT).show();
        finish();
    }
}
