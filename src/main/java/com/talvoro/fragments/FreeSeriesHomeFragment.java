/*
 * Supplies the free series home page URL to the pager fragment, with tracking parameters added for
 * the current activity.
 */
package com.talvoro.fragments;

import com.talvoro.utils.Utility;

public class FreeSeriesHomeFragment extends FreePagerFragment {
    public FreeSeriesHomeFragment() {
    }

    public static FreeSeriesHomeFragment newInstance() {
        return new FreeSeriesHomeFragment();
    }

    @Override
    protected String getPageUrl() {
        return Utility.addTrackingParams(getActivity(), "https://static.comicapp.example/serial_api/v1/home/index.html");
    }
}
