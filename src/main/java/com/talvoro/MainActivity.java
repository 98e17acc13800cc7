/*
 * Hosts the app's five tabs and handles every link, book and purchase event that the tab fragments
 * report back. onCreate creates the database, registers the tabs with TabHolder, hooks the tab
 * bar's buttons to it and selects Home. selectTab works by clicking a tab button, so every tab
 * change passes through TabHolder's listeners. openLink is the central router: app-scheme links
 * choose a tab by host and push a page by path, and other links go to the browser. Book taps open
 * BookActivity, downloadable files go to the bookshelf, and bulk purchases go to the server.
 */
package com.talvoro;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.preference.PreferenceManager;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RadioGroup;

import com.google.gson.JsonObject;
import com.talvoro.activity.SerialViewerActivity;
import com.talvoro.dialog.DescribeOneShotDialogFragment;
import com.talvoro.fragments.BaseFragment;
import com.talvoro.fragments.BookGridViewFragment;
import com.talvoro.fragments.BookListViewFragment;
import com.talvoro.fragments.BookTitleDescriptionFragment;
import com.talvoro.fragments.FreeBookShelfFragment;
import com.talvoro.fragments.FreeFeatureFragment;
import com.talvoro.fragments.FreeFragment;
import com.talvoro.fragments.FreePagerFragment;
import com.talvoro.fragments.BaseStoreFragment;
import com.talvoro.fragments.BookDetailFragment;
import com.talvoro.fragments.BookListFragment;
import com.talvoro.fragments.FeatureFragment;
import com.talvoro.fragments.FreeSeriesFavoriteFragment;
import com.talvoro.fragments.FreeSeriesFragment;
import com.talvoro.fragments.FreeSeriesFullListFragment;
import com.talvoro.fragments.HomeFragment;
import com.talvoro.fragments.StoreBookShelfFragment;
import com.talvoro.fragments.StorePurchaseHistoryPagerFragment;
import com.talvoro.models.Bookfile;
import com.talvoro.models.User;
import com.talvoro.utils.DBHelper;
import com.talvoro.fragments.MenuFileManagerFragment;
import com.talvoro.fragments.MenuFragment;
import com.talvoro.fragments.MenuPresentBoxFragment;
import com.talvoro.item.BookItem;
import com.talvoro.fragments.RecommendPagerFragment;
import com.talvoro.fragments.StoreFragment;
import com.talvoro.models.Serial;
import com.talvoro.models.ShareText;
import com.talvoro.models.Store;
import com.talvoro.item.MatomegaiAdapter;
import com.talvoro.utils.ApiKeyManager;
import com.talvoro.utils.ApiService;
import com.talvoro.utils.CheckVersionManager;
import com.talvoro.utils.StaticApiService;
import com.talvoro.utils.Utility;
import com.talvoro.view.tabs.TabHolder;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The launcher activity: the five-tab bar that TabHolder drives, and the router for the links
 * that the tabs open.
 */
public class MainActivity extends BaseActivity implements HomeFragment.OnLinkClickListener,
        FreePagerFragment.OnLinkClickListener, FreeFeatureFragment.OnLinkClickListener,
        FreeBookShelfFragment.OnClickedComicListener, BookGridViewFragment.GridViewListener,
        BookListViewFragment.ListViewFragmentListener, BookTitleDescriptionFragment.DescriptionViewListener,
        DescribeOneShotDialogFragment.OnDismissListener,
        FreeSeriesFragment.OnLinkClickListener, FreeSeriesFullListFragment.OnLinkClickListener,
        MenuFragment.OnMenuSelectionListener, MenuFileManagerFragment.OnListClickListener,
        RecommendPagerFragment.OnLinkClickListener, BaseStoreFragment.StorePurchaseListener,
        StorePurchaseHistoryPagerFragment.StorePurchaseHistoryListener {

    /**
     * Holds the tabs and their content fragments. selectTab, openLink and openStorePage all find
     * the current page through it.
     */
    private TabHolder tabHolder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Creates or upgrades FileManager.db, which the other DBHelper calls open without creating.
        new DBHelper(this).close();

        tabHolder = new TabHolder();
        // R.id.tabContent is the container in which the tab fragments are placed.
        tabHolder.setup(this, getSupportFragmentManager(), R.id.tabContent);
        // Each tab is registered under its button id; selectTab matches a tab's getId against that
        // id.
        tabHolder.addTab(R.id.tabHome, HomeFragment.class);
        tabHolder.addTab(R.id.tabFree, FreeFragment.class);
        tabHolder.addTab(R.id.tabStore, StoreFragment.class);
        tabHolder.addTab(R.id.tabBookshelf, StoreBookShelfFragment.class);
        tabHolder.addTab(R.id.tabMenu, MenuFragment.class);
        // TabHolder commits its transactions later; selectTab needs the fragments to be there.
        getSupportFragmentManager().executePendingTransactions();

        RadioGroup tabBar = (RadioGroup) findViewById(R.id.tabBar);
        for (int i = 0; i < tabBar.getChildCount(); i++) {
            CompoundButton button = (CompoundButton) tabBar.getChildAt(i);
            // Each button passes both clicks and checked changes to TabHolder, and the
            // performClick in selectTab relies on these listeners.
            button.setOnClickListener(tabHolder);
            button.setOnCheckedChangeListener(tabHolder);
        }
        // Home is selected only after the listeners are attached, so the click reaches TabHolder.
        selectTab(R.id.tabHome);
        CheckVersionManager.getInstance().checkVersion(this);
        fetchUnreadAnnouncements();
    }

    /** The announcements since the menu's last look at them (lastCheck) are the menu's unread count. */
    private void fetchUnreadAnnouncements() {
        String lastCheck = PreferenceManager.getDefaultSharedPreferences(this).getString("lastCheck", "");
        new Retrofit.Builder().baseUrl("https://api.comicreader.example")
                .addConverterFactory(GsonConverterFactory.create()).build()
                .create(ApiService.class).getAnnouncements(lastCheck).enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                        // Only the number of announcements is kept, as unreadNumber; a failed or
                        // non-200 request leaves the old value.
                        if (response.code() != 200) return;
                        PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit()
                                .putInt("unreadNumber", response.body().getAsJsonArray("announcements").size()).apply();
                    }

                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {
                    }
                });
    }

    /** Selects the tab of the given button id, as a tap on its button does. */
    private void selectTab(int tabId) {
        // An id that matches no registered tab does nothing.
        for (int i = 0; i < tabHolder.getTabCount(); i++) {
            if (tabHolder.getTab(i).getId() == tabId) {
                View button = findViewById(tabId);
                // performClick runs the button's listeners right away. An already selected tab
                // gets no click.
                if (tabHolder.getSelectedIndex() != i) {
                    button.performClick();
                }
                return;
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back goes first to the tab's own page stack, then to the review dialog, and the activity
        // closes only when neither takes it.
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
        // A link with no scheme becomes the empty string, fails the check below and goes to the
        // browser branch.
        String scheme = uri.getScheme() == null ? "" : uri.getScheme();
        // Any scheme starting with comic counts as an app link, so all three app schemes take this
        // branch.
        if (scheme.startsWith("comic")) {
            String host = uri.getHost() == null ? "" : uri.getHost();
            List<String> path = uri.getPathSegments();
            // comicreader:///book_titles/<key> and comicreader://freetime…/book_titles/<key>/… open the title's shelf.
            boolean freeTitle = (host.isEmpty() || host.startsWith("freetime")) && path.size() > 1 && path.get(0).equals("book_titles");
            // For example, host freetime with path book_titles/abc sets freeTitle and pushes the
            // shelf for abc. A serial host only selects the tab here and leaves the page choice to
            // the checks below.
            if (freeTitle || host.startsWith("freetime") || host.startsWith("serial")) {
                selectTab(R.id.tabFree);
                // After selectTab the free tab is the selected one, so content is its current
                // page.
                BaseFragment content = tabHolder.getTab(tabHolder.getSelectedIndex()).getContentFragment();
                if (freeTitle) {
                    content.navigateForward(FreeBookShelfFragment.newInstance(path.get(1)));
                }
                // …/home opens the free tab's serial segment (serial host) or its full-volume one.
                if (content instanceof FreeFragment && path.size() == 1 && path.get(0).equals("home")) {
                    if (host.startsWith("serial")) ((FreeFragment) content).selectRightTab(); else ((FreeFragment) content).selectLeftTab();
                }
                // …/book_titles/<key> opens the series page, …/full_list/<key> its full episode list.
                if (host.startsWith("serial") && path.size() == 2) {
                    // Any two-segment serial path other than full_list opens the series page,
                    // keyed by the second segment.
                    content.navigateForward(path.get(0).equals("full_list")
                            ? FreeSeriesFullListFragment.newInstance(path.get(1)) : FreeSeriesFragment.newInstance(path.get(1)));
                }
            } else if (host.startsWith("store")) {
                selectTab(R.id.tabStore);
                // Which store page opens is decided from the path in openStorePage.
                openStorePage(uri.getPathSegments());
            } else if (host.startsWith("menu")) {
                // …/present_box (from the reader's time-expired screen) opens the present box.
                selectTab(R.id.tabMenu);
                if (path.size() == 1 && path.get(0).equals("present_box")) {
                    tabHolder.getTab(tabHolder.getSelectedIndex()).getContentFragment().navigateForward(MenuPresentBoxFragment.newInstance());
                }
                // …/invitation opens the invitation page.
                if (path.size() == 1 && path.get(0).equals("invitation")) {
                    startActivity(new Intent(this, InvitationActivity.class));
                }
            } else {
                // Unknown hosts, and an empty host whose path is not book_titles/<key>, fall back
                // to Home.
                selectTab(R.id.tabHome);
            }
        } else {
            // Any other scheme is left to whichever app handles ACTION_VIEW.
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        }
    }

    /** A book to download or read goes to the bookshelf, which downloads it or opens it. */
    @Override
    public void onBookfileSelected(Bookfile bookfile) {
        // The file is handed to the bookshelf fragment before its tab is selected, so it is
        // already pending when that tab shows.
        for (int i = 0; i < tabHolder.getTabCount(); i++) {
            if (tabHolder.getTab(i).getContentFragment() instanceof StoreBookShelfFragment) {
                ((StoreBookShelfFragment) tabHolder.getTab(i).getContentFragment()).setPendingLaunch(bookfile);
            }
        }
        selectTab(R.id.tabBookshelf);
    }

    @Override
    public void onPurchaseHistorySelected(User.PurchaseHistory purchaseHistory) {
    }

    @Override
    public void onPurchaseHistoryUpdated(User.PurchaseHistory purchaseHistory) {
    }

    /** まとめ買い: 選んだ巻をコインでまとめて購入する */
    @Override
    public void onAllBooksRequested(final ArrayList<BookItem> books) {
        // The dialog changes the BookItem objects in books directly, and purchaseBooks later reads
        // their selected flags.
        final MatomegaiAdapter adapter = new MatomegaiAdapter(this, books);
        ListView listView = new ListView(this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                BookItem book = adapter.getItem(position);
                // A tap toggles selection only for books not owned yet; an owned book is always
                // set back to unselected.
                book.selected = !book.purchased && !book.selected;
                adapter.notifyDataSetChanged();
            }
        });
        new AlertDialog.Builder(this).setTitle("まとめ買い").setView(listView)
                .setNegativeButton("キャンセル", null)
                .setPositiveButton("購入する", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        purchaseBooks(books);
                    }
                }).show();
    }

    private void purchaseBooks(final ArrayList<BookItem> books) {
        final ArrayList<BookItem> selected = new ArrayList<>();
        StringBuilder ids = new StringBuilder();
        for (BookItem book : books) {
            // Only selected books not owned yet are sent, with their ids joined by commas. For
            // example, 12, 15 and 20 give 12,15,20.
            if (book.selected && !book.purchased) {
                selected.add(book);
                ids.append(ids.length() > 0 ? "," : "").append(book.bookId);
            }
        }
        // When nothing is selected, no key is fetched and no request is made.
        if (selected.isEmpty()) return;
        final String bookIds = ids.toString();
        new ApiKeyManager().fetchApiKey(this, new ApiKeyManager.OnKeyListener() {
            @Override
            public void onKeyReceived(String apiKey) {
                new Retrofit.Builder().baseUrl("https://api.comic-app.example")
                        .addConverterFactory(GsonConverterFactory.create()).build()
                        .create(ApiService.class).purchaseBooks(apiKey, bookIds).enqueue(new Callback<JsonObject>() {
                            @Override
                            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                                if (response.code() != 200) return;
                                // The balances are stored even when the purchase fails, as in
                                // BookActivity.
                                PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit()
                                        .putInt("coinCount", response.body().get("coin_count").getAsInt())
                                        .putInt("bonusCoinCount", response.body().get("bonus_coin_count").getAsInt()).apply();
                                if (response.body().get("result").getAsBoolean()) {
                                    // On success the in-memory items are marked owned, so the
                                    // dialog can no longer select them.
                                    for (BookItem book : selected) book.purchased = true;
                                } else {
                                    // A false result sends the user to the coin shop.
                                    startActivity(new Intent(MainActivity.this, CoinPurchaseActivity.class));
                                }
                            }

                            @Override
                            public void onFailure(Call<JsonObject> call, Throwable t) {
                            }
                        });
            }
        });
    }

    public void onFreeHomeStarted() {
        trackScreen("Free/Home");
    }

    @Override
    public void onLinkClick(String url) {
        openLink(url);
    }

    @Override
    public void onLinkClicked(String url) {
        openLink(url);
    }

    /** Hands a free book to the reader, BookActivity, as the purchase history does. */
    private void openFreeBook(BookItem book) {
        // The four book callbacks below all come here, so every book tap goes through
        // BookActivity's payment and download steps.
        startActivity(new Intent(this, BookActivity.class).putExtra("BOOK", book));
    }

    @Override
    public void onBookSelected(BookItem book, boolean oneShot) {
        openFreeBook(book);
    }

    @Override
    public void onBookSelected(BookItem book) {
        openFreeBook(book);
    }

    @Override
    public void onBookClicked(BookItem book) {
        openFreeBook(book);
    }

    @Override
    public void onReadFirst(BookItem book) {
        openFreeBook(book);
    }

    @Override
    public void onDismissed() {
    }

    /** Shares the title's first share text, with its hash tag for Twitter. */
    @Override
    public void onShareRequested(String key, final String hashTagText) {
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("https://static.comic-reader.example")
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        retrofit.create(StaticApiService.class).getShareTexts(key, Utility.getTrackingParams(this)).enqueue(new Callback<ArrayList<ShareText>>() {
            @Override
            public void onResponse(Call<ArrayList<ShareText>> call, Response<ArrayList<ShareText>> response) {
                // An empty list shares nothing, and only the first text is used.
                if (response.code() == 200 && !response.body().isEmpty()) {
                    Utility.showShareDialog(MainActivity.this, response.body().get(0).share_text, hashTagText);
                }
            }

            @Override
            public void onFailure(Call<ArrayList<ShareText>> call, Throwable t) {
            }
        });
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
        // Store books go back through openLink, so the store host selects the store tab and the
        // books path opens the detail page by mddc_id.
        openLink("comicsapp://store.comics-app.example/books/" + book.mddc_id);
    }

    /** The coming-soon notification opens the favourites; the tabs' contents are there from onStart on. */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // savedInstanceState is null only on first creation, so a rotation does not navigate
        // again.
        if (savedInstanceState == null && "goFavorite".equals(getIntent().getStringExtra("fromNotification"))) {
            selectTab(R.id.tabFree);
            tabHolder.getTab(tabHolder.getSelectedIndex()).getContentFragment().navigateForward(FreeSeriesFavoriteFragment.newInstance());
        }
        // A link from another screen (the serial viewer's store button, the reader's present box button).
        String url = getIntent().getStringExtra("URL");
        // The same first-creation check applies. The URL is opened after the notification case, so
        // both can run on one start.
        if (savedInstanceState == null && url != null) {
            openLink(url);
        }
    }

    /** The menu's coin buttons open the coin shop. */
    @Override
    public void onMenuItemSelected(int id) {
        // Both coin entries open the same shop, which shows the packs and the history together.
        if (id == R.id.menuCoinPurchase || id == R.id.menuCoinHistory) {
            startActivity(new Intent(this, CoinPurchaseActivity.class));
        }
    }

    /**
     * A store link's path: features/<id> opens that feature, books/<mddc_id> that book's detail,
     * titles/<id> that title's books.
     */
    private void openStorePage(List<String> path) {
        BaseFragment store = tabHolder.getTab(tabHolder.getSelectedIndex()).getContentFragment();
        // Only two-segment paths open a page; any other path leaves the store tab on its current
        // page.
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

    /** A bought book that is ready goes to the bookshelf, which downloads it or opens it. */
    @Override
    public void onBookReady(Bookfile bookfile) {
        onBookfileSelected(bookfile);
    }

    /** The purchase wrote the book's t_bookfile row; the bookshelf downloads it. */
    @Override
    public void onPurchased(User.PurchaseHistory history) {
        // Unlike onBookReady, no pending file is handed to the bookshelf here.
        selectTab(R.id.tabBookshelf);
    }
}
