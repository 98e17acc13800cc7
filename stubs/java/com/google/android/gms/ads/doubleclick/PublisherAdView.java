// Stand-in for Google ads' PublisherAdView: a plain view that shows an "AD" placeholder once an ad is loaded.
package com.google.android.gms.ads.doubleclick;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class PublisherAdView extends TextView {

    public PublisherAdView(Context context) {
        this(context, null);
    }

    public PublisherAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        setTextColor(Color.WHITE);
        setBackgroundColor(Color.DKGRAY);
    }

    /**
     * Ignores the request and fetches nothing; the real view loads an ad.
     */
    public void loadAd(PublisherAdRequest request) {
        setText("AD");
    }
}
