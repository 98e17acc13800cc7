/*
 * Hosts one book's viewer and handles every way out of it: the timer running out, the purchase and
 * store buttons, banners and the back key. For a book the user is currently reading, a
 * confirmation dialog comes before the store opens or the screen closes. The dialogs report back
 * through onOpenStoreClick, onClose and onCancel. Leaving for the main screen always finishes this
 * activity.
 */
package com.talvoro.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;

import com.talvoro.BaseActivity;
import com.talvoro.FreetimeViewerFragment;
import com.talvoro.LastPageFragment;
import com.talvoro.MainActivity;
import com.talvoro.R;
import com.talvoro.TimeExpiredViewFragment;
import com.talvoro.ViewerFragment;
import com.talvoro.dialog.CloseOneShotDialogFragment;
import com.talvoro.dialog.EndViewerDialogFragment;
import com.talvoro.dialog.OpenStoreDialogFragment;
import com.talvoro.item.BookItem;

/**
 * 地雷書籍の閲覧画面です。無料の本はFreetimeViewerFragmentで試し読み時間の内で読み、時間が尽きると
 * TimeExpiredViewFragmentに切り替えます。メダルやコインで開いた本はViewerFragmentで読みます。
 */
public class FreetimeViewerActivity extends BaseActivity implements
        FreetimeViewerFragment.OnTimerExpirationListener,
        FreetimeViewerFragment.OnPurchaseButtonClickListener,
        TimeExpiredViewFragment.TimeExpiredViewListener,
        LastPageFragment.OnFragmentInteractionListener,
        CloseOneShotDialogFragment.CloseDialogListener,
        OpenStoreDialogFragment.OpenStoreDialogListener {

    private BookItem book;

    public static Intent createIntent(Context context, BookItem book) {
        Intent intent = new Intent(context, FreetimeViewerActivity.class);
        // onCreate reads this extra back and needs it to be present.
        intent.putExtra("BOOK", book);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_freetime_viewer);
        book = getIntent().getParcelableExtra("BOOK");
        setTitle(book.title);
        // Runs only on first creation; after recreation the fragment manager restores the fragment
        // tagged Viewer.
        if (savedInstanceState == null) {
            // A price of 0 picks the timed free viewer; any positive price picks the plain one.
            Fragment viewer = book.price > 0 ? ViewerFragment.newInstance(book) : FreetimeViewerFragment.newInstance(book);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.viewerContainer, viewer, "Viewer")
                    .commit();
        }
    }

    @Override
    protected void onResume() {
        // BaseActivity.onResume checks the recovery, so the viewer's listener is set before it.
        Fragment viewer = getSupportFragmentManager().findFragmentByTag("Viewer");
        if (viewer instanceof ViewerFragment) {
            setRecoveryDialogListener(((ViewerFragment) viewer).getRecoveryDialogListener());
        }
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Pairs with the listener set in onResume, so no viewer listener is held while the
        // activity is paused.
        clearRecoveryDialogListener();
        super.onPause();
    }

    @Override
    public void onTimerExpired() {
        // The timer can fire after state is saved, when a plain commit would throw. Replacing the
        // fragment also removes the Viewer tag, so onResume then sets no listener.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.viewerContainer, TimeExpiredViewFragment.newInstance(book), "Expired")
                .commitAllowingStateLoss();
        if (getSupportActionBar() != null) getSupportActionBar().hide();
    }

    @Override
    public void onPurchaseButtonClick(View view) {
        // 消費して読んでいる本は、ストアを開くと閲覧を終えることを確かめる
        if (book.isCurrentlyReading(this)) {
            OpenStoreDialogFragment.newInstance(book).show(getSupportFragmentManager(), "OpenStoreDialog");
        } else {
            onOpenStoreClick(book);
        }
    }

    @Override
    public void onOpenStoreClick(BookItem item) {
        // Cleared first so that the store opens with no book marked as being read.
        BookItem.clearCurrentlyReading(this);
        trackEvent("FreetimeViewer", "gotoStore", book.titleKey, 1L);
        openMain("comicsapp://store.comics-app.example/home");
    }

    public void showLastPageDialog() {
        // Passes null where MDViewerActivity passes the book JSON.
        EndViewerDialogFragment.newInstance(null).show(getSupportFragmentManager(), "EndViewer");
    }

    @Override
    public void onSpotBannerClick(String bannerUrl) {
        openMain(bannerUrl);
    }

    @Override
    public void onButtonClick(View view) {
        int id = view.getId();
        // Any id not matched here falls back to onBackPressed and its confirmation.
        if (id == R.id.purchaseButton || id == R.id.buttonOpenStore) {
            onPurchaseButtonClick(view);
        } else if (id == R.id.buttonRewardRecovery || id == R.id.buttonOpenPresentbox) {
            // 回復はプレゼントボックスで受け取る
            openMain("comicreader://menu.comicreader.example/present_box");
        } else {
            onBackPressed();
        }
    }

    @Override
    public void onBackPressed() {
        // 消費して読んでいる本は、閉じると次はまた消費が要ることを確かめる
        if (book.isCurrentlyReading(this)) {
            CloseOneShotDialogFragment.newInstance(book).show(getSupportFragmentManager(), "CloseDialog");
        } else {
            closeActivity();
        }
    }

    @Override
    public void onClose(BookItem book) {
        // The close dialog has confirmed, so the reading state is dropped and the screen closes
        // without asking again.
        BookItem.clearCurrentlyReading(this);
        closeActivity();
    }

    @Override
    public void onCancel(BookItem book) {
        // Either dialog may be the one showing; a tag with no fragment gives null and is skipped.
        for (String tag : new String[]{"CloseDialog", "OpenStoreDialog"}) {
            DialogFragment dialog = (DialogFragment) getSupportFragmentManager().findFragmentByTag(tag);
            if (dialog != null) dialog.dismiss();
        }
    }

    private void openMain(String url) {
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("URL", url);
        startActivity(intent);
        // Finishing keeps this viewer off the back stack, so pressing back on the main screen does
        // not return here.
        finish();
    }
}
