/*
 * Shows an episode in the shared pager viewer. The factory packs the episode and a full-list flag
 * into the arguments, and onCreate reads them back. The first onStart builds the data store and
 * the streaming data source from them. When the pager lands on the last page, the top toolbar
 * shows and the bottom toolbar hides; any other page hides the toolbar.
 */
package com.talvoro;

import android.os.Bundle;
import android.view.View;

import com.talvoro.item.EpisodeItem;
import com.talvoro.viewer.MBViewPagerFragment;

public class SerialViewerFragment extends MBViewPagerFragment {

    private EpisodeItem episode;
    private boolean fullListMode;

    private boolean loaded;

    public static SerialViewerFragment newInstance(EpisodeItem episode, boolean fullListMode) {
        SerialViewerFragment fragment = new SerialViewerFragment();
        Bundle args = new Bundle();
        args.putParcelable("EPISODE", episode);
        args.putBoolean("FULL_LIST_VIEWER_MODE", fullListMode);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            episode = getArguments().getParcelable("EPISODE");
            fullListMode = getArguments().getBoolean("FULL_LIST_VIEWER_MODE");
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The flag makes a restart keep the data store and source built on the first start, so
        // each fragment instance builds them once.
        if (!loaded) {
            setDataStore(new SerialViewerDataStore(episode));
            setDataSource(new EpisodeStreamingDataSource(episode, fullListMode));
            loaded = true;
        }
    }

    @Override
    protected boolean isOutOfRange(int page) {
        // The last index counts as out of range: with 10 pages, page 9 and beyond return true.
        return page >= getDataSource().getCount() - 1;
    }

    @Override
    protected void onPageChanged(int oldPage, int newPage) {
        super.onPageChanged(oldPage, newPage);

        if (isOutOfRange(newPage)) {
            showToolbar();
            getBottomToolbar().setVisibility(View.GONE);
        } else {
            hideToolbar();
        }
    }

}
