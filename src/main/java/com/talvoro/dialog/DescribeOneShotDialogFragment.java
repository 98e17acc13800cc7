/*
 * Explains the one-shot format once, records that it was seen, and tells the hosting activity when
 * the dialog goes away. The close button dismisses the dialog. onDismiss then stores a flag under
 * its own preference key, separate from the free-series flag, and calls the host's
 * OnDismissListener. The host must implement that interface; the reference is taken in onAttach
 * and dropped in onDetach.
 */
package com.talvoro.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.view.View;

import com.talvoro.R;

public class DescribeOneShotDialogFragment extends BaseDialogFragment implements View.OnClickListener {
    private static String PREF_KEY = "oneShotDescriptionFlag";
    private OnDismissListener dismissListener;

    public static DescribeOneShotDialogFragment newInstance() {
        return new DescribeOneShotDialogFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = createLayoutDialog(R.layout.fragment_describe_one_shot_dialog);
        dialog.findViewById(R.id.buttonClose).setOnClickListener(this);
        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // The flag is written before the host is notified, so a host that checks
        // isDescriptionShown inside onDismissed already sees true.
        PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putBoolean(PREF_KEY, true).apply();
        // The null check covers a dismissal that arrives after onDetach has cleared the listener.
        if (dismissListener != null) {
            dismissListener.onDismissed();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.buttonClose:
                dismiss();
                break;
        }
    }

    /**
     * Defaults to false, so the explanation counts as unseen until onDismiss has run.
     */
    public static boolean isDescriptionShown(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PREF_KEY, false);
    }

    public interface OnDismissListener {
        void onDismissed();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnDismissListener) {
            dismissListener = (OnDismissListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnDismissListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        dismissListener = null;
    }

}
