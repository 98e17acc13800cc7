/*
 * Asks for confirmation before leaving the reader for a serial episode and routes the answer to
 * the host activity. The episode and a target view name travel in the argument bundle and are read
 * back in onCreate. The dialog reuses the one-shot close layout, and onStart always shows the same
 * note that rereading costs coins. Unlike the one-shot variant, closing reports the target name
 * and cancelling reports the episode.
 */
package com.talvoro.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.TextView;

import com.talvoro.R;
import com.talvoro.item.EpisodeItem;

public class CloseSerialDialogFragment extends BaseDialogFragment implements View.OnClickListener{
    private CloseDialogListener listener;
    private EpisodeItem book;
    private String viewTarget;
    private TextView noteView;

    /**
     * The target goes under the goToView key, and a null target is stored and read back as null.
     */
    public static CloseSerialDialogFragment newInstance(EpisodeItem book, String viewTarget) {
        CloseSerialDialogFragment fragment = new CloseSerialDialogFragment();
        Bundle args = new Bundle();
        args.putParcelable("BOOK", book);
        args.putString("goToView", viewTarget);
        fragment.setArguments(args);
        return fragment;
    }

    // Required empty public constructor
    public CloseSerialDialogFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            book = getArguments().getParcelable("BOOK");
            viewTarget = getArguments().getString("goToView");
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = createLayoutDialog(R.layout.fragment_close_one_shot_dialog);
        noteView = (TextView) dialog.findViewById(R.id.note);
        dialog.findViewById(R.id.buttonClose).setOnClickListener(this);
        dialog.findViewById(R.id.buttonCancel).setOnClickListener(this);
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        noteView.setText("マンガの閲覧を終了します。この話をもう一度閲覧するにはコインが必要になります。");
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement this class's own CloseDialogListener. It is a different type
        // from the one in CloseOneShotDialogFragment even though the names match.
        if (context instanceof CloseDialogListener) {
            listener = (CloseDialogListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement CloseDialogListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.buttonCancel:
                listener.onCancel(book);
                break;

            case R.id.buttonClose:
                // The close path hands back the stored target name so the host decides where to
                // navigate; the episode is not passed here.
                listener.onClose(viewTarget);
                break;
        }
    }

    /**
     * Callbacks are split by button: onClose carries the target name and onCancel carries the
     * episode.
     */
    public interface CloseDialogListener {
        void onClose(String goToView);
        void onCancel(EpisodeItem book);
    }
}
