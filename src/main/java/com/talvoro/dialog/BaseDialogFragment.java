/*
 * Supplies a shared base for the app's dialog fragments. Subclasses call createLayoutDialog from
 * their own onCreateDialog to get a title-less dialog with a transparent window background, the
 * given layout as content, and touches outside ignored. createDialog is the hook that decides
 * which Dialog object is built. Both dialog paths install a key listener that consumes nothing, so
 * keys such as back keep their default handling.
 */
package com.talvoro.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

public abstract class BaseDialogFragment extends DialogFragment {
    /**
     * Builds the dialog through createDialog and then configures its window. The feature request
     * must come before setContentView, because Android rejects window feature requests once
     * content has been added.
     */
    protected Dialog createLayoutDialog(@LayoutRes int layoutResId) {
        Dialog dialog = createDialog(getActivity());
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
        // A transparent background lets the layout's own shapes and margins show instead of the
        // default dialog frame.
        dialog
                .getWindow()
                .setBackgroundDrawable(
                        new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.setContentView(layoutResId);
        dialog.setCanceledOnTouchOutside(false);

        // Returning false leaves every key event unconsumed, so back still reaches the dialog's
        // default handling.
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                return false;
            }
        });

        return dialog;
    }

    /**
     * Overridable factory that by default returns a plain Dialog bound to the given context, here
     * the fragment's activity.
     */
    protected Dialog createDialog(Context context) {
        return new Dialog(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);

    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                return false;
            }
        });

        return dialog;
    }
}
