/*
 * Lets the user pick which book to claim with a present box item. On each resume it loads the
 * item's free book list from the static server, merges read, purchased and downloaded flags from
 * the local filelist table, and shows the books. Tapping an unclaimed book asks for confirmation,
 * then fetches an API key and calls useItem with the item and book ids; on success the book is
 * marked purchased locally and the screen pops back. A 401 from either server call resets the user
 * data.
 */
package com.talvoro.fragments;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.talvoro.R;
import com.talvoro.item.BookItem;
import com.talvoro.item.BookSelectionAdapter;
import com.talvoro.item.PresentBoxItem;
import com.talvoro.models.FreeBookData;
import com.talvoro.utils.ApiKeyManager;
import com.talvoro.utils.ApiService;
import com.talvoro.utils.DBHelper;
import com.talvoro.utils.NetworkManager;
import com.talvoro.utils.StaticApiService;
import com.talvoro.utils.Utility;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class MenuBookSelectionFragment extends BaseFragment {

    /**
     * Read from the arguments in onCreate; it supplies the title, itemId and bookListId used
     * below, and stays null if no arguments were set.
     */
    private PresentBoxItem presentBox;
    private ListView bookList;

    public static MenuBookSelectionFragment newInstance(PresentBoxItem presentBox) {
        MenuBookSelectionFragment fragment = new MenuBookSelectionFragment();
        Bundle args = new Bundle();
        args.putParcelable("present_box_item", presentBox);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            presentBox = getArguments().getParcelable("present_box_item");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_menu_book_selection, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        view.findViewById(R.id.buttonBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager().popBackStack();
            }
        });

        bookList = (ListView) view.findViewById(R.id.bookItemList);
        bookList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final BookItem book = (BookItem) parent.getAdapter().getItem(position);
                // Only unclaimed books open the confirmation dialog; taps on claimed ones do
                // nothing.
                if (!book.purchased) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle("確認");
                    builder.setMessage(presentBox.title + "を受け取ります。よろしいですか？");
                    builder.setNegativeButton("キャンセル", null);
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            receiveBook(book);
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                }
            }
        });
    }

    private void receiveBook(final BookItem book) {
        // A key is fetched for every claim, before the API client is built.
        new ApiKeyManager().fetchApiKey(getActivity(), new ApiKeyManager.OnKeyListener() {
            @Override
            public void onKeyReceived(String key) {
                Retrofit retrofit = new Retrofit.Builder()
                        .baseUrl("https://api.comicreader.example")
                        .addConverterFactory(GsonConverterFactory.create())
                        .build();
                ApiService service = retrofit.create(ApiService.class);
                // The present box item id and the chosen book id are sent together with the key.
                service.useItem(key, presentBox.itemId, book.bookId).enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                        // Only 200 counts as a claim; any other status apart from 401 is dropped
                        // with no message.
                        if (response.code() == 200) {
                            onBookReceived(book);
                        } else if (response.code() == 401) {
                            // A 401 resets the user's stored data.
                            Utility.resetUserData(getActivity());
                        }
                    }

                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {
                        Toast.makeText(getActivity(), "エラーが発生しました。", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });

    }

    private void onBookReceived(BookItem book) {
        // The flag is set in memory first so that a newly inserted row stores is_purchased as 1.
        book.purchased = true;
        saveBookLocally(book);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("アイテム");
        builder.setMessage("書籍データを受け取りました。");
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Pressing OK leaves the screen, returning to the previous one.
                getFragmentManager().popBackStack();
            }
        });
        builder.create().show();
    }

    private void saveBookLocally(BookItem book) {
        DBHelper dbHelper = new DBHelper(getActivity());
        SQLiteDatabase db = dbHelper.openDatabase();

        ContentValues values = new ContentValues();
        values.put("is_purchased", 1);
        // Updating first keeps an existing row's other flags: a row already marked read stays
        // read, and only is_purchased changes.
        int rowUpdated = db.update("filelist", values, "id = ?", new String[] { String.valueOf(book.bookId) });

        // No existing row for this book, so store the whole record
        if(rowUpdated == 0) {
            ContentValues data = new ContentValues();
            data.put("id", book.bookId);
            data.put("key", book.titleKey);
            data.put("title", book.title);
            // Columns mirror the mapping in loadBooks, where short_title fills author and
            // expiration_date fills description, so a later load reads the same fields back.
            data.put("short_title", book.author);
            data.put("volume", book.volumeNumber);
            data.put("date", book.date);
            data.put("expiration_date", book.description);
            data.put("coin_count", book.price);
            data.put("is_read", book.read ? 1 : 0);
            data.put("is_purchased", book.purchased ? 1 : 0);
            data.put("is_downloaded", book.downloaded ? 1 : 0);
            // Used as the insert; replace also overwrites any row that conflicts on a unique
            // column.
            db.replace("filelist", null, data);
        }

        db.close();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reloading on every resume makes the list reflect claims made since it was last shown.
        new NetworkManager().runIfConnected(getActivity(), new NetworkManager.OnConnected() {
            @Override
            public void onConnected() {
                loadBooks();
            }
        });
    }

    private void loadBooks() {
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("https://static.comicreader.example")
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        StaticApiService service = retrofit.create(StaticApiService.class);
        // The list is chosen by the present box's bookListId.
        service.getFreeBooks(presentBox.bookListId, Utility.getTrackingParams(getActivity())).enqueue(new Callback<FreeBookData>() {
            @Override
            public void onResponse(Call<FreeBookData> call, Response<FreeBookData> response) {
                // The body is read only on 200, and its books list is assumed non-null.
                if (response.code() == 200) {
                    DBHelper dbHelper = new DBHelper(getActivity());
                    SQLiteDatabase db = dbHelper.openDatabase();

                    ArrayList<FreeBookData.Item> items = response.body().books;
                    List<BookItem> books = new ArrayList<>();
                    for (FreeBookData.Item i : items) {
                        BookItem book = new BookItem();
                        book.bookId = i.id;
                        book.titleKey = i.key;
                        book.title = i.title;
                        book.author = i.short_title;
                        book.volumeNumber = i.volume;
                        book.price = i.coin_count;
                        book.description = i.expiration_date;
                        // Suspended titles are marked hidden.
                        book.hidden = i.under_suspension;

                        // A local row must match both id and key; both are passed as strings.
                        Cursor result = db.rawQuery("SELECT * FROM filelist where id=? and key=?",
                                new String[] { String.valueOf(i.id), String.valueOf(i.key) });
                        // If several rows match, the last one's flags win; if none match, the
                        // flags keep whatever BookItem starts with.
                        while(result.moveToNext()){
                            book.read = result.getInt(result.getColumnIndex("is_read")) == 1 ? true : false;
                            book.purchased = result.getInt(result.getColumnIndex("is_purchased")) == 1 ? true : false;
                            book.downloaded = result.getInt(result.getColumnIndex("is_downloaded")) == 1 ? true : false;
                        }
                        result.close();
                        books.add(book);
                    }
                    // One connection serves every lookup in the loop and is closed once at the
                    // end.
                    db.close();

                    // A new adapter replaces any list shown before.
                    BookSelectionAdapter adapter = new BookSelectionAdapter(getActivity(), books);
                    bookList.setAdapter(adapter);
                } else if (response.code() == 401) {
                    Utility.resetUserData(getActivity());
                }
            }

            @Override
            public void onFailure(Call<FreeBookData> call, Throwable t) {
                // A transport failure shows a short error toast.
                Toast.makeText(getActivity(), "エラーが発生しました。", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
