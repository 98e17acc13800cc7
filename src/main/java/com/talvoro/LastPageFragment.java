/*
 * Shows the reader's closing page: a message with the book's title, plus a store button and a
 * back-to-bookshelf button whose clicks go to the host activity through
 * OnFragmentInteractionListener. The book comes from the arguments set by the factories, and the
 * layout comes from getLayoutId, so subclasses reuse the whole setup with another layout. Touches
 * on the page are consumed, and a finished tap goes to onSingleTap.
 */
package com.talvoro;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talvoro.item.BookItem;
import com.talvoro.viewer.MBAbstractViewerPageFragment;

/**
 * 地雷書籍の最終ページです。ボタンのクリックはホストのonButtonClickに渡します。
 */
public class LastPageFragment extends MBAbstractViewerPageFragment implements View.OnClickListener {
    protected BookItem book;
    private OnFragmentInteractionListener listener;

    public static LastPageFragment newInstance(BookItem book) {
        return withBook(new LastPageFragment(), book);
    }

    /**
     * Generic so that a subclass factory gets its own type back. The book is put in the arguments
     * so that it survives recreation.
     */
    protected static <T extends LastPageFragment> T withBook(T fragment, BookItem book) {
        Bundle args = new Bundle();
        args.putParcelable("BookItem", book);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            book = getArguments().getParcelable("BookItem");
        }
    }

    protected int getLayoutId() {
        return R.layout.fragment_last_page;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutId(), container, false);
        ((TextView) view.findViewById(R.id.messageText)).setText(getString(R.string.last_page_message, book.title));
        view.findViewById(R.id.buttonOpenStore).setOnClickListener(this);
        view.findViewById(R.id.buttonBackBookshelf).setOnClickListener(this);
        // ページ送りのタップはページャーへ
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only ACTION_UP calls onSingleTap, and returning true for every event keeps the
                // whole gesture on this page.
                if (event.getAction() == MotionEvent.ACTION_UP) onSingleTap(v, event);
                return true;
            }
        });
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the listener is accepted; onClick then does nothing.
        if (context instanceof OnFragmentInteractionListener) {
            listener = (OnFragmentInteractionListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onClick(View v) {
        if (listener != null) listener.onButtonClick(v);
    }

    public interface OnFragmentInteractionListener {
        void onButtonClick(View v);
    }
}
