// Stand-in for the WebView mediation SDK's adapter base: holds an adapter's parameters; the
// mediation host overrides onRecived and onFailed to hear how a fetch ended.
package com.jalreza.webview.mediationadapter;

import android.app.Activity;
import android.util.Log;
import android.view.ViewGroup;

import java.util.Map;

public abstract class AdapterBase
{
	private final Map<String, String> parameters;

	public AdapterBase(Map<String, String> parameters)
	{
		this.parameters = parameters;
	}

	public Map<String, String> getParameters()
	{
		return parameters;
	}

	public abstract void fetch(Activity activity);

	public abstract ViewGroup getAdView();

	public abstract void destroy();

	public void onRecived()
	{
		Log.d(getClass().getSimpleName(), "ad received");
	}

	public void onFailed()
	{
		Log.d(getClass().getSimpleName(), "ad failed");
	}
}
