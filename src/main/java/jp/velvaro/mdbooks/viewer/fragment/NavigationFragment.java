/*
 * Builds a tabbed navigation screen whose tabs are chosen from its arguments: the table of
 * contents always, bookmarks when markable, and highlights and search in text mode. newInstance
 * packs the three lists and two flags into the arguments. onCreateView reads the flags, makes sure
 * a headless child fragment tagged "adapter" exists, and gives the pager an adapter that creates
 * each tab fragment when asked. Every tab fragment targets that child fragment, so a selection in
 * any tab reaches it through onActivityResult. Results this fragment receives are passed on
 * unchanged to its own target.
 */
package jp.velvaro.mdbooks.viewer.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import jp.velvaro.mdbooks.viewer.R;
import jp.velvaro.mdbooks.viewer.model.Bookmark;
import jp.velvaro.mdbooks.viewer.model.PageLocator;

/**
 * Navigation fragment with tabs for TOC, bookmarks, highlights and search.
 */
public class NavigationFragment extends Fragment {

    /**
     * These flags are read from the arguments in onCreateView before the pager adapter is built,
     * because the adapter's constructor uses them to pick tabs.
     */
    private boolean textMode;
    private boolean markable;
    /**
     * The headless child fragment that every tab fragment reports its selections to.
     */
    private Fragment adapterFragment;

    /**
     * Constructs a new instance of navigation fragment.
     *
     * @param toc        table of contents
     * @param bookmarks  bookmarks
     * @param highlights highlights
     * @param textMode   text viewer mode
     * @param markable   markable
     * @return created fragment
     */
    static Fragment newInstance(
            ArrayList<? extends PageLocator> toc,
            ArrayList<? extends Bookmark> bookmarks,
            ArrayList<? extends PageLocator> highlights,
            boolean textMode,
            boolean markable) {
        Bundle args = new Bundle();
        args.putSerializable("toc", toc);
        args.putSerializable("bookmarks", bookmarks);
        args.putSerializable("highlights", highlights);
        args.putBoolean("text", textMode);
        args.putBoolean("markable", markable);
        Fragment f = new NavigationFragment();
        f.setArguments(args);
        return f;
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Needs a target fragment set by whoever created this one; if there is none, this throws
        // NullPointerException.
        getTargetFragment().onActivityResult(requestCode, resultCode, data);
    }

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        textMode = getArguments().getBoolean("text");
        markable = getArguments().getBoolean("markable");
        final FragmentManager fm = getChildFragmentManager();

        String ADAPTER_TAG = "adapter";
        // When the fragment is recreated, the child fragment manager already holds the adapter
        // fragment, so it is reused rather than added a second time.
        Fragment mdbFragment = fm.findFragmentByTag(ADAPTER_TAG);
        if (mdbFragment == null) {
            adapterFragment = new AdapterFragment();
            fm.beginTransaction()
                    .add(adapterFragment, ADAPTER_TAG)
                    .commit();
        } else {
            adapterFragment = mdbFragment;
        }

        View view = inflater.inflate(R.layout.mdb_viewer_navigation, container, false);
        // A clickable root consumes touches, so they do not fall through to views behind this
        // screen.
        view.setClickable(true);

        TabLayout tab = (TabLayout) view.findViewById(R.id.tab);
        ViewPager pager = (ViewPager) view.findViewById(R.id.pager);
        // Passing the child fragment manager makes the tab fragments children of this fragment,
        // which BookmarkFragment relies on when it calls getParentFragment.
        pager.setAdapter(new NavigationPagerAdapter(fm));
        tab.setupWithViewPager(pager);

        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                FragmentManager fm = getFragmentManager();
                fm.popBackStack();
            }
        });

        return view;
    }

    private class NavigationPagerAdapter extends FragmentPagerAdapter {

        private List<PageItem> items = new ArrayList<>();

        public NavigationPagerAdapter(final FragmentManager fm) {
            super(fm);

            // Tabs appear in the order they are added; for example, markable false and textMode
            // true give TOC, highlights and search, so position 1 is the highlights tab.
            items.add(PageItem.PageToc);

            if (markable) {
                items.add(PageItem.PageBookmark);
            }

            if (textMode) {
                items.add(PageItem.PageHighlight);
                items.add(PageItem.PageSearch);
            }
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Fragment getItem(final int position) {
            Fragment fragment;

            switch (items.get(position)) {
                case PageToc:
                    // Each tab gets only the list it shows, taken back out of this fragment's
                    // arguments.
                    fragment = TocFragment.newInstance((ArrayList<? extends PageLocator>) getArguments().getSerializable("toc"));
                    break;
                case PageBookmark:
                    fragment = BookmarkFragment.newInstance((ArrayList<? extends Bookmark>) getArguments().getSerializable("bookmarks"));
                    break;
                case PageHighlight:
                    fragment = HighlightFragment.newInstance((ArrayList<? extends PageLocator>) getArguments().getSerializable("highlights"));
                    break;
                case PageSearch:
                    fragment = new SearchFragment();
                    break;
                default:
                    return null;
            }

            // Children reuse this fragment's target request code, so the code that reaches the
            // adapter fragment matches the one this fragment was given.
            fragment.setTargetFragment(adapterFragment, getTargetRequestCode());

            return fragment;
        }

        @Override
        public CharSequence getPageTitle(final int position) {
            CharSequence title;

            switch (items.get(position)) {
                case PageToc:
                    title = getString(R.string.mdb_viewer_toc);
                    break;
                case PageBookmark:
                    title = getString(R.string.mdb_viewer_bookmark);
                    break;
                case PageHighlight:
                    title = getString(R.string.mdb_viewer_highlight);
                    break;
                case PageSearch:
                    title = getString(R.string.mdb_viewer_search);
                    break;
                default:
                    title = super.getPageTitle(position);
                    break;
            }

            return title;
        }
    }

    private enum PageItem {
        PageToc, PageBookmark, PageHighlight, PageSearch, PageCount
    }
}
