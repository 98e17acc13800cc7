/*
 * Keeps the viewer's current page for one episode in the episode's stored last page, converting
 * between the pager's 0-based index and the stored 1-based page.
 */
package com.talvoro;

import android.content.Context;

import com.talvoro.item.EpisodeItem;
import com.talvoro.viewer.MBViewerDataStore;

/**
 * 連載エピソードのViewer用データストア
 */
public class SerialViewerDataStore extends MBViewerDataStore {

    private final EpisodeItem episode;

    public SerialViewerDataStore(final EpisodeItem episode) {
        this.episode = episode;
    }

    @Override
    public int loadSavedPage(final Context ctx) {
        // The stored page is 1-based and the pager's index is 0-based.
        setSavedPage(episode.getLastPage(ctx) - 1);
        return getSavedPage();
    }

    @Override
    public void saveSavedPage(final Context ctx, final int page) {
        setSavedPage(page);
        // Index 4 is saved as page 5, which loadSavedPage turns back into 4.
        episode.prepare(ctx, getSavedPage() + 1);
    }
}
