/*
 * Shows a book title's description page in a WebView and offers a button to read the first book.
 * When the fragment starts, the page URL is built from the title key plus tracking parameters and
 * loaded through NetworkManager's connection callback. The host activity must implement
 * DescriptionViewListener, and it receives the book from the arguments when the button is pressed.
 */
package com.talvoro.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.talvoro.R;
import com.talvoro.item.BookItem;
import com.talvoro.utils.NetworkManager;
import com.talvoro.utils.Utility;

public class BookTitleDescriptionFragment extends BaseFragment {
    private static final String ARG_KEY = "key";
    private static final String ARG_BOOKS = "books";

    private String bookKey;
    private WebView webView;
    private BookItem book;
    private DescriptionViewListener listener;

    public static BookTitleDescriptionFragment newInstance(String bookKey, BookItem book) {
        BookTitleDescriptionFragment fragment = new BookTitleDescriptionFragment();
        Bundle args = new Bundle();
        args.putString(ARG_KEY, bookKey);
        args.putParcelable(ARG_BOOKS, book);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            Bundle args = getArguments();
            bookKey = args.getString(ARG_KEY);
            book = args.getParcelable(ARG_BOOKS);
        }
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_book_title_description, container, false);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        webView = (WebView)view.findViewById(R.id.bookshelfIntroWebView);
        webView.getSettings().setJavaScriptEnabled(true);
        // A wide viewport with overview mode and an initial scale of 1 lets the page lay out at
        // its own width and open zoomed out to fit the screen.
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.setInitialScale(1);

        View readFirstButton = view.findViewById(R.id.bookshelfReadFirst);
        readFirstButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // listener is null after onDetach, and the tap is then ignored.
                if (listener != null) {
                    listener.onReadFirst(book);
                }
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        NetworkManager manager = new NetworkManager();
        manager.runIfConnected(getActivity(), new NetworkManager.OnConnected() {
            @Override
            public void onConnected() {
                final String templateUrl = "https://static.comicreader.example/api/v1/book_titles/:key/description.html";
                String url = templateUrl.replace(":key", bookKey);
                // The title key replaces :key in the template, and tracking parameters are
                // appended.
                url = Utility.addTrackingParams(getActivity(), url);

                // Loads only when the URL differs from the one already shown, so a repeated
                // onStart does not reload the page.
                if (!url.equals(webView.getUrl())) {
                    webView.loadUrl(url);
                }
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails at attach time when the host lacks the callback interface, so the button always
        // has a receiver while the fragment is attached.
        if (!(context instanceof DescriptionViewListener)) {
            throw new RuntimeException(context.toString() + " must implement DescriptionViewListener");
        }
        listener = (DescriptionViewListener)context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Passes the fragment's pause and resume on to the WebView so the page is paused while the
        // fragment is not in front.
        webView.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        webView.onResume();
    }

    public interface DescriptionViewListener {
        void onReadFirst(BookItem book);
    }
}
