/*
 * Shows one store feature as a list of books. A tap on a row opens that book's details, and a tap
 * on a row's button starts either a free sample download or a purchase. The adapter is built once
 * in onCreate and outlives the view, so the list is fetched only while the adapter is still empty.
 * The server time is requested first, and its answer starts the feature request, which fills the
 * title and the rows and hands the time to the adapter. Purchase state is answered from the
 * histories read from the local database in onCreate.
 */
package com.talvoro.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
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

import com.talvoro.R;
import com.talvoro.adapter.BookListAdapter;
import com.talvoro.dialog.DownloadProgressBarFragment;
import com.talvoro.models.Store;
import com.talvoro.models.User;
import com.talvoro.utils.DBHelper;
import com.talvoro.utils.LogUtils;
import com.talvoro.utils.ServerTimeManager;
import com.talvoro.utils.StaticApiService;
import com.talvoro.utils.Utility;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class FeatureFragment extends BaseStoreFragment implements View.OnClickListener {
    private String featureId;
    private ListView listView;
    private TextView titleView;
    private String featureTitle;
    /**
     * Created in onCreate rather than with the view, so the rows it holds remain when the view is
     * torn down and rebuilt from the back stack.
     */
    private ArrayAdapter<Store.Book> bookAdapter;
    /**
     * Read once in onCreate; isBookPurchased checks against this list only.
     */
    private List<User.PurchaseHistory> purchaseHistories;

    public static Fragment newInstance(String featureId) {
        FeatureFragment fragment = new FeatureFragment();
        Bundle args = new Bundle();
        args.putString("FEATURE_ID", featureId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The helper is closed right after the read, so the histories are a snapshot taken when
        // the fragment is created.
        DBHelper dbHelper = new DBHelper();
        purchaseHistories = dbHelper.getAllPurchaseHistories();
        dbHelper.close();

        if (getArguments() != null) {
            featureId = getArguments().getString("FEATURE_ID");
        }

        // Starts empty; this fragment is passed as the click listener so the buttons in each row
        // reach onClick below.
        bookAdapter = new BookListAdapter(getActivity(), R.layout.row_booklist, new ArrayList<Store.Book>(), this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_features, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        listView = (ListView) view.findViewById(R.id.fragment_features_listview);
        listView.setAdapter(bookAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Store.Book book = (Store.Book) parent.getItemAtPosition(position);
                // Opens the detail screen for the tapped book, identified by its mddc_id.
                navigateForward(BookDetailFragment.newInstance(book.mddc_id));
            }
        });

        titleView = (TextView) view.findViewById(R.id.store_activity_title);
        // A view rebuilt on return from the back stack shows the title the rows came with.
        titleView.setText(featureTitle);
        view.findViewById(R.id.activity_store_backbutton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FeatureFragment.this.getFragmentManager().popBackStack();
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Only an empty adapter triggers a fetch; returning from the back stack with rows already
        // loaded skips both the server time and the feature request.
        if (bookAdapter.getCount() == 0) {
            requestServerTime();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public void loadFeatures(final Date date) {
        // The time may arrive after the screen was left.
        if (!isAdded()) return;
        Retrofit featureRetrofit = new Retrofit.Builder()
                .baseUrl("https://static.comic-reader.example")
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        StaticApiService featureService = featureRetrofit.create(StaticApiService.class);
        // The feature ID taken from the arguments selects which feature is requested, together
        // with the tracking parameters.
        Call<Store.Features> call = featureService.getStoreFeatures(featureId, Utility.getTrackingParams(getActivity()));
        call.enqueue(new Callback<Store.Features>() {
            @Override
            public void onResponse(Call<Store.Features> call, Response<Store.Features> response) {
                // Any status other than 200 leaves the title and the rows unchanged and shows no
                // message.
                if (response.code() == 200)
                {
                    featureTitle = response.body().title;
                    titleView.setText(featureTitle);
                    ((BookListAdapter)bookAdapter).setDate(date);
                    // addAll appends to whatever the adapter already holds.
                    bookAdapter.addAll(response.body().books);
                    bookAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onFailure(Call<Store.Features> call, Throwable t) {
                // The screen may have been left before the answer came.
                if (!isAdded()) return;
                Toast.makeText(getActivity(), "エラーが発生しました。", Toast.LENGTH_SHORT).show();
            }
        });
    }

    //BookListAdapterからクリックのイベントを受け取れるようにする
    @Override
    public void onClick(View v) {
        LogUtils.log("BookListFragment", "=== entering onClick");

        //強制的にsetControlsEnabled(false)してから呼ぶ
        setControlsEnabled(false);

        //読み込み中にすることでダブルクリック防止
        final Button button = (Button)v;
        button.setEnabled(false);

        int buttonId = v.getId();
        // The row's position must be stored in the button's tag as an Integer; it indexes the
        // adapter to find the book.
        int position = (Integer)v.getTag();
        Store.Book book = bookAdapter.getItem(position);
        if (buttonId == R.id.row_booklist_button_free) {
            assert book != null;

            // The progress dialog gets the sample book ID and a dismiss callback; in this branch
            // only that callback re-enables the list and the button.
            DownloadProgressBarFragment progressBar = DownloadProgressBarFragment.newInstance(book.sample_book_id, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //dismissしたら読み込み中を解除する。
                    FeatureFragment.this.setControlsEnabled(true);
                    button.setEnabled(true);
                }
            });
            FragmentManager fm = getFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            progressBar.show(fm, "BookListFragment");
            ft.commit();
        } else if (buttonId == R.id.row_booklist_button_purchase) {
            LogUtils.log("BookListFragment", "ボタン: " + button.getText());
            // Hands the disabled button and the book to handleBookButtonClick, which this fragment
            // inherits; nothing in this method re-enables them on this branch.
            handleBookButtonClick(button, book);
        }

        LogUtils.log("BookListFragment", "--- leaving onClick");
    }

    private void requestServerTime() {
        // The time is fetched first, and loadFeatures runs only from this listener, so the feature
        // request always waits for the time.
        getServerTimeManager().fetchServerTime(getActivity(), new ServerTimeManager.OnTimeReceiveListener() {
            @Override
            public void onTimeReceived(Date date) {
                loadFeatures(date);
            }
        });
    }

    @Override
    protected boolean isBookPurchased(String mddcId) {
        // Linear scan by mddc_id; with an empty history list no book counts as purchased.
        for (User.PurchaseHistory purchaseHistory : purchaseHistories)
        {
            if (mddcId.equals(purchaseHistory.mddc_id)) {
                return true;
            }
        }

        return false;
    }

    @Override
    protected void setControlsEnabled(boolean enabled) {
        // The list's enabled state follows the argument directly, so setControlsEnabled(false) disables
        // taps on rows.
        listView.setEnabled(enabled);
    }

    @Override
    public void onPurchaseSucceeded(Store.Book book, User.PurchaseHistory purchaseHistory) {
        // Asks the list to redraw its rows before the base class handles the purchase.
        bookAdapter.notifyDataSetChanged();
        super.onPurchaseSucceeded(book, purchaseHistory);
    }
}
