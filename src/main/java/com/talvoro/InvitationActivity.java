/*
 * Shows the invitation page in a WebView and connects it to the app. After each page load, the
 * stored invitation code and the invited-friend count are pushed into the page through JavaScript
 * calls, and the count is then refreshed from the server using an API key. Links with the custom
 * scheme open a share intent for one of three apps by package. Links containing the service's
 * domain open in the in-app WebView activity, and any other link goes to an external browser.
 */
package com.talvoro;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.talvoro.utils.ApiKeyManager;
import com.talvoro.utils.NetworkManager;
import com.talvoro.utils.Utility;

import org.json.JSONObject;

/**
 * webviewを使用して招待ページを表示、ソーシャルメディアアカウントから招待する
 */
public class InvitationActivity extends BaseActivity{

    private ImageView backButton;
    private WebView webView;
    /**
     * Friend code shown on the page and in the share text; it stays null until the first key
     * callback sets it.
     */
    private String invitationCode;
    /**
     * Set once any page finishes loading, so a later key callback knows it can push the code
     * itself.
     */
    private boolean pageLoaded;
    private SharedPreferences preferences;
    /**
     * Last known invited count, 0 until the server replies; it is pushed into the page on every
     * load.
     */
    private int headCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invitation);

        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        // The code is read only after a key has been fetched, though the key isn't used here. If
        // the page finished first, it got the code as it stood then, and this callback sends the
        // stored one again.
        new ApiKeyManager().fetchApiKey(this, new ApiKeyManager.OnKeyListener() {
            @Override
            public void onKeyReceived(String key) {
                invitationCode = preferences.getString("friendCode", "");
                if (pageLoaded) webView.loadUrl("javascript:setInvitationCode('" + invitationCode + "')");
            }
        });

        headCount = 0;

        backButton = (ImageView) findViewById(R.id.buttonBack);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
                // Slide transition used when going back.
                overridePendingTransition(R.anim.mbopen_slide_right_half, R.anim.mbclose_slide_right);
            }
        });

        webView = (WebView) findViewById(R.id.webView);
        // JavaScript must be on for the setInvitationCode, setHeadCount and bindSendInvitation
        // calls made after each load.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Custom-scheme links are commands from the page: the suffix picks the target app,
                // and the same share message is used for all three.
                if (url.startsWith("comicreader://")) {
                    String msg = getShareMessage();
                    if (url.endsWith("invite_via_twitter")) shareInvitation(msg, "com.twitter.android");
                    if (url.endsWith("invite_via_line")) shareInvitation(msg, "jp.naver.line.android");
                    if (url.endsWith("invite_via_mail")) shareInvitation(msg, "com.google.android.gm");

                } else if (url.contains("comicreader.example")) {
                    // URLs containing the service's domain text open in the in-app WebView
                    // activity with a fixed title.
                    Intent intent = new Intent(InvitationActivity.this, WebViewActivity.class);
                    intent.putExtra("INTENT_TITLE", "詳細");
                    intent.putExtra("INTENT_URL", url);
                    startActivity(intent);
                    overridePendingTransition(R.anim.mbopen_slide_left, R.anim.mbclose_slide_left_half);

                } else {
                    try {
                        // First tries the stock browser component by name. getActivityInfo throws
                        // NameNotFoundException when that component isn't installed, which falls
                        // through to the generic intent below.
                        ComponentName comp = new ComponentName("com.android.browser", "com.android.browser.BrowserActivity");
                        if (getPackageManager().getActivityInfo(comp, PackageManager.GET_META_DATA) != null) {
                            Intent browserIntent = new Intent("android.intent.action.VIEW");
                            browserIntent.setData(Uri.parse(url));
                            browserIntent.setComponent(comp);
                            startActivity(browserIntent);
                            return true;
                        }
                    } catch (PackageManager.NameNotFoundException error) {
                        // デフォルトブラウザが見つからなかったので下のインテントで開かせます。
                    }
                    // Generic browsable view intent, for whatever installed app handles the URL.
                    Intent intent = new Intent();
                    intent.setData(Uri.parse(url));
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    startActivity(intent);

                }
                // Returning true means the WebView itself never navigates; every link is handled
                // by one of the branches above.
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                pageLoaded = true;
                // Loads of javascript: URLs are excluded, so the calls issued here don't repeat if
                // they also report a finished load.
                if (!url.startsWith("javascript:")) {
                    webView.loadUrl("javascript:setInvitationCode('" + invitationCode + "')");
                    webView.loadUrl("javascript:setHeadCount(" + headCount + ")");
                    webView.loadUrl("javascript:bindSendInvitation();");
                    // The cached count is pushed first, then a fresh one is requested from the
                    // server.
                    fetchHeadCount();
                }
            }
        });

        webView.addJavascriptInterface(new JavaScriptBridge(), "jsBridge");
        loadInvitationPage();
        trackScreen("Invitation");
    }

    protected void fetchHeadCount() {
        new ApiKeyManager().fetchApiKey(this, new ApiKeyManager.OnKeyListener() {
            @Override
            public void onKeyReceived(String key) {
                AjaxCallback<JSONObject> callback = new AjaxCallback<JSONObject>() {
                    @Override
                    public void callback(String url, JSONObject json, AjaxStatus status) {
                        // Only a 200 response updates the count; any other status leaves the
                        // previous value in the page.
                        if (status.getCode() == 200) {
                            headCount = json.optInt("invitaiton_count");
                            webView.loadUrl("javascript:setHeadCount(" + headCount + ")");
                        }
                    }
                };
                callback.url("https://api.comicreader.example/api/v1/user.json");
                // The key from ApiKeyManager is sent as a request header.
                callback.header("X-Api-Key", key);
                callback.expire(0);
                callback.type(JSONObject.class);
                callback.header("User-Agent", "Android");
                // AQuery runs the request asynchronously and calls back with the parsed
                // JSONObject.
                new AQuery(InvitationActivity.this).ajax(callback);
            }
        });
    }

    public class JavaScriptBridge {
    }

    private void loadInvitationPage() {
        // The page is requested only when the network manager reports a connection.
        new NetworkManager().runIfConnected(this, new NetworkManager.OnConnected() {
            @Override
            public void onConnected() {
                String requestUrl = Utility.addTrackingParams(InvitationActivity.this, "https://static.comicreader.example/api/v1/home/invitation.html");
                // Appends a flag telling the page that a code has already been entered.
                if (hasInvitationCode()) requestUrl += "&filled=true";
                webView.loadUrl(requestUrl);
            }
        });
    }

    /**
     * @return 招待コードが入力済みならtrue
     */
    private boolean hasInvitationCode() {
        // Any stored value, even an empty string, counts as entered; only an absent key returns
        // false. This reads a different key from friendCode, which holds the code being shared.
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        String code = pref.getString("INVITATION_CODE", null);
        return code != null;
    }

    /**
     * 招待をソーシャルメディアで実行
     * @param message ソーシャルメディアに添えるメッセージ
     * @param pkg 対象パッケージ
     */
    private void shareInvitation(final String message, final String pkg) {
        // Sends plain text to the given package only. If that app isn't installed, startActivity
        // throws ActivityNotFoundException and the store listing for the package opens instead; if
        // nothing handles that either, nothing happens.
        try {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.setPackage(pkg);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, message);
            startActivity(intent);

        } catch (ActivityNotFoundException e) {
            try {
                Uri uri = Uri.parse("market://details?id=" + pkg);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            } catch (ActivityNotFoundException ignored) {
            }
        }
    }

    /**
     *
     * @return ソーシャルメディアアカウントに表示する文字
     */
    private String getShareMessage() {
        // The current invitationCode is embedded each time the message is built, which happens
        // when a share link is tapped.
        return "GTOが無料で読めるアプリです。よかったら招待コードを使ってね。\n招待コード " + invitationCode + "\n\n AppStore http://bit.ly/1wJ4xXH GooglePlay http://bit.ly/1BWGxot";
    }
}
