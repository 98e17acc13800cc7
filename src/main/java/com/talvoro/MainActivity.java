package com.talvoro;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioGroup;

import com.talvoro.activity.SerialViewerActivity;
import com.talvoro.fragments.BaseFragment;
import com.talvoro.fragments.BaseStoreFragment;
import com.talvoro.fragments.BookDetailFragment;
import com.talvoro.fragments.BookListFragment;
import com.talvoro.fragments.FeatureFragment;
import com.talvoro.fragments.FreeSeriesFavoriteFragment;
import com.talvoro.fragments.FreeSeriesFragment;
import com.talvoro.fragments.FreeSeriesFullListFragment;
import com.talvoro.fragments.HomeFragment;
import com.talvoro.fragments.RecommendPagerFragment;
import com.talvoro.fragments.StoreFragment;
import com.talvoro.models.Bookfile;
import com.talvoro.models.Serial;
import com.talvoro.models.Store;
import com.talvoro.models.User;
import com.talvoro.utils.CheckVersionManager;
import com.talvoro.view.tabs.TabHolder;

import java.util.List;

/**
 * The launcher activity: the five-tab bar that TabHolder drives, and the router for the links
 * that the tabs open.
 */
public class MainActivity extends BaseActivity implements HomeFragment.OnLinkClickListener,
        FreeSeriesFragment.OnLinkClickListener, FreeSeriesFullListFragment.OnLinkClickListener,
        RecommendPagerFragment.OnLinkClickListener, BaseStoreFragment.StorePurchaseListener {

    private TabHolder tabHolder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        tabHolder = new TabHolder();
        tabHolder.setup(this, getSupportFragmentManager(), R.id.tabContent);
        tabHolder.addTab(R.id.tabHome, HomeFragment.class);
        tabHolder.addTab(R.id.tabStore, StoreFragment.class);
        // TabHolder commits its transactions later; selectTab needs the fragments to be there.
        getSupportFragmentManager().executePendingTransactions();

        RadioGroup tabBar = (RadioGroup) findViewById(R.id.tabBar);
        for (int i = 0; i < tabBar.getChildCount(); i++) {
            CompoundButton button = (CompoundButton) tabBar.getChildAt(i);
            button.setOnClickListener(tabHolder);
            button.setOnCheckedChangeListener(tabHolder);
        }
        selectTab(R.id.tabHome);
        CheckVersionManager.getInstance().checkVersion(this);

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
        if (!tabHolder.handleBackPress() && !showReviewDialogIfNeeded()) {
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
                // …/book_titles/<key> opens the series page, …/full_list/<key> its full episode list.
                List<String> path = uri.getPathSegments();
                if (host.startsWith("serial") && path.size() == 2) {
                    BaseFragment content = tabHolder.getTab(tabHolder.getSelectedIndex()).getContentFragment();
                    content.navigateForward(path.get(0).equals("full_list")
                            ? FreeSeriesFullListFragment.newInstance(path.get(1)) : FreeSeriesFragment.newInstance(path.get(1)));
                }
            } else if (host.startsWith("store")) {
                selectTab(R.id.tabStore);
                openStorePage(uri.getPathSegments());
            } else {
                selectTab(R.id.tabHome);
            }
        } else {
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        }
    }

    @Override
    public void openEpisode(Serial.BookTitle.Episode episode, boolean fromFullList) {
        startActivity(SerialViewerActivity.createIntent(this, episode.toParcelable(), fromFullList));
    }

    /** Serial links (…/book_titles/<key>, …/full_list/<key>) open in the free tab through openLink. */
    @Override
    public void openUrl(String url) {
        openLink(url);
    }

    @Override
    public void openStoreBook(Store.Book book) {
        openLink("comicsapp://store.comics-app.example/books/" + book.mddc_id);
    }

    /** The coming-soon notification opens the favourites; the tabs' contents are there from onStart on. */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (savedInstanceState == null && "goFavorite".equals(getIntent().getStringExtra("fromNotification"))) {
            selectTab(R.id.tabFree);
            tabHolder.getTab(tabHolder.getSelectedIndex()).getContentFragment().navigateForward(FreeSeriesFavoriteFragment.newInstance());
        }
    }

    /**
     * A store link's path: features/<id> opens that feature, books/<mddc_id> that book's detail,
     * titles/<id> that title's books.
     */
    private void openStorePage(List<String> path) {
        BaseFragment store = tabHolder.getTab(tabHolder.getSelectedIndex()).getContentFragment();
        if (path.size() == 2 && store != null) {
            if (path.get(0).equals("features")) {
                store.navigateForward(FeatureFragment.newInstance(path.get(1)));
            } else if (path.get(0).equals("books")) {
                store.navigateForward(BookDetailFragment.newInstance(path.get(1)));
            } else if (path.get(0).equals("titles")) {
                store.navigateForward(BookListFragment.newInstance(path.get(1)));
            }
        }
    }

    @Override
    public void onLinkClicked(String url) {
        openLink(url);
    }

    // Reading and downloading store books come with the store bookshelf.
    @Override
    public void onBookReady(Bookfile bookfile) {
    }

    @Override
    public void onPurchased(User.PurchaseHistory history) {
    }
}
