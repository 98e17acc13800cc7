// Stand-in for the WebView mediation SDK's dip helper: dp to pixels on the context's display.
package com.jalreza.common;

import android.content.Context;

public final class Dip
{
	public static int dipToPx(Context context, int dip)
	{
		return (int) (dip * context.getResources().getDisplayMetrics().density + 0.5f);
	}
}
