/*
 * Supplies the pages of a serial episode's streaming viewer by index. The episode's image pages
 * come first, then an optional banner page, then a closing page.
 */
package com.talvoro;

import android.support.v4.app.Fragment;

import com.talvoro.item.EpisodeItem;
import com.talvoro.viewer.EncryptedDatImageFragment;
import com.talvoro.viewer.MBViewerDataSource;

/**
 * 連載のStreamingViewerで使うアダプタ
 */
public class EpisodeStreamingDataSource extends MBViewerDataSource {

    private final EpisodeItem episode;
    private boolean fullListMode;

    public EpisodeStreamingDataSource(final EpisodeItem item, final boolean fullList) {
        episode = item;
        fullListMode = fullList;
    }

    @Override
    public int getCount() {
        // One extra slot is added for the closing page, plus one for the banner when present. For
        // example, 30 pages with a banner give 32.
        return episode.hasBanner ? episode.pageCount + 2 : episode.pageCount + 1;
    }

    @Override
    public Fragment createFragment(final int i, boolean doubleSided) {
        Fragment f;
        // Continuing that example, index 31 is the closing page and 30 is the banner. Indices 0 to
        // 29 map to page paths 1 to 30, which are 1-origin.
        if (i == getCount() - 1) {
            f = EpisodeLastPageFragment.newInstance(episode, fullListMode);
        } else if (episode.hasBanner && i == getCount() - 2) {
            f = BannerPageFragment.newInstance(episode.bannerImageUrl, episode.bannerLinkUrl);
        } else {
            f = EncryptedDatImageFragment.newInstance(episode.getPagePath(i + 1));
        }
        return f;
    }
}
