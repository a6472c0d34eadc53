package com.mivorio.dev385961.app388877;

import android.util.Log;

/** Stand-in for the analytics service, which is not part of this app: events are only logged. */
public final class Analytics
{
	private static final String TAG = "Analytics";

	public static void logEvent(String category, String action, String label)
	{
		Log.d(TAG, category + " / " + action + " / " + label);
	}
}
