/*
 * Base for pages that show one web page in a WebView inside a pull-to-refresh layout, where
 * subclasses supply only getPageUrl. The page loads on start only while the WebView has no URL,
 * and each pull reloads it through loadPage, with onPageFinished stopping the spinner. Every link
 * tap goes to the host activity through OnLinkClickListener instead of loading in place, so the
 * host must implement that interface.
 */
package com.talvoro.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.talvoro.R;
import com.talvoro.utils.NetworkManager;
import com.talvoro.utils.Utility;

public abstract class FreePagerFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener {
    private WebView webView;
    private SwipeRefreshLayout swipeLayout;
    /**
     * Set in onAttach and cleared in onDetach, so taps that arrive while detached are dropped.
     */
    private OnLinkClickListener linkListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_free_pager, container, false);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        swipeLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeLayout);
        swipeLayout.setOnRefreshListener(this);

        webView = (WebView) view.findViewById(R.id.webView);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if (swipeLayout.isRefreshing()) {
                    swipeLayout.setRefreshing(false);
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                notifyLinkClicked(url);
                // Returning true stops the WebView from navigating by itself, so the shown page
                // stays put and only the listener decides where a link leads.
                return true;
            }
        });

        webView.getSettings().setJavaScriptEnabled(true);
        webView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
        // Zero leaves the starting zoom to the WebView's default.
        webView.setInitialScale(0);
    }

    @Override
    public void onStart() {
        super.onStart();

        // A blank URL means nothing has loaded yet, so a page already shown survives a stop and
        // start without being fetched again.
        if (Utility.isBlank(webView.getUrl())) {
            loadPage();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Pauses the WebView along with the fragment; onResume resumes it.
        webView.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        webView.onResume();
    }

    abstract protected String getPageUrl();

    protected void loadPage() {
        NetworkManager networkManager = new NetworkManager();
        networkManager.runIfConnected(getActivity(), new NetworkManager.OnConnected() {
            @Override
            public void onConnected() {
                // Passing false keeps cached files on disk and clears the rest before the reload.
                webView.clearCache(false);
                webView.loadUrl(getPageUrl());
            }
        });
    }

    public void notifyLinkClicked(String url) {
        if (linkListener != null) {
            linkListener.onLinkClick(url);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // A host that lacks the interface fails here, at attach time, with a message naming
            // it.
            linkListener = (OnLinkClickListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnLinkClickListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        linkListener = null;
    }

    @Override
    public void onRefresh() {
        loadPage();
    }

    public interface OnLinkClickListener {
        void onLinkClick(String url);
    }
}
