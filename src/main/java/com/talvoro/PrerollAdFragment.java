/*
 * Shows one banner ad as a viewer page and passes a finger lift on the page to the page's
 * single-tap handling. The reader can then move past the ad like any other page.
 */
package com.talvoro;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.talvoro.viewer.MBAbstractViewerPageFragment;

/**
 * 最終ページの前に挟む広告ページです。
 */
public class PrerollAdFragment extends MBAbstractViewerPageFragment {

    public static PrerollAdFragment newInstance() {
        return new PrerollAdFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_preroll_ad, container, false);
        PublisherAdView adView = (PublisherAdView) view.findViewById(R.id.prerollAdView);
        // The request is built empty each time the view is created, so a recreated page loads a
        // fresh ad.
        adView.loadAd(new PublisherAdRequest.Builder().build());
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) onSingleTap(v, event);
                // Returning true claims the whole gesture, and only ACTION_UP reaches onSingleTap,
                // so one tap fires once.
                return true;
            }
        });
        return view;
    }
}
