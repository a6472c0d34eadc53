package com.mivorio.dev385961.app388877;

import android.app.Activity;
import android.widget.LinearLayout;

/** Stand-in for the ad service, which is not part of this app: the ad container stays empty. */
public final class AdManager
{
	public static void loadContentAd(Activity activity, LinearLayout adLayout, AdSettings.Mode mode)
	{
		if(adLayout != null)
			adLayout.removeAllViews();
	}
}
