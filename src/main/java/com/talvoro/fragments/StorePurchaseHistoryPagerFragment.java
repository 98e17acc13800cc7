/*
 * Lists the user's purchase histories from the local database and handles taps on rows and on each
 * row's button. On each resume it fetches the server time. It then builds a new
 * PurchaseHistoryListAdapter from DBHelper's stored histories and that time, with this fragment as
 * the row button listener. A row tap goes to the host activity, which must implement
 * StorePurchaseHistoryListener. A button tap looks up the local Bookfile and then opens it, first
 * resets a failed or paused download, or reserves a new download, the last after an expiry check
 * against server time when the title has a limit.
 */
package com.talvoro.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.talvoro.BaseActivity;
import com.talvoro.R;
import com.talvoro.adapter.PurchaseHistoryListAdapter;
import com.talvoro.models.Bookfile;
import com.talvoro.models.Store;
import com.talvoro.models.User;
import com.talvoro.utils.Constants;
import com.talvoro.utils.DBHelper;
import com.talvoro.utils.LogUtils;
import com.talvoro.utils.PurchaseBusinessLogic;
import com.talvoro.utils.ServerTimeManager;

import java.util.ArrayList;
import java.util.Date;

public class StorePurchaseHistoryPagerFragment extends BaseFragment
        implements View.OnClickListener, AdapterView.OnItemClickListener, PurchaseBusinessLogic.OnPurchaseListener {

    private static final String LOG_TAG = "StorePurchaseHistoryPag";

    public static StorePurchaseHistoryPagerFragment newInstance() {
        return new StorePurchaseHistoryPagerFragment();
    }

    public StorePurchaseHistoryPagerFragment() {
        // Required empty public constructor
    }

    /**
     * Set in onAttach and cleared in onDetach; each use checks for null, so events that arrive
     * while detached, such as a late server-time reply, are dropped.
     */
    private StorePurchaseHistoryListener listener;

    private ListView listView;
    private PurchaseHistoryListAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        View view = inflater.inflate(R.layout.fragment_storepurchasebhistory_pager, container, false);
        setupListView(view);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The list is rebuilt on each resume, so returning to this screen shows histories saved in
        // the database meanwhile.
        loadPurchaseHistories();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The cast fails at attach time with a message naming the context, rather than at the
        // first callback.
        try {
            listener = (StorePurchaseHistoryListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement StorePurchaseHistoryListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onClick(View v) {
        LogUtils.log(LOG_TAG,"=== entering onClick");

        // The row position comes from the button's tag, which must hold an Integer index into the
        // adapter.
        int position = (int) v.getTag();
        final Button button = (Button) v;
        User.PurchaseHistory bookfile = adapter.getItem(position);

        DBHelper dbHelper = new DBHelper();
        assert bookfile != null;
        // The local record is matched by mddc_id; null means no Bookfile is stored for this
        // purchase yet.
        Bookfile localBookfile = dbHelper.getBookfileByMddcId(bookfile.mddc_id);
        if (localBookfile != null) {
            DBHelper.logBookfile(LOG_TAG, localBookfile);

            if (localBookfile.isDownloaded()) {
                LogUtils.log(LOG_TAG, "ダウンロード済、ビューワー起動");
                openBook(localBookfile);
            } else {
                // A FAILED or PAUSED download is set back to NOTYET and saved before opening; any
                // other status, including null, is passed on unchanged.
                if (localBookfile.downloaded_status != null
                        && (localBookfile.downloaded_status == Constants.DownloadStatus.FAILED.getValue()
                        || localBookfile.downloaded_status == Constants.DownloadStatus.PAUSED.getValue())) {
                    localBookfile.downloaded_status = Constants.DownloadStatus.NOTYET.getValue();
                    dbHelper.updateBookfile(localBookfile);
                }
                openBook(localBookfile);
            }

        } else {
            // With no local record, a title without a download limit gets a reserved Bookfile at
            // once, and a limited one waits for the server time.
            if (bookfile.hasDownloadLimit()) {
                checkDownloadLimit(button, bookfile);
            } else {
                openBook(Bookfile.reserveDownload(bookfile));
            }
        }

        LogUtils.log(LOG_TAG,"--- leaving onClick");
    }

    /**
     * The expiry test uses the time from fetchServerTime; an expired title has its button hidden
     * and nothing opens, otherwise a download is reserved and handed to the host.
     */
    private void checkDownloadLimit(final Button button, final User.PurchaseHistory bookfile) {
        ServerTimeManager timeManager = getServerTimeManager();
        timeManager.fetchServerTime(getActivity(), new ServerTimeManager.OnTimeReceiveListener() {
            @Override
            public void onTimeReceived(Date date) {
                if (bookfile.isDownloadExpired(date)) {
                    button.setVisibility(View.GONE);
                } else {
                    openBook(Bookfile.reserveDownload(bookfile));
                }
            }
        });

    }

    private void openBook(Bookfile localBookfile) {
        if (listener != null) {
            listener.onBookfileSelected(localBookfile);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        LogUtils.log(LOG_TAG,"=== entering onItemClick");
        // Reads the item through the clicked view's adapter, which is the one set in
        // showPurchaseHistories.
        User.PurchaseHistory purchaseHistory = (User.PurchaseHistory) parent.getAdapter().getItem(position);
        if (listener != null) {
            listener.onPurchaseHistorySelected(purchaseHistory);
        }
        LogUtils.log(LOG_TAG,"--- leaving onItemClick");
    }

    private void setupListView(View view) {
        listView = (ListView) view.findViewById(R.id.fragment_storepurchasebhistory_pager_listview);
    }

    /**
     * The adapter is built only once the server time arrives, since every row receives that time;
     * until then the list has no adapter.
     */
    private void loadPurchaseHistories() {
        ServerTimeManager timeManager = getServerTimeManager();
        timeManager.fetchServerTime(getActivity(), new ServerTimeManager.OnTimeReceiveListener() {
            @Override
            public void onTimeReceived(Date serverTime) {
                showPurchaseHistories(serverTime);
            }
        });
    }

    private void showPurchaseHistories(Date serverTime) {
        ArrayList<User.PurchaseHistory> purchaseHistories = queryPurchaseHistories();

        // A new adapter replaces the old one each time, and refreshList then acts on this latest
        // one.
        adapter = new PurchaseHistoryListAdapter(
                (BaseActivity) getActivity(),
                R.layout.row_purchase_history_list,
                purchaseHistories,
                serverTime,
                this);

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
    }

    private ArrayList<User.PurchaseHistory> queryPurchaseHistories() {
        DBHelper dbHelper = new DBHelper();
        return dbHelper.getAllPurchaseHistories();
    }

    /**
     * Requires showPurchaseHistories to have run, as adapter is only set there.
     */
    private void refreshList(boolean activated) {
        adapter.notifyDataSetChanged();
        listView.setActivated(activated);
    }

    // MARK: - OnPurchaseListener

    @Override
    public void onPurchaseSucceeded(Store.Book book, User.PurchaseHistory purchaseHistory) {
        // The host learns of the updated history before the list is redrawn and marked activated.
        if (listener != null) {
            listener.onPurchaseHistoryUpdated(purchaseHistory);
        }
        refreshList(true);
    }

    @Override
    public void onPurchaseCancelled(Store.Book book) {
        // A cancelled purchase changes no data here; the list is only redrawn and marked
        // activated.
        refreshList(true);
    }

    @Override
    public void onPurchaseNoHistory(Store.Book book) {
        refreshList(true);
    }

    /**
     * Must be implemented by the hosting activity, as checked in onAttach.
     */
    public interface StorePurchaseHistoryListener {
        void onPurchaseHistorySelected(User.PurchaseHistory purchaseHistory);
        void onPurchaseHistoryUpdated(User.PurchaseHistory purchaseHistory);
        void onBookfileSelected(Bookfile bookfile);
    }

}
