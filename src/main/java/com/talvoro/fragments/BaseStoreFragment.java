/*
 * Shared purchase and download handling for store screens. handleBookButtonClick looks up the
 * local purchase history. Books not yet bought go to PurchaseBusinessLogic. Bought books with a
 * usable local Bookfile go straight to the host. Bought books without one are checked against
 * server time for download expiry and then either bought again or given a download reservation.
 * The host activity must implement StorePurchaseListener, and this fragment is itself the
 * OnPurchaseListener that receives purchase results, each of which re-enables controls through the
 * subclass hook.
 */
package com.talvoro.fragments;

import android.app.Activity;
import android.widget.Button;

import com.talvoro.models.Bookfile;
import com.talvoro.models.Store;
import com.talvoro.models.User;
import com.talvoro.utils.DBHelper;
import com.talvoro.utils.PurchaseBusinessLogic;
import com.talvoro.utils.ServerTimeManager;

import java.util.Date;

public class BaseStoreFragment extends BaseFragment
        implements PurchaseBusinessLogic.OnPurchaseListener{

    public interface StorePurchaseListener {
        void onBookReady(Bookfile bookfile);
        void onPurchased(User.PurchaseHistory history);
    }

    private StorePurchaseListener listener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that does not implement the interface fails here with a clearer
            // ClassCastException.
            listener = (StorePurchaseListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement StorePurchaseListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    protected void handleBookButtonClick(Button button, Store.Book book) {
        if (!isBookPurchased(book.mddc_id)) {
            // 購入ロジック呼び出し.
            PurchaseBusinessLogic logic = new PurchaseBusinessLogic(getActivity(), book, button,
                    this);
            logic.purchase();

        } else {
            /*
             * DBにbookfileが存在しない or 削除済み -> サーバ時刻でのダウンロード期限切れ判定
             *  ・ダウンロード期限切れ -> 再購入処理へ
             *  ・ダウンロード期限内 -> bookfileダウンロード予約
             */
            DBHelper dbHelper = new DBHelper();
            final Bookfile bookfile = dbHelper.getBookfileByMddcId(book.mddc_id);
            // A missing or deleted file needs the server clock, so this branch goes asynchronous
            // and finishes in handleDownloadExpiry.
            if (bookfile == null || bookfile.isDeleted()) {
                fetchServerTimeForPurchase(button, book);

            } else {
                // In this branch the button is re-enabled directly. In the purchase branches it is
                // passed to PurchaseBusinessLogic instead.
                setControlsEnabled(true);
                button.setEnabled(true);
                if (listener != null) {
                    listener.onBookReady(bookfile);
                }
            }
        }
    }

    private void fetchServerTimeForPurchase(final Button button, final Store.Book book) {
        // The expiry decision waits for this callback. Nothing more happens for this click until
        // the server time arrives.
        getServerTimeManager().fetchServerTime(getActivity(), new ServerTimeManager.OnTimeReceiveListener() {
            @Override
            public void onTimeReceived(Date currentTime) {
                handleDownloadExpiry(button, book, currentTime);
            }
        });
    }

    private void handleDownloadExpiry(Button button, Store.Book book, Date currentTime) {
        DBHelper dbHelper = new DBHelper();
        User.PurchaseHistory history =
                dbHelper.getPurchaseHistory(book.mddc_id);
        // Expired downloads are bought again. A price of 0 calls doPurchase; any other price,
        // including null, calls purchase.
        if (history.isDownloadExpired(currentTime)) {
            PurchaseBusinessLogic logic = new PurchaseBusinessLogic(getActivity(), book, button, this);
            // 価格0の場合は doPurchase、それ以外は purchase で再購入
            if (book.price != null && book.price == 0) {
                logic.doPurchase();
            } else {
                logic.purchase();
            }

        } else {
            // Still in the download period: a download is reserved from the purchase history, and
            // the resulting Bookfile goes to the host.
            Bookfile bookfile = Bookfile.reserveDownload(history);
            setControlsEnabled(true);
            button.setEnabled(true);
            if (listener != null) {
                listener.onBookReady(bookfile);
            }
        }
    }

    /**
     * True when any purchase history row exists for the id, whatever the state of its download.
     */
    protected boolean isBookPurchased(String mddcId) {
        DBHelper db = new DBHelper();
        User.PurchaseHistory history = db.getPurchaseHistory(mddcId);
        db.close();
        return history != null;
    }

    /**
     * Hook for subclasses. The base class has no controls to enable.
     */
    protected void setControlsEnabled(boolean enabled) {}

    // === OnPurchaseListener ===
    @Override
    public void onPurchaseSucceeded(Store.Book book, User.PurchaseHistory history) {
        // Every purchase outcome re-enables the controls, but only a success notifies the host,
        // passing the new history.
        setControlsEnabled(true);
        if (listener != null) {
            listener.onPurchased(history);
        }
    }

    @Override
    public void onPurchaseCancelled(Store.Book book) {
        setControlsEnabled(true);
    }

    @Override
    public void onPurchaseNoHistory(Store.Book book) {
        setControlsEnabled(true);
    }
}
