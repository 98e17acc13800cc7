// Stand-in for Amazon Mobile Ads' AdLayout: a banner view that shows an "AD" placeholder once
// loaded. A load fails until AdRegistration holds an app key, and reports on the main thread. The
// error names AdRegistration.setAppKey, unless a key registered since this view's last failure is no usable key either.
package com.amazon.device.ads;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public class AdLayout extends FrameLayout implements Ad
{
    private final AdSize adSize;
    private DefaultAdListener listener = new DefaultAdListener();
    private boolean destroyed;
    private int failedAtRegistration = -1;

    public AdLayout(Activity activity, AdSize adSize)
    {
        super(activity);
        this.adSize = adSize;
    }

    public void setListener(DefaultAdListener listener)
    {
        this.listener = listener;
    }

    /**
     * Requests nothing and ignores the options: once a key is registered, every load succeeds with
     * a gray placeholder. Amazon's AdLayout instead fetches an ad from its ad servers, and that
     * fetch can fail for lack of an ad or network.
     */
    public boolean loadAd(AdTargetingOptions options)
    {
        final String key = AdRegistration.appKey;
        final int registrations = AdRegistration.registrations;
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                if (destroyed)
                    return;
                if (key == null || key.isEmpty())
                {
                    boolean registeredSince = failedAtRegistration >= 0 && registrations > failedAtRegistration;
                    failedAtRegistration = registrations;
                    listener.onAdFailedToLoad(AdLayout.this, new AdError(registeredSince
                            ? "Invalid app key: the registered key is empty."
                            : "No app key: call AdRegistration.setAppKey first."));
                    return;
                }
                TextView placeholder = new TextView(getContext());
                placeholder.setText("AD " + adSize.width + "x" + adSize.height);
                placeholder.setTextColor(Color.WHITE);
                placeholder.setBackgroundColor(Color.DKGRAY);
                placeholder.setGravity(Gravity.CENTER);
                removeAllViews();
                addView(placeholder, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                listener.onAdLoaded(AdLayout.this, new AdProperties());
            }
        });
        return true;
    }

    public void destroy()
    {
        destroyed = true;
        removeAllViews();
    }
}
