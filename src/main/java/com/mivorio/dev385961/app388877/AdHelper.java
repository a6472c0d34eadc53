package com.mivorio.dev385961.app388877;

import android.content.Context;

/** Stand-in for the ad service's helper, which is not part of this app: it holds no ads. */
public final class AdHelper {

	private static AdHelper instance;

	public static AdHelper getInstance(Context context) {
		if (instance == null) {
			instance = new AdHelper();
		}
		return instance;
	}
}
