/*
 * Runs a timed trial read of a book inside the viewer. A trial dialog starts the shared
 * TimerManager countdown, the timer box shows the remaining time, and expiry is reported to the
 * host activity. A 60-second inactivity countdown, restarted on each in-range page change, stops
 * the trial and asks whether to resume. Turning onto the appended trailing pages stops both
 * countdowns and hides the ad, timer and purchase button. The host must implement both listener
 * interfaces declared at the end.
 */
package com.talvoro;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.talvoro.item.BookItem;
import com.talvoro.utils.RecoverySchedule;

/**
 * 地雷書籍のみで使用するViewerFragment
 */
public class FreetimeViewerFragment extends ViewerFragment implements Thread.UncaughtExceptionHandler {

    private ImageView purchaseButton;
    private RelativeLayout timerBox;
    /**
     * Shared trial timer, set in onActivityCreated or onResume and cleared by onDestroy or
     * uncaughtException; NonTouchCDTimer.onFinish checks it for null for that reason.
     */
    private TimerManager timerManager;
    private TextView remainingText;
    private TextView measureText;
    private OnTimerExpirationListener timerListener;
    private OnPurchaseButtonClickListener purchaseListener;
    /**
     * The trial dialog currently shown, or null; it is dismissed when the recovery dialog appears
     * or the fragment pauses.
     */
    private AlertDialog dialog;
    private PublisherAdView adView;
    private LinearLayout adSpacer;
    /**
     * Inactivity countdown; at most one is kept, since startNonTouchTimer cancels the previous one
     * first.
     */
    private NonTouchCDTimer nonTouchTimer;

    /**
     * Packs the book into the arguments under the key BookItem.
     */
    public static FreetimeViewerFragment newInstance(BookItem item) {
        FreetimeViewerFragment fragment = new FreetimeViewerFragment();
        Bundle args = new Bundle();
        args.putParcelable("BookItem", item);
        fragment.setArguments(args);
        return fragment;
    }

    public FreetimeViewerFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_viewer, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Timer user interface
        timerBox = (RelativeLayout)view.findViewById(R.id.timerBox);
        timerBox.setVisibility(View.VISIBLE);
        remainingText = (TextView) view.findViewById(R.id.timerRemaining);
        measureText = (TextView) view.findViewById(R.id.measureOfTimer);

        // 今すぐ読む
        purchaseButton = (ImageView) view.findViewById(R.id.btnPurchaseNow);
        purchaseButton.setVisibility(View.VISIBLE);
        // Purchase taps go to the host, which onAttach has checked implements the listener.
        purchaseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (purchaseListener != null) purchaseListener.onPurchaseButtonClick(v);
            }
        });

        // The ad is requested each time the view is created. The pager's bottom margin is set to
        // the ad spacer height so that trial pages sit above the ad.
        adView = (PublisherAdView) view.findViewById(R.id.viewerAd);
        PublisherAdRequest adRequest = new PublisherAdRequest.Builder().build();
        adView.loadAd(adRequest);
        adView.setVisibility(View.VISIBLE);

        adSpacer = (LinearLayout) view.findViewById(R.id.adSpacer);
        setPagerBottomMargin(getResources().getDimensionPixelSize(R.dimen.ad_spacer_height));
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Both casts fail at attach time with a message naming the interface the activity lacks.
        try {
            timerListener = (OnTimerExpirationListener)activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnTimerExpirationListener");
        }
        try {
            purchaseListener = (OnPurchaseButtonClickListener)activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnPurchaseButtonClickListener");
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // 試し読みタイマーのセットアップ
        timerManager = TimerManager.getInstance();
        timerManager.loadRemainingTime(getActivity());
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // After this, expiry notifications are dropped by notifyTimerExpired.
        timerListener = null;
    }

    public void notifyTimerExpired() {
        if (timerListener != null) timerListener.onTimerExpired();
    }

    /**
     * Used by the recovery schedule. While its dialog shows, the trial dialog is dismissed and the
     * timer text and toolbar are refreshed; confirming it offers to start the trial again.
     */
    @Override
    public RecoverySchedule.RecoveryDialogListener getRecoveryDialogListener() {
        return new RecoverySchedule.RecoveryDialogListener() {
            @Override
            public void onShowing() {
                onRecoveryDialogShowing();
            }
            @Override
            public void onConfirmed() {
                showTrialDialog("試し読みを開始します。\nよろしいですか？");
            }
        };
    }

    private void onRecoveryDialogShowing() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        updateTimerText();
        showToolbar();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        // Pausing stops the countdown, drops its listeners and cancels the inactivity countdown,
        // so no callback touches the views while paused. onResume re-registers the listeners and
        // asks again before restarting.
        timerManager.stop(getActivity());
        timerManager.removeAllListeners();
        cancelNonTouchTimer();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The timer is null here if uncaughtException dropped it, so it is fetched and its
        // remaining time loaded again.
        if (timerManager == null) {
            timerManager = TimerManager.getInstance();
            timerManager.loadRemainingTime(getActivity());
        }
        // Listeners are set on every resume because onPause removed them.
        timerManager.setOnExpirationListener(new TimerManager.OnExpirationListener() {
            @Override
            public void onExpired() {
                updateTimerText();
                notifyTimerExpired();
            }
        });
        timerManager.setOnTimerUpdateListener(new TimerManager.OnTimerUpdateListener() {
            @Override
            public void onTimerUpdate(long millis) {
                updateTimerText();
            }
        });
        updateTimerText();
        // On an in-range page, resuming either reports expiry or shows the start dialog again,
        // since the pause stopped the countdown.
        if (!isOutOfRange(getCurrentPage())) checkTrialStart();
        trackScreen("Viewer/Freetime/" + book.title);
    }

    private void updateTimerText() {
        // Both the formatted value and its unit come from the timer.
        remainingText.setText(timerManager.getFormattedTime());
        measureText.setText(timerManager.getTimeUnit());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The countdown is stopped and both timers are cancelled before the references are
        // dropped, so no callback runs on a destroyed fragment.
        timerManager.stop(getActivity());
        cancelNonTouchTimer();
        timerManager = null;
        nonTouchTimer = null;
    }

    @Override
    protected void showToolbar() {
        super.showToolbar();
        // The timer box, ad and purchase button follow the toolbar's visibility.
        timerBox.setVisibility(View.VISIBLE);
        adView.setVisibility(View.VISIBLE);
        purchaseButton.setVisibility(View.VISIBLE);
    }

    @Override
    protected void hideToolbar() {
        super.hideToolbar();
        timerBox.setVisibility(View.GONE);
        purchaseButton.setVisibility(View.GONE);
        adView.setVisibility(View.GONE);
    }

    private void checkTrialStart() {
        // An expired trial goes straight to the host; otherwise the user must confirm before the
        // countdown starts.
        if (timerManager.isExpired()) {
            notifyTimerExpired();
        } else {
            showTrialDialog("試し読みを開始します。\nよろしいですか？");
        }
    }

    private void checkTrialResume() {
        // Same choice as checkTrialStart, but the message says the trial paused after a minute
        // without input.
        if (timerManager.isExpired()) {
            notifyTimerExpired();
        } else {
            showTrialDialog("一分間操作が行われなかったため、試し読みを停止しました。\n再開しますか？");
        }
    }

    private void showTrialDialog(final String description) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("試し読み開始");
        builder.setMessage(description);
        builder.setIcon(android.R.drawable.ic_dialog_info);

        // OK starts both the trial countdown and the inactivity countdown; clearing the field
        // records that no trial dialog is open.
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                timerManager.start();
                startNonTouchTimer();
                FreetimeViewerFragment.this.dialog = null;
            }
        });
        // Declining the trial closes the activity.
        builder.setNegativeButton("閉じる", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                FreetimeViewerFragment.this.dialog = null;
                getActivity().finish();
            }
        });
        // Not cancelable, so the dialog can't be dismissed by back or an outside tap without
        // choosing a button.
        builder.setCancelable(false);

        dialog = builder.create();
        dialog.show();
    }

    private void startNonTouchTimer() {
        if (nonTouchTimer != null) {
            nonTouchTimer.cancel();
            nonTouchTimer = null;
        }
        // Times 60000 ms of inactivity with 1000 ms ticks; only onFinish acts, because onTick is
        // empty.
        nonTouchTimer = new NonTouchCDTimer(60000, 1000);
        nonTouchTimer.start();
    }

    private void cancelNonTouchTimer() {
        if (nonTouchTimer != null) {
            nonTouchTimer.cancel();
            nonTouchTimer = null;
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        FragmentActivity activity = getActivity();
        if (timerManager != null && activity != null) {
            timerManager.stop(activity);
            timerManager.removeAllListeners();
            timerManager = null;
        }
    }

    @Override
    protected boolean isOutOfRange(int page) {
        // The appended pages (the preroll ad unless adFree, and the last page) are outside the
        // trial. For example, with a count of 32, pages 30 and 31 are out of range.
        return page >= getDataSource().getCount() - (book.adFree ? 1 : 2);
    }

    @Override
    protected void onPageChanged(int previous, int current) {
        super.onPageChanged(previous, current);
        // 末尾の追加ページではタイマーを止め、広告とタイマー表示を隠す
        if (isOutOfRange(current)) {
            timerManager.stop(getActivity());
            cancelNonTouchTimer();

            adView.setVisibility(View.GONE);
            timerBox.setVisibility(View.GONE);
            purchaseButton.setVisibility(View.GONE);

            setPagerBottomMargin(0);

        } else {
            // Returning to a trial page starts the trial only if it isn't running. Each such
            // change restarts the inactivity countdown, so a page turn counts as activity.
            if (!timerManager.isRunning()) checkTrialStart();
            startNonTouchTimer();

            adView.setVisibility(View.VISIBLE);
            adSpacer.setVisibility(View.GONE);

            setPagerBottomMargin(getResources().getDimensionPixelSize(R.dimen.ad_spacer_height));
        }
    }

    /**
     * Sets the pager's bottom margin in pixels and requests a relayout. The fragment's view must
     * already exist, so this can only run after onCreateView.
     */
    private void setPagerBottomMargin(int adHeight) {
        View view = getView();
        assert view != null;

        ViewPager pager = (ViewPager) view.findViewById(R.id.viewPager);
        ViewGroup.MarginLayoutParams layout = (ViewGroup.MarginLayoutParams)pager.getLayoutParams();
        layout.bottomMargin = adHeight;
        pager.requestLayout();
    }

    private class NonTouchCDTimer extends CountDownTimer {

        public NonTouchCDTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {

        }

        @Override
        public void onFinish() {
            // A running trial that went a full minute without an in-range page change is stopped
            // and the user is asked to resume. If the trial wasn't running, the countdown simply
            // restarts so that inactivity keeps being watched.
            if (timerManager != null && timerManager.isRunning()) {
                timerManager.stop(getActivity());
                checkTrialResume();
            } else {
                startNonTouchTimer();
            }
        }
    }

    public interface OnTimerExpirationListener {
        public void onTimerExpired();
    }

    public interface OnPurchaseButtonClickListener {
        public void onPurchaseButtonClick(View view);
    }
}
