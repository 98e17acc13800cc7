package com.talvoro;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioGroup;

import com.talvoro.fragments.HomeFragment;
import com.talvoro.fragments.MenuFileManagerFragment;
import com.talvoro.fragments.MenuFragment;
import com.talvoro.item.BookItem;
import com.talvoro.view.tabs.TabHolder;

/**
 * The launcher activity: the five-tab bar that TabHolder drives, and the router for the links
 * that the tabs open.
 */
public class MainActivity extends BaseActivity implements HomeFragment.OnLinkClickListener,
        MenuFragment.OnMenuSelectionListener, MenuFileManagerFragment.OnListClickListener {

    private TabHolder tabHolder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        tabHolder = new TabHolder();
        tabHolder.setup(this, getSupportFragmentManager(), R.id.tabContent);
        tabHolder.addTab(R.id.tabHome, HomeFragment.class);
        tabHolder.addTab(R.id.tabMenu, MenuFragment.class);
        // TabHolder commits its transactions later; selectTab needs the fragments to be there.
        getSupportFragmentManager().executePendingTransactions();

        RadioGroup tabBar = (RadioGroup) findViewById(R.id.tabBar);
        for (int i = 0; i < tabBar.getChildCount(); i++) {
            CompoundButton button = (CompoundButton) tabBar.getChildAt(i);
            button.setOnClickListener(tabHolder);
            button.setOnCheckedChangeListener(tabHolder);
        }
        selectTab(R.id.tabHome);

        String url = getIntent().getStringExtra("URL");
        if (url != null) {
            openLink(url);
        }
    }

    /** Selects the tab of the given button id, as a tap on its button does. */
    private void selectTab(int tabId) {
        for (int i = 0; i < tabHolder.getTabCount(); i++) {
            if (tabHolder.getTab(i).getId() == tabId) {
                View button = findViewById(tabId);
                if (tabHolder.getSelectedIndex() != i) {
                    button.performClick();
                }
                return;
            }
        }
    }

    @Override
    public void onBackPressed() {
        if (!tabHolder.handleBackPress()) {
            super.onBackPressed();
        }
    }

    /**
     * App-scheme links (comicreader://, comicapp://, comicsapp://) select the tab their host names;
     * web links open in the browser.
     */
    @Override
    public void openLink(String url) {
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme() == null ? "" : uri.getScheme();
        if (scheme.startsWith("comic")) {
            String host = uri.getHost() == null ? "" : uri.getHost();
            if (host.startsWith("freetime") || host.startsWith("serial")) {
                selectTab(R.id.tabFree);
            } else if (host.startsWith("store")) {
                selectTab(R.id.tabStore);
            } else {
                selectTab(R.id.tabHome);
            }
        } else {
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        }
    }

    /** The menu's coin buttons open the coin shop. */
    @Override
    public void onMenuItemSelected(int id) {
        if (id == R.id.menuCoinPurchase || id == R.id.menuCoinHistory) {
            startActivity(new Intent(this, CoinPurchaseActivity.class));
        }
    }

    /** A downloaded free book opens in the free reader. */
    @Override
    public void onBookSelected(BookItem bookItem, boolean preload) {
        startActivity(new Intent(this, BookActivity.class).putExtra("BOOK", bookItem));
    }
}
