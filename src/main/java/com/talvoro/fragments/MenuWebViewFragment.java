/*
 * Shows a web page under a title, in a WebView inside a pull-to-refresh layout. The title and URL
 * travel from newInstance to onCreate through fragment arguments, so they survive re-creation.
 * onStart loads the page only while the WebView has no URL yet, and each pull loads it again; both
 * go through reloadPage, which needs a connection. The refresh spinner is switched on when the
 * view is created and off when a page finishes. mailto links open a mail app instead of loading.
 */
package com.talvoro.fragments;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.MailTo;
import android.net.Uri;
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

/**
 * Web表示を代行するフラグメントクラス
 *
 */
public class MenuWebViewFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener {

    private String title;
    private String url;
    private WebView webView;
    private SwipeRefreshLayout swipeLayout;

    /**
     * The TITLE and URL keys must match those read back in onCreate.
     */
    public static MenuWebViewFragment newInstance(String title, String url) {
        MenuWebViewFragment fragment = new MenuWebViewFragment();
        Bundle bundle = new Bundle();
        bundle.putString("TITLE", title);
        bundle.putString("URL", url);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments both fields stay null.
        if (getArguments() != null) {
            this.title = getArguments().getString("TITLE");
            this.url = getArguments().getString("URL");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_menu_web_view, container, false);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        view.findViewById(R.id.buttonBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager().popBackStack();
            }
        });

        // SwipeRefreshセットアップ
        swipeLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeLayout);
        swipeLayout.setOnRefreshListener(this);
        // Posted to the view's message queue, so it runs after onViewCreated returns and the
        // spinner shows while the first load runs.
        swipeLayout.post(new Runnable() {
            @Override
            public void run() {
                // ロード中を最初に表示する
                swipeLayout.setRefreshing(true);
            }
        });

        TextView menuTitle = (TextView) view.findViewById(R.id.menuTitle);
        menuTitle.setText(this.title);

        // WebViewセットアップ
        this.webView = (WebView) view.findViewById(R.id.menuWebView);
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        // A scale of 0 leaves the starting zoom to the WebView's default.
        this.webView.setInitialScale(0);
        this.webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                // ロード中が表示されていた場合解除する
                if (swipeLayout.isRefreshing()) {
                    swipeLayout.setRefreshing(false);
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // MailToの場合メーラーを起動する
                if (url.startsWith("mailto:")) {
                    // The To part is passed whole as the mailto recipient, so a link with several
                    // addresses keeps them together.
                    MailTo dst = MailTo.parse(url);
                    String to = dst.getTo();
                    String subject = dst.getSubject();
                    String body = dst.getBody();
                    // When the link carries no body, the text from Utility.buildInquiryText fills
                    // it; a missing subject stays null.
                    if (body == null) {
                        body = Utility.buildInquiryText(getActivity());
                    }
                    Intent i = new Intent();
                    i.setAction(Intent.ACTION_SENDTO);
                    i.setData(Uri.fromParts("mailto", to, null));
                    i.putExtra(Intent.EXTRA_SUBJECT, subject);
                    i.putExtra(Intent.EXTRA_TEXT, body);
                    startActivity(i);
                    // Returning true stops the WebView from loading the mailto URL itself, while
                    // false lets every other URL load in place.
                    return true;
                } else {
                    return false;
                }
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();

        // 初期ロード時にコンテンツを読み込む
        if (Utility.isBlank(this.webView.getUrl())) {
            reloadPage();
        }
    }

    @Override
    public void onRefresh() {
        reloadPage();
    }

    private void reloadPage() {
        new NetworkManager().runIfConnected(getActivity(), new NetworkManager.OnConnected() {
            @Override
            public void onConnected() {
                // With false only the in-memory cache is cleared, and cached files on disk are
                // kept.
                webView.clearCache(false);
                // Always loads the URL from the arguments, not the page currently shown, so a pull
                // after following links returns to the starting page.
                webView.loadUrl(url);
            }
        });
    }
}
