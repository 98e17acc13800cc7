/*
 * Shows a confirmation dialog before leaving the reader for a single book and reports the user's
 * choice to the hosting activity. The book arrives through the argument bundle. The dialog and its
 * note view are built in onCreateDialog, and onStart fills the note afterwards, so the view exists
 * before its text is set. The host must implement CloseDialogListener, and it receives the same
 * book for either button.
 */
package com.talvoro.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.TextView;

import com.talvoro.R;
import com.talvoro.item.BookItem;
import com.talvoro.utils.Utility;

public class CloseOneShotDialogFragment extends BaseDialogFragment implements View.OnClickListener{
    private CloseDialogListener listener;
    private BookItem book;
    private TextView noteView;

    /**
     * Stores the book under the BOOK key so that it comes back with the arguments if the system
     * recreates the fragment.
     */
    public static CloseOneShotDialogFragment newInstance(BookItem book) {
        CloseOneShotDialogFragment fragment = new CloseOneShotDialogFragment();
        Bundle args = new Bundle();
        args.putParcelable("BOOK", book);
        fragment.setArguments(args);
        return fragment;
    }

    // Required empty public constructor
    public CloseOneShotDialogFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, book stays null, and that null is what the listener later receives.
        if (getArguments() != null) {
            book = getArguments().getParcelable("BOOK");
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
        // Medal type 0 selects the note saying this episode can be read again without medals or
        // coins. Any other value selects the note saying they will be needed.
        int medalType = Utility.getMedalType(getContext(), book);
        if (medalType == 0) {
            noteView.setText("マンガの閲覧を終了します。この話はメダルまたはコインを使用せずに閲覧することができます。");
        } else {
            noteView.setText("マンガの閲覧を終了します。この話をもう一度閲覧するにはメダルまたはコインが必要になります。");
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to a host that does not implement the listener fails immediately with a
        // RuntimeException, rather than on the first click.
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
        // Cleared so the fragment keeps no reference to an activity it has left.
        listener = null;
    }

    @Override
    public void onClick(View v) {
        // Clicks on any other view fall through the switch and do nothing.
        switch (v.getId()) {
            case R.id.buttonCancel:
                listener.onCancel(book);
                break;

            case R.id.buttonClose:
                listener.onClose(book);
                break;
        }
    }

    public interface CloseDialogListener {
        void onClose(BookItem book);
        void onCancel(BookItem book);
    }
}
