/*
 * Lists the books marked as downloaded in the local filelist table and lets the user open one or,
 * in edit mode, remove its file and mark it as not downloaded. Each onResume reads the rows into
 * BookItem objects and builds a fresh adapter for the list. A row tap takes one of three paths:
 * deleteBook in edit mode, the host listener directly for purchased books, or a connectivity
 * callback that runs validateBook, whose server answer may delete, alert or open the book. The
 * host activity must implement OnListClickListener; it is bound in onAttach and cleared in
 * onDetach, and the editMode flag is shared between the header toggle and the row click handler.
 */
package com.talvoro.fragments;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.talvoro.R;
import com.talvoro.item.BookItem;
import com.talvoro.item.BookItemAdapter;
import com.talvoro.models.FreeBookData;
import com.talvoro.utils.DBHelper;
import com.talvoro.utils.NetworkManager;
import com.talvoro.utils.StaticApiService;
import com.talvoro.utils.Utility;

import java.io.File;
import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class MenuFileManagerFragment extends BaseFragment {

    /**
     * Implemented by the host activity; both calls in this fragment pass false for preload.
     */
    public interface OnListClickListener {
        void onBookSelected(BookItem bookItem, boolean preload);
    }

    /**
     * Used only for the query in onResume; deleteBook opens its own local connection instead.
     */
    private SQLiteDatabase db;
    private OnListClickListener listener;
    /**
     * Starts false and is flipped only by the header label; it decides whether a row tap deletes
     * or opens, and it is not reset on resume.
     */
    private boolean editMode;
    private ListView listView;
    /**
     * Replaced on every onResume, so the edit toggle and deleteBook always act on the adapter of
     * the latest resume.
     */
    private BookItemAdapter adapter;

    public MenuFileManagerFragment() {
        editMode = false;
    }

    public static MenuFileManagerFragment newInstance() {
        return new MenuFileManagerFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_menu_file_manager, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Popping the back stack returns to whichever screen pushed this one.
        view.findViewById(R.id.buttonBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getFragmentManager().popBackStack();
            }
        });

        final TextView editView = (TextView)view.findViewById(R.id.fileManagerEdit);
        editView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap flips the mode, swaps the label between its two texts and makes the
                // adapter redraw its rows in or out of selection mode.
                editMode = !editMode;
                if (editMode) {
                    editView.setText("完了");
                } else {
                    editView.setText("編集");
                }
                adapter.setSelectionMode(editMode);
                adapter.notifyDataSetChanged();
            }
        });

        // listview
        listView = (ListView)view.findViewById(R.id.fileManagerListView);
    }

    @Override
    public void onResume() {
        super.onResume();

        DBHelper dbHelper = new DBHelper(getActivity());
        // Opened on every resume and closed in onPause, so db is only usable between the two.
        db = dbHelper.openDatabase();

        // Rebuilt from scratch on every resume, so downloads or deletions made elsewhere show up
        // when the screen returns.
        ArrayList<BookItem> itemList = new ArrayList<>();

        // read from db
        String sql = "SELECT * FROM filelist where is_downloaded = 1";
        // Only rows with is_downloaded = 1 are read, so item.downloaded is always true for the
        // items here; columns are looked up by name, so their order in the table does not matter.
        Cursor cursor = db.rawQuery(sql, null);
        while (cursor.moveToNext()) {
            BookItem item = new BookItem();

            item.bookId = cursor.getInt(cursor.getColumnIndex("id"));
            item.titleKey = cursor.getString(cursor.getColumnIndex("key"));
            item.title = cursor.getString(cursor.getColumnIndex("title"));
            // author is filled from short_title and description from expiration_date; the adapter
            // gets those column values under these field names.
            item.author = cursor.getString(cursor.getColumnIndex("short_title"));
            item.volumeNumber = cursor.getInt(cursor.getColumnIndex("volume"));
            item.date = cursor.getString(cursor.getColumnIndex("date"));
            item.description = cursor.getString(cursor.getColumnIndex("expiration_date"));
            item.price = cursor.getInt(cursor.getColumnIndex("coin_count"));
            // Flags are stored as integers; only 1 counts as true, and any other value reads as
            // false.
            item.downloaded = (cursor.getInt(cursor.getColumnIndex("is_downloaded")) == 1);
            item.purchased = (cursor.getInt(cursor.getColumnIndex("is_purchased")) == 1);
            item.read = (cursor.getInt(cursor.getColumnIndex("is_read")) == 1);

            itemList.add(item);
        }
        // Closed once every row is copied, so nothing in the list depends on the cursor.
        cursor.close();

        adapter = new BookItemAdapter(getActivity(), itemList);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final BookItem book = (BookItem)parent.getAdapter().getItem(position);

                // In edit mode a row is deleted only when the id reported for it is -1; any other
                // id does nothing. Outside edit mode, purchased books open at once and the rest
                // need the server check.
                if (editMode) {
                    // delete book
                    if (id == -1) {
                        deleteBook(book);
                    }
                } else {
                    if (book.purchased) {
                        listener.onBookSelected(book, false);
                    } else {
                        // check connection
                        NetworkManager nwm = new NetworkManager();
                        // validateBook runs from the callback passed to runIfConnected, so the
                        // server check happens only if that callback fires.
                        nwm.runIfConnected(getActivity(), new NetworkManager.OnConnected() {
                            @Override
                            public void onConnected() {
                                // check if book can be opened
                                validateBook(book);
                            }
                        });
                    }
                }
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The cast here makes a host that lacks OnListClickListener fail at attach time
            // instead of on the first tap.
            listener = (OnListClickListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnLinkClickListener");
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the open in onResume.
        db.close();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so a late callback cannot reach a detached activity; validateBook checks isAdded
        // before it uses the listener.
        listener = null;
    }

    /**
     * Removes the file, then the list row, then clears is_downloaded, so the book is not read back
     * on the next resume; the filelist row and its purchased and read flags stay.
     */
    private void deleteBook(BookItem book) {
        // delete file
        String filePath = Utility.getBookFilePath(getActivity(), book.titleKey, book.bookId, 0);
        File fileObj = new File(filePath);
        if (fileObj.exists()) {
            // The result of delete is not checked, so the list and the table are updated either
            // way.
            fileObj.delete();
        }

        // update list
        adapter.remove(book);
        adapter.notifyDataSetChanged();

        // update db
        ContentValues values = new ContentValues();
        values.put("is_downloaded", 0);
        String where = "id = ?";
        // The id goes in as a bound argument rather than being joined into the SQL.
        String[] whereArgs = new String[]{String.valueOf(book.bookId)};
        // Its own connection: validateBook calls this from a response that can come after onPause
        // closed db.
        SQLiteDatabase db = new DBHelper(getActivity()).openDatabase();
        db.update("filelist", values, where, whereArgs);
        db.close();
    }

    /**
     * Fetches the current record of the book. If it has expired, an alert is shown and the local
     * copy is deleted. If it is suspended, an alert is shown and the file is kept. Otherwise the
     * book opens. Response codes other than 200 and 401, and answers after the fragment left, do
     * nothing.
     */
    private void validateBook(final BookItem book) {
        // A client is built for each check; the Gson converter parses the body into a
        // FreeBookData.Item.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("https://static.comicreader.example")
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        StaticApiService service = retrofit.create(StaticApiService.class);
        // The request carries the book's key and id plus the tracking parameters from Utility.
        Call<FreeBookData.Item> call = service.getBook(
                book.titleKey, book.bookId, Utility.getTrackingParams(getActivity()));

        call.enqueue(new Callback<FreeBookData.Item>() {
            @Override
            public void onResponse(Call<FreeBookData.Item> call, Response<FreeBookData.Item> response) {
                // An answer that comes after the user left the screen is dropped.
                if (!isAdded()) {
                    return;
                }
                if (response.code() == 200) {
                    boolean isExpired = Utility.isPastDateTime(response.body().expiration_date);
                    if (isExpired) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setMessage("この作品は公開が終了しました。");
                        builder.setPositiveButton("OK", null);
                        AlertDialog dialog = builder.create();
                        dialog.show();

                        // The dialog does not block, so the file and the row are removed while the
                        // alert is still on screen.
                        deleteBook(book);
                    } else {
                        if (response.body().under_suspension) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setMessage("この作品は公開を中断しています。");
                            builder.setPositiveButton("OK", null);
                            AlertDialog dialog = builder.create();
                            dialog.show();
                        } else {
                            // Same outcome as tapping a purchased book.
                            listener.onBookSelected(book, false);
                        }
                    }
                } else if (response.code() == 401) {
                    // On 401 the user data is reset and nothing is shown to the user.
                    Utility.resetUserData(getActivity());
                }
            }

            @Override
            public void onFailure(Call<FreeBookData.Item> call, Throwable t) {
                // On a network failure only a short toast is shown, while the screen is still
                // there; the list and the table stay unchanged.
                if (!isAdded()) {
                    return;
                }
                Toast toast = Toast.makeText(getActivity(), "エラーが発生しました。", Toast.LENGTH_SHORT);
                toast.show();
            }
        });
    }
}
