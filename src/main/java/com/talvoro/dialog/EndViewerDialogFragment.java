/*
 * Shows a confirmation dialog at the end of the viewer with two buttons: cancel just closes the
 * dialog, and back finishes the hosting activity. newInstance sets the back target on a field
 * before the dialog is built, and the target only decides the back button's label.
 */
package com.talvoro.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.talvoro.R;

public class EndViewerDialogFragment extends BaseDialogFragment {
    /**
     * Kept in a field so the click handlers can dismiss this dialog.
     */
    private Dialog dialog;
    private Button cancelButton;
    private Button backButton;
    private String backTarget;

    public EndViewerDialogFragment() {
        super();
    }

    public static EndViewerDialogFragment newInstance(String backTarget) {
        EndViewerDialogFragment fragment = new EndViewerDialogFragment();
        fragment.setBackTarget(backTarget);
        return fragment;
    }

    public void setBackTarget(String target) {
        this.backTarget = target;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        dialog = createLayoutDialog(R.layout.fragment_dialog_endview);
        cancelButton = (Button) dialog.findViewById(R.id.fragment_dialog_endview_cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        backButton = (Button) dialog.findViewById(R.id.fragment_dialog_endview_back_button);
        // With no target, the button is relabelled with a fixed back label; with a target, the
        // layout's own label stays.
        if (backTarget == null) {
            backButton.setText("戻る");
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getActivity().finish();
                }
            });
        } else {
            // Both branches finish the activity, and the target string is not used beyond choosing
            // the label.
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getActivity().finish();
                }
            });
        }

        return dialog;
    }
}
