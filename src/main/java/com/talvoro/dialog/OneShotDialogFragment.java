/*
 * Shows a confirmation dialog for one BookItem, which is passed in the fragment arguments under
 * "BOOK". onCreateDialog inflates the layout and keeps its views in fields, onStart fills them
 * from the book, and button clicks are forwarded to the hosting context. The cost shown comes from
 * Utility.getMedalType: types 1 and 2 show a count of 1 with a medal label, type 3 shows the
 * book's price in coins, and any other value hides the cost box and the video reward button. The
 * host must implement OneShotDialogListener or onAttach throws, and the listener is dropped again
 * in onDetach.
 */
package com.talvoro.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvoro.R;
import com.talvoro.item.BookItem;
import com.talvoro.utils.Utility;
import com.squareup.picasso.Picasso;

public class OneShotDialogFragment extends BaseDialogFragment implements View.OnClickListener {
    private BookItem book;
    private OneShotDialogListener listener;
    private TextView noteView;
    private TextView titleView;
    private TextView subTitleView;
    private ImageView coverView;
    private View consumptiveItemBox;
    private View videoRewardButton;
    private TextView consumptiveItemLabelView;
    private TextView consumptiveItemCountView;

    /**
     * Callbacks for the four buttons, each given the book read from the arguments, which stays
     * null if no arguments were set.
     */
    public interface OneShotDialogListener {
        void onReadClick(BookItem item);
        void onVideoRewardClick(BookItem item);
        void onRewardClick(BookItem item);
        void onCancel(BookItem item);
    }

    /**
     * The book goes into the arguments Bundle, which the framework keeps when the fragment is
     * recreated, and onCreate reads it back under the same "BOOK" key.
     */
    public static OneShotDialogFragment newInstance(BookItem item) {
        OneShotDialogFragment fragment = new OneShotDialogFragment();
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
        // The views are looked up here because the dialog is built before onStart runs, so every
        // field onStart uses is already set by then.
        Dialog dialog = createLayoutDialog(R.layout.fragment_one_shot_dialog);
        titleView = (TextView) dialog.findViewById(R.id.title);
        subTitleView = (TextView) dialog.findViewById(R.id.subTitle);
        noteView = (TextView) dialog.findViewById(R.id.note);
        coverView = (ImageView) dialog.findViewById(R.id.coverView);
        consumptiveItemBox = dialog.findViewById(R.id.boxConsumptiveItem);
        consumptiveItemLabelView = (TextView) dialog.findViewById(R.id.consumptiveItemLabel);
        consumptiveItemCountView = (TextView) dialog.findViewById(R.id.consumptiveItemCount);
        dialog.findViewById(R.id.buttonRead).setOnClickListener(this);
        videoRewardButton = dialog.findViewById(R.id.buttonVideoReward);
        videoRewardButton.setOnClickListener(this);
        dialog.findViewById(R.id.buttonReward).setOnClickListener(this);
        dialog.findViewById(R.id.buttonCancel).setOnClickListener(this);
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Without a book the views keep their layout defaults. The title view shows the author,
        // not a title, and the subtitle shows the note.
        if (book != null) {
            titleView.setText(book.author);
            subTitleView.setText(book.note);
            updateConsumptionView();
            // fit() waits until the cover view has a size and scales the image to that size.
            Picasso.with(getActivity())
                    .load(book.getCoverUrl())
                    .fit()
                    .into(coverView);
        }
    }

    private void updateConsumptionView() {
        // Worked example: for type 3 with price 120, the label is the coin string, the count reads
        // "120" with the coin icon to its left, and the note is consume_confirmation with the coin
        // string filled in.
        final int medalType = Utility.getMedalType(getContext(), book);
        switch (medalType) {
            case 1:
                consumptiveItemLabelView.setText(R.string.free_medal);
                consumptiveItemCountView.setText(String.valueOf(1));
                noteView.setText(getString(R.string.consume_confirmation, getString(R.string.free_medal)));
                consumptiveItemCountView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_bookshelf_free_medal, 0, 0, 0);
                break;

            case 2:
                consumptiveItemLabelView.setText(R.string.sp_medal);
                consumptiveItemCountView.setText(String.valueOf(1));
                noteView.setText(getString(R.string.consume_confirmation, getString(R.string.sp_medal)));
                consumptiveItemCountView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_bookshelf_sp_medal, 0, 0, 0);
                break;

            case 3:
                consumptiveItemLabelView.setText(R.string.coin);
                consumptiveItemCountView.setText(String.valueOf(book.price));
                noteView.setText(getString(R.string.consume_confirmation, getString(R.string.coin)));
                consumptiveItemCountView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_bookshelf_coin, 0, 0, 0);
                break;

            // Any value outside 1 to 3, for example 0, means nothing is consumed, so the cost box
            // and video button disappear and only the no-consume message remains.
            default:
                consumptiveItemBox.setVisibility(View.GONE);
                videoRewardButton.setVisibility(View.GONE);
                noteView.setText(R.string.no_consume_message);
                break;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement the listener; attaching to any other context fails at once
        // rather than later on a click.
        if (context instanceof OneShotDialogListener) {
            listener = (OneShotDialogListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OneShotDialogListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    /**
     * Buttons are told apart by view id. The dialog is not dismissed here, so closing it is up to
     * the listener.
     */
    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == R.id.buttonRead) {
            listener.onReadClick(book);

        } else if (viewId == R.id.buttonVideoReward) {
            listener.onVideoRewardClick(book);

        } else if (viewId == R.id.buttonReward) {
            listener.onRewardClick(book);

        } else if (viewId == R.id.buttonCancel) {
            listener.onCancel(book);
        }
    }
}
