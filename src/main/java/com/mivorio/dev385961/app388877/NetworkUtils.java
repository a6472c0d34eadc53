/*
 * Answers whether any network is connected, metered or not, using the app-wide context from
 * MivorioApplication.
 */
package com.mivorio.dev385961.app388877;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

final class NetworkUtils
{
	/** True while the device has a connected network. */
	static boolean isAvailable()
	{
		ConnectivityManager manager = (ConnectivityManager) MivorioApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null NetworkInfo means no active network, so the result is false.
		NetworkInfo info = manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
