/*
 * Shows three switches backed by the default SharedPreferences: push notification acceptance,
 * recovery notification and recovery notification sound. Each stored value defaults to true when
 * missing. The sound switch is enabled only while recovery notification is on, both when the
 * screen opens and whenever that switch changes.
 */
package com.talvoro.fragments;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.growthpush.GrowthPush;
import com.talvoro.R;

/**
 * 通知設定フラグメントクラス
 *
 */
public class MenuNotificationSettingFragment extends BaseFragment {

    public static MenuNotificationSettingFragment newInstance() {
        return new MenuNotificationSettingFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_menu_notification_setting, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // 設定値の取得
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Read once and used twice: for the recovery switch's checked state and for whether the
        // sound switch starts enabled.
        Boolean recoveryNotificationEnabled = prefs.getBoolean("recoveryNotification", true);

        // 戻るボタン押下
        view.findViewById(R.id.buttonBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager().popBackStack();
            }
        });

        // 各スイッチの初期値反映
        final Switch pushSwitch = (Switch) view.findViewById(R.id.pushNotificationSwitch);
        final Switch notificationSwitch = (Switch) view.findViewById(R.id.notificationSwitch);
        final Switch soundSwitch = (Switch) view.findViewById(R.id.soundSwitch);
        // Checked states are set before any listener is attached, so these initial values are not
        // written back to the preferences.
        pushSwitch.setChecked(prefs.getBoolean("pushNotificationAccepted", true));
        notificationSwitch.setChecked(recoveryNotificationEnabled);
        soundSwitch.setChecked(prefs.getBoolean("recoveryNotificationSound", true));

        // 初期状態設定
        soundSwitch.setEnabled(recoveryNotificationEnabled);

        // プッシュ通知
        pushSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // apply saves in the background, unlike the commit calls used by the other two
                // switches.
                prefs.edit().putBoolean("pushNotificationAccepted", isChecked).apply();
                GrowthPush.a().b("AcceptPushNotification", String.valueOf(isChecked));
            }
        });

        // 回復通知有効
        notificationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @SuppressLint("CommitPrefEdits")
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Only the control is disabled; the stored sound value is left as it was, so it
                // returns unchanged when recovery notification is turned back on.
                soundSwitch.setEnabled(isChecked);
                // commit writes synchronously on the calling thread before returning.
                prefs.edit().putBoolean("recoveryNotification", isChecked).commit();
            }
        });

        // 回復通知サウンド
        soundSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @SuppressLint("CommitPrefEdits")
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Saved with commit, the same way as the recovery flag.
                prefs.edit().putBoolean("recoveryNotificationSound", isChecked).commit();
            }
        });
    }
}
