/*
 * Shows a feature page in a WebView with pull-to-refresh and takes over every link the page
 * follows. Book-title links open the free shelf for that title inside the app. Any other link goes
 * to the host activity through OnLinkClickListener, which onAttach requires and onDetach clears.
 * The page loads on start only while the WebView has no URL, and a refresh reloads it; both paths
 * go through a connection check first.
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
import android.widget.TextView;

import com.talvoro.R;
import com.talvoro.utils.NetworkManager;
import com.talvoro.utils.Utility;

public class FreeFeatureFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener {

    private WebView webView;
    private OnLinkClickListener linkListener;
    private String featureUrl;
    private SwipeRefreshLayout refreshLayout;

    public static FreeFeatureFragment newInstance(String featureUrl) {
        FreeFeatureFragment fragment = new FreeFeatureFragment();
        Bundle args = new Bundle();
        args.putString("FEATURE_URL", featureUrl);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            featureUrl = getArguments().getString("FEATURE_URL");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_free_feature, container, false);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeLayout);
        refreshLayout.setOnRefreshListener(this);
        // Posted so that the spinner is set once the layout is attached; it stays on until a page
        // finishes loading.
        refreshLayout.post(new Runnable() {
            @Override public void run() {
                refreshLayout.setRefreshing(true);
            }
        });

        view.findViewById(R.id.buttonBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager().popBackStack();
            }
        });
        // The title view is in the activity's layout, and each finished page writes its own title
        // there.
        final TextView title = (TextView) getActivity().findViewById(R.id.webviewTitle);
        webView = (WebView) view.findViewById(R.id.webView);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                String pageTitle = view.getTitle();
                title.setText(pageTitle);

                if (refreshLayout.isRefreshing()) {
                    refreshLayout.setRefreshing(false);
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.startsWith("comicreader:///book_titles/")) {
                    navigateForward(FreeBookShelfFragment.newInstance(url.substring(url.lastIndexOf("/") + 1)));
                } else {
                    openUrl(url);
                }
                // Returning true stops the WebView from loading any tapped link itself, so the
                // page never navigates away.
                return true;
            }
        });
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        // A scale of 0 leaves the initial zoom to the WebView's default.
        webView.setInitialScale(0);
    }

    @Override
    public void onStart() {
        super.onStart();

        // A WebView that already has a URL, for example when the fragment restarts with its view
        // kept, keeps its current page.
        if (Utility.isBlank(webView.getUrl())) {
            loadPage();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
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

    public void onRefresh() {
        loadPage();
    }

    public void openUrl(String url) {
        // The listener is null after onDetach, so a link tapped at that point is dropped.
        if (linkListener != null) {
            linkListener.onLinkClicked(url);
        }
    }

    private void loadPage() {
        final NetworkManager nm = new NetworkManager();
        nm.runIfConnected(getActivity(), new NetworkManager.OnConnected() {
            @Override
            public void onConnected() {
                // Passing false clears only the in-memory cache and keeps the files on disk.
                webView.clearCache(false);
                webView.loadUrl(featureUrl);
            }
        });
    }

    public interface OnLinkClickListener {
        void onLinkClicked(String url);
    }
}
