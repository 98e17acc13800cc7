/*
 * Shows a one-time explanation of free series with a single close button and remembers that it was
 * seen. Dismissing it by any route sets a boolean in the default shared preferences.
 * isDescriptionShown reads that flag, with false as the default, so callers can skip showing the
 * dialog again.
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

public class DescribeFreeSeriesDialogFragment extends BaseDialogFragment implements View.OnClickListener {
    private static String PREF_KEY = "freeSeriesDescriptionFlag";
    public static DescribeFreeSeriesDialogFragment newInstance() {
        return new DescribeFreeSeriesDialogFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = createLayoutDialog(R.layout.fragment_describe_free_series_dialog);
        dialog.findViewById(R.id.buttonClose).setOnClickListener(this);
        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // The flag is set on every dismissal, whether by the close button or by back. apply()
        // persists it asynchronously, but later reads already see true.
        PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putBoolean(PREF_KEY, true).apply();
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
     * Returns false until onDismiss has written the flag.
     */
    public static boolean isDescriptionShown(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PREF_KEY, false);
    }
}
