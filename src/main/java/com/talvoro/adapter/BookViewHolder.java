/*
 * Decides the state of a book row's sample and action buttons. bind stores the book and looks up
 * its purchase record to set owned. It then checks permit_end against date to set permitExpired,
 * and only after that updates the sample button and the action button, since both read those two
 * flags. Visible buttons get the shared click listener; hidden ones have it removed.
 */
package com.talvoro.adapter;

import android.view.View;
import android.widget.Button;

import com.talvoro.R;
import com.talvoro.models.Bookfile;
import com.talvoro.models.Store;
import com.talvoro.models.User;
import com.talvoro.utils.DBHelper;
import com.talvoro.utils.Utility;

import java.util.Date;

public class BookViewHolder {
    public View.OnClickListener clickListener;
    public Button sampleButton;
    public Button actionButton;
    public Store.Book book;
    private User.PurchaseHistory purchaseHistory;
    private boolean owned;
    /**
     * Result of Utility.isReachedNextDay for permit_end and date; when true it hides the price and
     * the sample button.
     */
    private boolean permitExpired;

    public Date date;

    public BookViewHolder(View.OnClickListener clickListener, Date date) {
        this.clickListener = clickListener;
        this.date = date;
    }

    public void bind(Store.Book book) {
        this.book = book;

        purchaseHistory = new DBHelper().getPurchaseHistory(this.book.mddc_id);
        owned = purchaseHistory != null;
        permitExpired = Utility.isReachedNextDay(this.book.permit_end, date);

        updateSampleButton();
        updateActionButton();
    }

    private void updateActionButton() {
        Date today = this.date;

        // For an owned book that is not downloaded and whose download period is over, the button
        // is hidden if the permit expired, shows Read if the price is 0, and shows the price
        // otherwise. Not downloaded but still in the download period shows Read. Downloaded is
        // hidden only for an expired rental, and shows Read otherwise.
        if (!owned) {
            showPrice();
        } else {
            // ダウンロード済みか？
            Bookfile bookfile = new DBHelper().getBookfileByMddcId(book.mddc_id);
            if (bookfile == null || !bookfile.isDownloaded()) {
                // このユーザが未ダウンロードの場合
                if (purchaseHistory.isDownloadExpired(today)) {
                    if (permitExpired) {
                        hideActionButton();
                    } else if (null != book.price && 0 == book.price) {
                        showReadButton();
                    } else {
                        showPrice();
                    }
                } else {
                    showReadButton();
                }
            } else {
                if (purchaseHistory.isRental() && purchaseHistory.isRentalExpired(today)) {
                    hideActionButton();
                } else {
                    showReadButton();
                }
            }
        }
    }

    private void showPrice() {
        if (permitExpired) {
            hideActionButton();
        } else {
            String price = String.valueOf(book.price);
            actionButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.coin, 0, 0, 0);
            actionButton.setText(price);
            actionButton.setVisibility(View.VISIBLE);
            actionButton.setOnClickListener(clickListener);
        }
    }

    private void showReadButton() {
        actionButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        actionButton.setText("読む");
        actionButton.setVisibility(View.VISIBLE);
        actionButton.setOnClickListener(clickListener);
    }

    private void hideActionButton() {
        // INVISIBLE keeps the button's space, so the row layout does not shift.
        actionButton.setVisibility(View.INVISIBLE);
        actionButton.setOnClickListener(null);
    }

    private void updateSampleButton() {
        // The sample is offered only to non-owners, only while the permit is valid, and only when
        // a sample id exists.
        if (owned || permitExpired || null == book.sample_book_id) {
            sampleButton.setVisibility(View.INVISIBLE);
            sampleButton.setOnClickListener(null);
        } else {
            sampleButton.setVisibility(View.VISIBLE);
            sampleButton.setOnClickListener(clickListener);
        }
    }
}
