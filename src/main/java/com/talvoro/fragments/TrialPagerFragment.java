/*
 * Shows the user's purchased titles, fetched from the server and merged with read and download
 * flags from the local filelist table, and opens a title's detail screen on tap. onCreateView sets
 * up the list. When runIfConnected calls back, it asks ApiKeyManager for a key and sends an AQuery
 * request for purchase histories. On a 200 reply, each JSON entry becomes a BookItem marked
 * purchased and gets its flags from filelist. The items are shown through a PurchaseHistoryAdapter
 * and written back to filelist. A 401 reply resets user data. onResume re-reads the read and
 * download flags for items already listed.
 */
package com.talvoro.fragments;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.talvoro.BaseActivity;
import com.talvoro.BookActivity;
import com.talvoro.R;
import com.talvoro.item.BookItem;
import com.talvoro.item.PurchaseHistoryAdapter;
import com.talvoro.utils.ApiKeyManager;
import com.talvoro.utils.DBHelper;
import com.talvoro.utils.NetworkManager;
import com.talvoro.utils.Utility;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class TrialPagerFragment extends BaseFragment {
    /**
     * Has no adapter until a successful server reply sets one; onResume checks for that.
     */
    ListView listView;

    public TrialPagerFragment() {

    }

    public static TrialPagerFragment newInstance() {
        return new TrialPagerFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_trial_pager, container, false);
        final BaseActivity activity = (BaseActivity) getActivity();

        // 試し読み済み作品一覧
        listView = (ListView) rootView.findViewById(R.id.fragment_trial_pager_listview);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The whole BookItem is passed to BookActivity under "BOOK", so it must be
                // storable as an Intent extra.
                BookItem bookItem = (BookItem) adapterView.getAdapter().getItem(position);

                // タップされた試し読み作品の詳細画面に遷移
                Intent intent = new Intent(getActivity(), BookActivity.class);
                intent.putExtra("BOOK", bookItem);
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.mbopen_fade_in, R.anim.mbclose_fade_out);
            }
        });

        // サーバーから試し読み済み作品リストを取得してlistViewにセットする
        NetworkManager networkManager = new NetworkManager();
        // The fetch starts only from runIfConnected's onConnected callback, once per view
        // creation.
        networkManager.runIfConnected(activity, new NetworkManager.OnConnected() {
            @Override
            public void onConnected() {
                fetchPurchaseHistories();
            }
        });

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // ListViewからアダプタを取得して、DBから既読・ダウンロード状態を取得して設定する
        ListAdapter adapter = listView.getAdapter();
        // Skipped before the first successful reply has set an adapter, or when that reply held no
        // titles.
        if (adapter != null && adapter.getCount() != 0) {
            DBHelper dbHelper = new DBHelper();
            SQLiteDatabase db = dbHelper.openDatabase();

            for (int i=0; i < adapter.getCount(); i++ ) {
                // Flags are written onto the same BookItem objects the adapter holds.
                BookItem book = (BookItem) adapter.getItem(i);
                // A row must match both the numeric id and the key; if several rows match, the
                // last row's flags win, and with no match the item keeps its current flags.
                Cursor cursor = db.rawQuery("SELECT * FROM filelist where id=" + book.bookId + " and key=?",
                        new String[]{String.valueOf(book.titleKey)});
                while (cursor.moveToNext()) {

                    book.read = cursor.getInt(cursor.getColumnIndex("is_read")) == 1;

                    book.downloaded = cursor.getInt(cursor.getColumnIndex("is_downloaded")) == 1;
                }
                cursor.close();
            }
            db.close();
        }
    }

    // サーバーから購入履歴を取得して一覧とDBに反映する
    private void fetchPurchaseHistories() {

        // The activity is captured before the asynchronous key and network callbacks, which use
        // this reference.
        final BaseActivity activity = (BaseActivity) getActivity();
        ApiKeyManager apiKeyManager = new ApiKeyManager();
        apiKeyManager.fetchApiKey(activity, new ApiKeyManager.OnKeyListener() {
            @Override
            public void onKeyReceived(String apiKey) {

                AjaxCallback<JSONArray> callback = new AjaxCallback<JSONArray>() {
                    @Override
                    public void callback(String url, JSONArray object, AjaxStatus status) {
                        // Only 200 and 401 are handled; any other status leaves the list and
                        // database untouched.
                        if (status.getCode() == 200) {
                            DBHelper dbHelper = new DBHelper(activity);
                            SQLiteDatabase db = dbHelper.openDatabase();

                            // サーバーから購入済一覧を取得し、データベースから情報取得
                            BookItem book;
                            ArrayList<BookItem> trialedList = new ArrayList<>();
                            // Absent numeric fields fall back to the opt methods' default of 0, so
                            // an entry without "book_id" gets id 0.
                            for (int i = 0; i < object.length(); i++) {
                                JSONObject jsonObject = object.optJSONObject(i);

                                book = new BookItem();

                                book.bookId = jsonObject.optInt("book_id");
                                book.titleKey = jsonObject.optString("key");
                                book.title = jsonObject.optString("title");
                                book.volumeNumber = jsonObject.optInt("volume");
                                book.date = jsonObject.optString("date");
                                book.price = jsonObject.optInt("coin_count");

                                // Every title in this reply is treated as purchased, and any row
                                // inserted below stores is_purchased as 1.
                                book.purchased = true;

                                // Same lookup as in onResume: the flags come from the last
                                // matching local row, or keep BookItem's defaults when none
                                // matches.
                                Cursor cursor = db.rawQuery("SELECT * FROM filelist where id=" + book.bookId + " and key=?",
                                        new String[]{String.valueOf(book.titleKey)});
                                while (cursor.moveToNext()) {

                                    book.read = cursor.getInt(cursor.getColumnIndex("is_read")) == 1;

                                    book.downloaded = cursor.getInt(cursor.getColumnIndex("is_downloaded")) == 1;
                                }
                                cursor.close();

                                trialedList.add(book);
                            }

                            // 試し読みデータを一覧にセット
                            PurchaseHistoryAdapter adapter = new PurchaseHistoryAdapter(activity, trialedList);
                            // The list's adapter is replaced on every successful reply.
                            listView.setAdapter(adapter);

                            // DBに書き込み（取得した作品のis_purchasedカラムを1にして書き込む）
                            for (int i = 0; i < trialedList.size(); i++) {
                                BookItem item = trialedList.get(i);

                                // BookIDと一致するデータのis_purchasedを1に更新
                                ContentValues values = new ContentValues();
                                values.put("is_purchased", 1);
                                // The update matches on id alone, unlike the lookups above, which
                                // also need the key; every row with that id is marked purchased.
                                int rowsUpdated = db.update("filelist", values, "id = ?", new String[]{
                                        String.valueOf(item.bookId)
                                });

                                // Zero rows updated means no local row has this id, so a full row
                                // is built from the BookItem. Example: book 42 absent from
                                // filelist gives rowsUpdated 0 and a new row with id 42 and
                                // is_purchased 1.
                                if (rowsUpdated == 0) {
                                    // 存在しない場合は新規追加
                                    ContentValues newRecordValues = new ContentValues();
                                    newRecordValues.put("id", item.bookId);
                                    newRecordValues.put("key", item.titleKey);
                                    newRecordValues.put("title", item.title);
                                    newRecordValues.put("short_title", item.author);
                                    newRecordValues.put("volume", item.volumeNumber);
                                    newRecordValues.put("date", item.date);
                                    newRecordValues.put("expiration_date", item.description);
                                    newRecordValues.put("coin_count", item.price);
                                    newRecordValues.put("is_read", item.read ? 1 : 0);
                                    newRecordValues.put("is_purchased", item.purchased ? 1 : 0);
                                    newRecordValues.put("is_downloaded", item.downloaded ? 1 : 0);

                                    // replace issues INSERT OR REPLACE, so a row that conflicts on
                                    // a unique key is overwritten rather than rejected.
                                    db.replace("filelist", null, newRecordValues);
                                }
                            }
                            db.close();
                        } else if (status.getCode() == 401) {
                            // On 401 Unauthorized, user data is reset, and nothing is shown or
                            // stored.
                            Utility.resetUserData(activity);
                        }
                    }
                };

                callback.url("https://api.bookstore.example/api/v1/user/book_purchase_histories.json");
                // The key from ApiKeyManager is sent in the X-Api-Key header of each request.
                callback.header("X-Api-Key", apiKey);
                callback.expire(0);
                callback.type(JSONArray.class);
                callback.header("User-Agent", "Android");
                // AQuery shows this progress dialog while the request runs.
                callback.progress(Utility.createProgressDialog(activity));

                AQuery aq = new AQuery(activity);
                // The request is asynchronous; the callback above receives the parsed JSONArray
                // and the status.
                aq.ajax(callback);
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

}
