/*
 * Shows the list of books under one book title in the store. When the activity is created and the
 * adapter is still empty, it first gets the server time from the server-time manager and then
 * fetches the title's books from the static API. It fills a BookListAdapter that outlives the view
 * and hands that time to the adapter. Tapping a row opens the book's detail screen. A row's free
 * button opens a download progress dialog for the sample, and its purchase button hands over to
 * the base class's purchase handling.
 */
package com.talvoro.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.talvoro.R;
import com.talvoro.adapter.BookListAdapter;
import com.talvoro.dialog.DownloadProgressBarFragment;
import com.talvoro.models.Store;
import com.talvoro.models.User;
import com.talvoro.utils.LogUtils;
import com.talvoro.utils.ServerTimeManager;
import com.talvoro.utils.StaticApiService;
import com.talvoro.utils.Utility;

import java.util.ArrayList;
import java.util.Date;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class BookListFragment extends BaseStoreFragment implements View.OnClickListener, AdapterView.OnItemClickListener {
    /**
     * Title id read from the arguments; it is sent as the key of the book-list request.
     */
    private String bookTitleId;
    /**
     * Title name from the last 200 response; null until then. It is kept in a field so
     * onViewCreated can show it again when the view is rebuilt from the back stack.
     */
    private String title;
    private ArrayAdapter<Store.Book> adapter;

    private ListView listView;
    private TextView titleView;

    public static BookListFragment newInstance(String bookTitleId) {
        BookListFragment fragment = new BookListFragment();
        Bundle args = new Bundle();
        args.putString("BOOK_TITLE_ID", bookTitleId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            bookTitleId = getArguments().getString("BOOK_TITLE_ID");
        }
        // Built here rather than with the view, so loaded rows outlive a destroyed view and
        // onActivityCreated can skip a reload when the fragment comes back from the back stack.
        adapter = new BookListAdapter(getActivity(), R.layout.row_booklist, new ArrayList<Store.Book>(), this);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_worklist, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        listView = (ListView) view.findViewById(R.id.fragment_work_list_listview);
        listView.setAdapter(adapter);

        titleView = (TextView) view.findViewById(R.id.store_activity_title);
        // On first display title is still null; loadBooks sets the header later.
        titleView.setText(title);
        view.findViewById(R.id.activity_store_backbutton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager().popBackStack();
            }
        });
        listView.setOnItemClickListener(this);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // An empty adapter means nothing has been loaded yet; a filled one, kept from onCreate, is
        // reused without a new request.
        if (adapter.getCount() == 0) {
            fetchServerTime();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Builds a Retrofit client for the static host on every call and requests the title's books
     * with the tracking parameters. Only a 200 response changes the screen: the body's name field
     * becomes the header and the same JSON is parsed into Store.Books. Any other status code
     * leaves the list as it was and shows nothing; a network failure shows a short error toast if
     * the fragment is still attached.
     */
    public void loadBooks(final Date serverTime) {
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("https://static.comicreader.example")
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        StaticApiService service = retrofit.create(StaticApiService.class);
        Call<JsonObject> call = service.getBooksByBookTitle(
                Utility.getTrackingParams(getActivity()),
                bookTitleId
        );
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (response.code() == 200) {
                    title = response.body().get("name").getAsString();
                    titleView.setText(title);
                    Store.Books books = new Gson().fromJson(response.body(), Store.Books.class);
                    ((BookListAdapter)adapter).setDate(serverTime);
                    // The adapter receives serverTime before the rows are added. addAll appends,
                    // so this relies on running while the adapter is empty, which the count check
                    // in onActivityCreated arranges.
                    adapter.addAll(books.books);
                    adapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (!isAdded()) return;
                Toast.makeText(getActivity(), "エラーが発生しました。", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * v is a row button whose tag holds its row position as an Integer. A tag of any other type
     * throws on the cast. The button is disabled and setControlsEnabled(false) disables the list while the
     * click is handled.
     */
    @Override
    public void onClick(View v) {
        LogUtils.log("BookListFragment", "=== entering onClick");
        setControlsEnabled(false);
        final Button button = (Button)v;
        button.setEnabled(false);
        int id = v.getId();
        // Unboxes the Integer tag into an adapter position: a tag of 2 selects the third book.
        int position = (int)v.getTag();
        final Store.Book book = adapter.getItem(position);
        if (id == R.id.row_booklist_button_free) {
            // The free button downloads the sample edition by sample_book_id; the listener passed
            // in re-enables the list and this button whenever it is called.
            DownloadProgressBarFragment fragment = DownloadProgressBarFragment.newInstance(book.sample_book_id,
                    new View.OnClickListener() {
               @Override
               public void onClick(View v) {
                 setControlsEnabled(true);
                 button.setEnabled(true);
               }
              });
            FragmentManager fragmentManager = getFragmentManager();

            FragmentTransaction transaction = fragmentManager.beginTransaction();
            fragment.show(fragmentManager, "BookListFragment");
            transaction.commit();
            // The list and button are re-enabled as soon as the dialog is shown, without waiting
            // for that listener.
            setControlsEnabled(true);
            button.setEnabled(true);
        } else if (id == R.id.row_booklist_button_purchase) {
            LogUtils.log("BookListFragment", "ボタン: " + button.getText());
            // The purchase flow belongs to the base class; nothing in this method re-enables the
            // list or the button on this path.
            handleBookButtonClick(button,book);
        }
        LogUtils.log("BookListFragment", "--- leaving onClick");
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        final Store.Book book = (Store.Book)parent.getItemAtPosition(position);
        // Row taps open the detail screen keyed by the book's mddc_id through the base class's
        // navigateForward.
        navigateForward(BookDetailFragment.newInstance(book.mddc_id));
    }

    /**
     * The book request waits for the server time because the adapter must have that date before
     * rows arrive. The isAdded check drops a late answer after the fragment has detached, since
     * loadBooks needs getActivity().
     */
    private void fetchServerTime() {
        getServerTimeManager().fetchServerTime(getActivity(), new ServerTimeManager.OnTimeReceiveListener() {
            @Override
            public void onTimeReceived(Date date) {
                if (!isAdded()) return;
                loadBooks(date);
            }
        });
    }

    /**
     * The list is enabled exactly when the argument is true, so setControlsEnabled(false) blocks row taps
     * and setControlsEnabled(true) restores them.
     */
    @Override
    protected void setControlsEnabled(boolean enabled) {
        listView.setEnabled(enabled);
    }

    @Override
    public void onPurchaseSucceeded(Store.Book book, User.PurchaseHistory history) {
        // Redraws the rows so the bought book's new state shows, then passes the event on to the
        // base class.
        adapter.notifyDataSetChanged();
        super.onPurchaseSucceeded(book, history);
    }
}
