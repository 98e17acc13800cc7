/*
 * Home page of the free section: a web page that tells MainActivity when it starts and loads the
 * home URL with tracking parameters added.
 */
package com.talvoro.fragments;

import android.support.v4.app.FragmentActivity;

import com.talvoro.MainActivity;
import com.talvoro.utils.Utility;

public class FreeHomeFragment extends FreePagerFragment {
    public static FreeHomeFragment newInstance() {
        return new FreeHomeFragment();
    }

    @Override
    public void onStart() {
        super.onStart();

        FragmentActivity activity = getActivity();
        // Any other host activity gets no notice.
        if (activity instanceof MainActivity) {
            MainActivity mainActivity = (MainActivity) activity;
            mainActivity.onFreeHomeStarted();
        }
    }

    @Override
    protected String getPageUrl() {
        String link = "https://static.freecomics.example/api/v1/home/index.html";
        return Utility.addTrackingParams(getActivity(), link);
    }
}
