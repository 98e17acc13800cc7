/*
 * Asks the user to confirm leaving the reader to open the store, for the book passed under the
 * "BOOK" argument. onCreateDialog wires the two buttons, onStart picks the note text from the
 * book's medal type, and clicks go to the host, which must implement OpenStoreDialogListener or
 * onAttach throws.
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

public class OpenStoreDialogFragment extends BaseDialogFragment implements View.OnClickListener {
    private TextView noteView;
    private BookItem book;
    private OpenStoreDialogListener listener;

    public interface OpenStoreDialogListener {
        void onOpenStoreClick(BookItem item);
        void onCancel(BookItem item);
    }

    /**
     * Same pattern as the other dialogs: the book is stored in the arguments under "BOOK" and read
     * back in onCreate.
     */
    public static OpenStoreDialogFragment newInstance(BookItem item) {
        OpenStoreDialogFragment fragment = new OpenStoreDialogFragment();
        Bundle args = new Bundle();
        args.putParcelable("BOOK", item);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            book = getArguments().getParcelable("BOOK");
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = createLayoutDialog(R.layout.fragment_open_store_dialog);
        noteView = (TextView) dialog.findViewById(R.id.note);
        dialog.findViewById(R.id.buttonOpenStore).setOnClickListener(this);
        dialog.findViewById(R.id.buttonCancel).setOnClickListener(this);
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Medal type 0 selects the text saying this episode can be read without medals or coins.
        // Any other type selects the text saying medals or coins are needed to read it again.
        if (Utility.getMedalType(getContext(), book) == 0) {
            noteView.setText("マンガの閲覧を終了してストアを開きます。この話はメダルまたはコインを使用せずに閲覧することができます。");
        } else {
            noteView.setText("マンガの閲覧を終了してストアを開きます。この話をもう一度閲覧するにはメダルまたはコインが必要になります。");
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OpenStoreDialogListener) {
            listener = (OpenStoreDialogListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OpenStoreDialogListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that the fragment keeps no reference to the host it was detached from.
        listener = null;
    }

    @Override
    public void onClick(View v) {
        // Only the cancel and open-store ids are handled. Neither branch dismisses the dialog;
        // that is left to the listener.
        int viewId = v.getId();
        if (viewId == R.id.buttonCancel) {
            listener.onCancel(book);

        } else if (viewId == R.id.buttonOpenStore) {
            listener.onOpenStoreClick(book);
        }
    }
}
