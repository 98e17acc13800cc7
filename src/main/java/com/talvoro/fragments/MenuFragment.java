/*
 * Menu tab screen that shows the coin total, two medal counts, an unread announcements badge and
 * the app version, and routes each menu row tap. Counts come from default SharedPreferences and
 * MedalManager and are refreshed on resume, on a local gift-medal broadcast and, when the tab is
 * selected, after ApiKeyManager returns a key. The broadcast receiver is registered in onResume
 * and unregistered in onPause, so it only delivers while the screen is in front. Most rows push a
 * fragment through navigateForward; ids with no case of their own, such as the two coin rows, go
 * to the host's OnMenuSelectionListener.
 */
package com.talvoro.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talvoro.R;
import com.talvoro.receiver.GiftMedalReceiver;
import com.talvoro.utils.ApiKeyManager;
import com.talvoro.utils.MedalManager;
import com.talvoro.utils.Utility;
import com.talvoro.view.tabs.Tab;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * One click handler serves every menu row, the receiver interface gets gift-medal broadcasts, and
 * the tab interface reports when this tab is shown or hidden.
 */
public class MenuFragment extends BaseFragment
        implements View.OnClickListener,
        GiftMedalReceiver.GiftMedalReceiverListener,
        Tab.TabSelectionListener {

    /**
     * Receives the view id of each tapped row that onClick does not handle itself.
     */
    public interface OnMenuSelectionListener {
        void onMenuItemSelected(int id);
    }

    /**
     * A new receiver is made on each resume and is only registered between onResume and onPause.
     */
    private GiftMedalReceiver giftMedalReceiver;
    private OnMenuSelectionListener listener;
    private TextView freeMedalView;
    private TextView spMedalView;
    private TextView creditView;
    private TextView versionView;
    /**
     * Badge for unread announcements; hidden whenever the count is 0.
     */
    private TextView unreadView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_menu, container, false);

        // medal and credit
        freeMedalView = (TextView)view.findViewById(R.id.menuFreeMedal);
        spMedalView = (TextView)view.findViewById(R.id.menuSpMedal);
        creditView = (TextView)view.findViewById(R.id.menuCredit);

        // コイン
        view.findViewById(R.id.menuCoinPurchase).setOnClickListener(this);
        view.findViewById(R.id.menuCoinHistory).setOnClickListener(this);

        // お知らせ
        view.findViewById(R.id.menuAnnouncements).setOnClickListener(this);
        unreadView = (TextView)view.findViewById(R.id.menuUnread);

        view.findViewById(R.id.menuPurchaseHistory).setOnClickListener(this);
        view.findViewById(R.id.menuPresentBox).setOnClickListener(this);
        view.findViewById(R.id.menuHandover).setOnClickListener(this);
        view.findViewById(R.id.menuNotificationSetting).setOnClickListener(this);

        // ヘルプ・その他
        view.findViewById(R.id.menuHelp).setOnClickListener(this);
        view.findViewById(R.id.menuHelpOneshot).setOnClickListener(this);
        view.findViewById(R.id.menuTerms).setOnClickListener(this);
        view.findViewById(R.id.menuPrivacy).setOnClickListener(this);
        view.findViewById(R.id.menuFeedBack).setOnClickListener(this);
        view.findViewById(R.id.menuFileManager).setOnClickListener(this);

        // バージョン
        versionView = (TextView)view.findViewById(R.id.menuVersion);

    	return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Set here rather than in onCreateView; versionView is already bound by then.
        String version = Utility.getAppVersionName(getActivity());
        versionView.setText(version);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshed on every resume so values changed on other screens show when returning.
        updateMedalAndCredit();
        updateUnreadBadge();

        giftMedalReceiver = new GiftMedalReceiver();
        giftMedalReceiver.setListener(this);
        // Only broadcasts with this exact action string reach onGiftMedalReceived.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(
                giftMedalReceiver, new IntentFilter("com.talvoro.receiver.GiftMedalReceiver.FREE_MEDAL_GIVEN_ACTION"));
    }

    @Override
    public void onPause() {
        if (giftMedalReceiver != null) {
            // Unregistered before super.onPause, so no broadcast updates the views while paused.
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(giftMedalReceiver);
        }

        super.onPause();
    }

    @SuppressLint("DefaultLocale")
    private void updateUnreadBadge() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // A count that was never written reads as 0 and so hides the badge.
        int unreadNumber = prefs.getInt("unreadNumber", 0);
        if (unreadNumber == 0) {
            unreadView.setVisibility(View.INVISIBLE);
        } else {
            // For example, an unreadNumber of 3 shows "3" and makes the badge visible.
            unreadView.setText(String.format("%d", unreadNumber));
            unreadView.setVisibility(View.VISIBLE);
        }
    }

    @SuppressLint("DefaultLocale")
    private void updateMedalAndCredit() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        int coinCount = prefs.getInt("coinCount", 0);
        int bonusCoinCount = prefs.getInt("bonusCoinCount", 0);
        // Shows paid and bonus coins as one figure; for example, coinCount 120 and bonusCoinCount
        // 30 display as 150.
        creditView.setText(String.format("%d", coinCount + bonusCoinCount));

        // Medal counts come from MedalManager, not from the coin preferences above.
        freeMedalView.setText(String.format("%d", MedalManager.getFreeMedalCount(getContext())));
        spMedalView.setText(String.format("%d", MedalManager.getSpMedalCount(getContext())));
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host must implement OnMenuSelectionListener or attaching fails with
            // ClassCastException.
            listener = (OnMenuSelectionListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement TimeExpiredViewListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared on detach; the default branch of onClick checks for null before using it.
        listener = null;
    }

    @Override
    @SuppressLint("CommitPrefEdits")
    public void onClick(View view) {
        int id = view.getId();

        switch (id) {
            // お知らせ
            case R.id.menuAnnouncements:
                // update preference
                Date date = new Date();
                // Records the current local time as year, month and day, a hyphen, then hour,
                // minute and second.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd'-'HHmmss");
                String today = sdf.format(date);
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("lastCheck", today);
                editor.putInt("unreadNumber", 0);
                // commit writes synchronously, so the cleared count is already stored when the
                // announcements screen opens and when the badge is read again.
                editor.commit();

                // The page address goes through addTrackingParams before the web view screen gets
                // it.
                navigateForward(MenuWebViewFragment.newInstance("お知らせ",
                        Utility.addTrackingParams(getActivity(), "https://static.comicreader.example/api/v1/announcements.html")));
                break;

            // プレゼントボックス
            case R.id.menuPresentBox:
                navigateForward(MenuPresentBoxFragment.newInstance());
                break;

            // 購入履歴
            case R.id.menuPurchaseHistory:
                navigateForward(PurchaseHistoryFragment.newInstance());
                break;

            // 通知設定
            case R.id.menuNotificationSetting:
                navigateForward(MenuNotificationSettingFragment.newInstance());
                break;

            // 引き継ぎ
            case R.id.menuHandover:
                navigateForward(MenuHandoverFragment.newInstance());
                break;

            // ファイル管理
            case R.id.menuFileManager:
                navigateForward(MenuFileManagerFragment.newInstance());
                break;

            // ヘルプ
            case R.id.menuHelp:
                navigateForward(MenuWebViewFragment.newInstance("ヘルプ",
                        Utility.addTrackingParams(getActivity(), "https://static.comicreader.example/api/v1/home/help.html")));
                break;

            // 全巻イッキ読みとは
            case R.id.menuHelpOneshot:
                navigateForward(MenuWebViewFragment.newInstance("全巻イッキ読みとは",
                        Utility.addTrackingParams(getActivity(), "https://static.comicreader.example/api/v1/home/help_oneshot.html")));
                break;

            // お問い合わせ
            case R.id.menuFeedBack:
                navigateForward(MenuWebViewFragment.newInstance("お問い合わせ",
                        Utility.addTrackingParams(getActivity(), "https://static.comicreader.example/api/v1/home/feedback.html")));
                break;

            // 利用規約
            case R.id.menuTerms:
                navigateForward(MenuWebViewFragment.newInstance("利用規約",
                        Utility.addTrackingParams(getActivity(), "https://static.comicreader.example/api/v1/home/terms.html")));
                break;

            // プライバシーポリシー
            case R.id.menuPrivacy:
                navigateForward(MenuWebViewFragment.newInstance("プライバシーポリシー",
                        Utility.addTrackingParams(getActivity(), "https://static.comicreader.example/api/v1/home/privacypolicy.html")));
                break;

            default:
                // Taps with no host attached are dropped.
                if (listener != null) {
                    listener.onMenuItemSelected(id);
                }
        }
    }

    @Override
    public void onDeselected() {
        // do nothing
    }

    @Override
    public void onGiftMedalReceived() {
        // Recomputes every count from preferences and MedalManager rather than applying a delta
        // from the broadcast.
        updateMedalAndCredit();
    }

    @Override
    public void onSelected() {
        // The badge updates at once; the medal and credit counts update only once ApiKeyManager
        // reports a key, and the key value itself is not used here.
        updateUnreadBadge();
        ApiKeyManager am = new ApiKeyManager();
        am.fetchApiKey(getContext(), new ApiKeyManager.OnKeyListener() {
            @Override
            public void onKeyReceived(String apiKey) {
                updateMedalAndCredit();
            }
        });
    }
}
