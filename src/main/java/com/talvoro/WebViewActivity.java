/*
 * Hosts a MenuWebViewFragment built from the INTENT_TITLE and INTENT_URL extras. Without extras it
 * shows an error toast and closes. Both that path and the back key close with the same slide-right
 * animation pair.
 */
package com.talvoro;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.widget.Toast;

import com.talvoro.fragments.MenuWebViewFragment;

public class WebViewActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);
        Bundle b = getIntent().getExtras();

        // Only the bundle's presence is checked; a missing title or URL key reaches the fragment
        // as null.
        if (b != null) {
            String title = b.getString("INTENT_TITLE");
            String url = b.getString("INTENT_URL");

            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.fragment_container, MenuWebViewFragment.newInstance(title, url));
            transaction.commit();
        } else {
            Toast.makeText(WebViewActivity.this, "エラーが発生しました。", Toast.LENGTH_SHORT).show();
            finish();
            overridePendingTransition(R.anim.mbopen_slide_right_half, R.anim.mbclose_slide_right);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;

        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                finish();
                // The animation override follows finish so it replaces the default exit
                // transition.
                overridePendingTransition(R.anim.mbopen_slide_right_half, R.anim.mbclose_slide_right);
                handled = true;
                break;
        }
        // Keys other than back return false without calling super.
        return handled;
    }
}
