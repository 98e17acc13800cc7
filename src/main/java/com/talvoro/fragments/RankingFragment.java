/*
 * Shows the book list for one ranking, whose name arrives through the newInstance arguments. On
 * first activity creation with an empty list, it waits for the server time, then downloads that
 * ranking and fills the adapter, stamping it with that date. The adapter gets this fragment as its
 * click listener, so row buttons come back to onClick. The free button opens a sample download
 * dialog, and the purchase button goes to handleBookButtonClick. Tapping a row opens the book's
 * detail screen in the parent's container, and a successful purchase redraws the rows.
 */
package com.talvoro.fragments;

import android.os.Bundle;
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
import android.widget.Toast;

import com.talvoro.R;
import com.talvoro.adapter.RankingAdapter;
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
import retrofit2.HttpException;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * ランキングを表示するフラグメントです。
 */
public class RankingFragment extends BaseStoreFragment implements View.OnClickListener, AdapterView.OnItemClickListener {
    /**
     * Read from the arguments in onCreate and sent as the ranking parameter of the request. It
     * stays null if the fragment was created without arguments.
     */
    private String rankingName;

    /**
     * Created empty in onCreate and kept across view rebuilds, so a count of 0 means nothing has
     * been loaded yet.
     */
    public ArrayAdapter<Store.Book> bookAdapter;

    public static RankingFragment newInstance(String rankingName) {
        RankingFragment fragment = new RankingFragment();
        Bundle bundle = new Bundle();
        // The key must match the one read back in onCreate.
        bundle.putString("RANKING_NAME", rankingName);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            this.rankingName = getArguments().getString("RANKING_NAME");
        }

        // Passing this as the listener routes row button clicks to onClick. The rows must tag each
        // button with its Integer position, which onClick reads.
        bookAdapter = new RankingAdapter(getActivity(), R.layout.row_ranking_booklist, new ArrayList<Store.Book>(), this);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container,
                             final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_ranking_pager, container, false);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ListView listView =
                (ListView) view.findViewById(R.id.fragment_ranking_parger_lsitview);
        listView.setAdapter(bookAdapter);
        listView.setOnItemClickListener(this);
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Only an empty list triggers a load, so a view rebuilt after back navigation reuses the
        // rows. A failed load leaves the list empty, and the next onActivityCreated retries.
        if (bookAdapter.getCount() == 0) {
            requestServerTime();
        }
    }

    /**
     * Each call builds its own Retrofit client. Results are appended to the current rows, so the
     * guard in onActivityCreated is what keeps this to one load.
     */
    public void loadBooks(final Date date) {
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("https://static.manga-bang.com")
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        StaticApiService service = retrofit.create(StaticApiService.class);
        Call<ArrayList<Store.Book>> ranking = service.getStoreRankings(rankingName, Utility.getTrackingParams(getActivity()));
        ranking.enqueue(new Callback<ArrayList<Store.Book>>() {
            @Override
            public void onResponse(Call<ArrayList<Store.Book>> call, Response<ArrayList<Store.Book>> response) {
                // A null body (for example a non-2xx response) is routed to onFailure wrapped in
                // an HttpException, so the user sees the same error toast.
                if (response.body() == null) {
                    onFailure(call, new HttpException(response));
                    return;
                }
                ((RankingAdapter) bookAdapter).setDate(date);
                bookAdapter.addAll(response.body());
                bookAdapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(Call<ArrayList<Store.Book>> call, Throwable t) {
                // After detach getActivity() can be null, so the toast is skipped once the
                // fragment is no longer added.
                if (!isAdded()) return;
                Toast.makeText(getActivity(), "エラーが発生しました。", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void requestServerTime() {
        // Loading waits for the server time. If the fragment is no longer added when it arrives,
        // nothing is loaded.
        getServerTimeManager().fetchServerTime(getActivity(), new ServerTimeManager.OnTimeReceiveListener() {
            @Override
            public void onTimeReceived(final Date date) {
                if (!isAdded()) return;
                loadBooks(date);
            }
        });
    }

    @Override
    public void onPurchaseSucceeded(final Store.Book book, final User.PurchaseHistory history) {
        // Rows are redrawn before the base class handles the purchase.
        bookAdapter.notifyDataSetChanged();
        super.onPurchaseSucceeded(book, history);
    }

    @Override
    public void onClick(View v) {
        LogUtils.log("RankingPagerFragment", "=== entering onClick");
        // The button is disabled first to block repeated taps while this click is handled.
        final Button button = (Button) v;
        button.setEnabled(false);
        final int id = v.getId();
        int position = (Integer) v.getTag();
        final Store.Book book = bookAdapter.getItem(position);

        // The free button opens a progress dialog for the book's sample_book_id. Its callback
        // re-enables the button, which is also re-enabled right after the dialog is shown.
        if (id == R.id.row_ranking_booklist_button_free) {
            DownloadProgressBarFragment downloadProgressFragment =
                    DownloadProgressBarFragment.newInstance(book.sample_book_id, new View.OnClickListener() {
                        @Override
                        public void onClick(final View v) {
                            button.setEnabled(true);
                        }
                    });
            FragmentManager manager = getFragmentManager();
            FragmentTransaction ft = manager.beginTransaction();
            downloadProgressFragment.show(manager, "RankingPagerFragment");
            ft.commit();
            button.setEnabled(true);
        } else if (id == R.id.row_ranking_booklist_button_purchase) {
            LogUtils.log("RankingPagerFragment", "ボタン: " + button.getText());
            // The button is still disabled here; re-enabling it is left to handleBookButtonClick.
            handleBookButtonClick(button, book);
        }
        LogUtils.log("RankingPagerFragment", "--- leaving onClick");
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
        // The row's Store.Book is taken from the list adapter at the tapped position, and its
        // mddc_id selects the detail.
        BookDetailFragment bookDetailFragment = BookDetailFragment
                .newInstance(((Store.Book) parent.getAdapter().getItem(position)).mddc_id);
        navigateForward(bookDetailFragment);
    }

    /**
     * 子フラグメントからネストされた次ノードのフラグメントにフラグメントを追加します。
     */
    @Override
    public void navigateForward(Fragment newFragment) {
        // Goes through the parent fragment's manager so the detail replaces the whole
        // fragment_container and not just this tab. This throws if the fragment is not nested in a
        // parent fragment.
        FragmentTransaction ft = getParentFragment().getFragmentManager().beginTransaction();
        ft.addToBackStack(null);
        // The four animations are enter, exit, pop-enter and pop-exit in that order. The
        // back-stack entry lets back return to the ranking with the reverse slide.
        ft.setCustomAnimations(R.anim.mbopen_slide_left,
                R.anim.mbclose_slide_left_half,
                R.anim.mbopen_slide_right_half,
                R.anim.mbclose_slide_right);
        ft.replace(R.id.fragment_container, newFragment);
        ft.commit();
    }

}
