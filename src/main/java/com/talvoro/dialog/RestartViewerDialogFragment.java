/*
 * Builds a two-button alert that offers to resume the reading that was interrupted when the app
 * ended. The hosting activity is taken as DialogListener in onCreateDialog if it implements it;
 * otherwise every callback is skipped. Each button dismisses the fragment and then calls its own
 * callback, and the dismissal also reaches onDismiss, which sends onDismissed.
 */
package com.talvoro.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;

/**
 * 前回閲覧中にアプリが終了した場合、続きから読むかを確認するdialog
 */
public class RestartViewerDialogFragment extends DialogFragment {

    public interface DialogListener {
        void onContinueReading();
        void onCancelReading();
        void onDismissed();
    }

    /**
     * Stays null when the activity does not implement DialogListener; every call through it is
     * guarded by a null check.
     */
    private DialogListener listener;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The listener is picked up here rather than in onAttach, so it is only set once the
        // dialog is actually built.
        if (getActivity() instanceof DialogListener) {
            this.listener = (DialogListener) getActivity();
        }

        final Dialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle("確認")
                .setMessage("前回閲覧中にアプリが終了しました。続きから読みますか？"
                        + "該当話はメダルやコインを消費せずに読むことができます。")
                .setCancelable(false)
                .setPositiveButton("続きから読む",  new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Dismissing also leads to onDismiss, so the host receives
                        // onContinueReading and onDismissed as well.
                        RestartViewerDialogFragment.this.dismiss();
                        if (RestartViewerDialogFragment.this.listener != null) {
                            RestartViewerDialogFragment.this.listener.onContinueReading();
                        }
                    }
                })
                .setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // As with the positive button, the host receives onCancelReading and
                        // onDismissed.
                        RestartViewerDialogFragment.this.dismiss();
                        if (RestartViewerDialogFragment.this.listener != null) {
                            RestartViewerDialogFragment.this.listener.onCancelReading();
                        }
                    }
                }).create();

        return dialog;
    }

    /**
     * Reports dismissal separately from the two button callbacks, and only when a listener was
     * found. DialogFragment sets itself as the dialog's dismiss listener, so it is reported here.
     */
    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        super.onDismiss(dialogInterface);
        if (listener != null) {
            listener.onDismissed();
        }
    }
}
