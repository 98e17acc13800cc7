/*
 * Shows an Amazon Mobile Ads banner for mediation: fetch builds an AdLayout sized from the adsizeW
 * and adsizeH parameters, loads it with the appId parameter as a targeting option, and reports the
 * outcome through onRecived or onFailed. getAdView returns the layout, which is null before fetch
 * and after destroy.
 */
package com.jalreza.webview.mediationadapter;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.jalreza.common.Dip;
import com.amazon.device.ads.Ad;
import com.amazon.device.ads.AdError;
import com.amazon.device.ads.AdLayout;
import com.amazon.device.ads.AdProperties;
import com.amazon.device.ads.AdRegistration;
import com.amazon.device.ads.AdSize;
import com.amazon.device.ads.AdTargetingOptions;
import com.amazon.device.ads.DefaultAdListener;

import java.util.Map;

public class Amazon extends AdapterBase
{
	private AdLayout adView;
	private String appId;
	
	public Amazon(Map<String, String> parameters)
	{
		super(parameters);
	}

	@Override
	public void fetch(Activity activity)
	{
		appId           = getParameters().get("appId");
		// Integer.parseInt throws NumberFormatException if either size parameter is missing or not
		// a number, so fetch then fails before any view is made.
		int AdSizeH     = Integer.parseInt(getParameters().get("adsizeH"));
		int AdSizeW     = Integer.parseInt(getParameters().get("adsizeW"));
		
		AdSize adSize = null;
		// A size that matches a predefined AdSize constant uses it; any other pair, such as 320 by
		// 100, gets a custom AdSize.
		if(AdSizeW == 300 && AdSizeH == 50)
			adSize = AdSize.SIZE_300x50;
		else if (AdSizeW == 320 && AdSizeH == 50)
			adSize = AdSize.SIZE_320x50;
		else if (AdSizeW == 300 && AdSizeH == 250)
			adSize = AdSize.SIZE_300x250;
		else if (AdSizeW == 600 && AdSizeH == 90)
			adSize = AdSize.SIZE_600x90;
		else if (AdSizeW == 728 && AdSizeH == 90)
			adSize = AdSize.SIZE_728x90;
		else if (AdSizeW == 1024 && AdSizeH == 50)
			adSize = AdSize.SIZE_1024x50;
		else
			adSize = new AdSize(AdSizeW, AdSizeH);

		adView = new AdLayout(activity, adSize);
		
		// 広告サイズ (DPIに依らず)
		adView.setLayoutParams(new FrameLayout.LayoutParams(
				Dip.dipToPx(activity, AdSizeW), 
				Dip.dipToPx(activity, AdSizeH)));
		
		adView.setListener(new DefaultAdListener()
		{
			@Override
			public void onAdLoaded(Ad ad, AdProperties adProperties)
			{
				onRecived();
			}
			
			@Override
			public void onAdFailedToLoad(Ad ad, AdError error)
			{
				// appIdの設定がされていない場合は、ここで明示的に登録してリトライ
				if (error != null 
						&& error.getMessage() != null 
						&& error.getMessage().contains("AdRegistration.setAppKey"))
				{
					AdRegistration.setAppKey(appId);
					adView.loadAd(new AdTargetingOptions().setAdvancedOption("appId", appId));
				}
				else
				{
					onFailed();
				}
			}
		});

		adView.loadAd(new AdTargetingOptions().setAdvancedOption("appId", appId));
	}
	
	@Override
	public ViewGroup getAdView()
	{
		return adView;
	}
	
	@Override
	public void destroy()
	{
		if (adView != null)
		{
			adView.destroy();
			adView = null;
		}
	}
}
