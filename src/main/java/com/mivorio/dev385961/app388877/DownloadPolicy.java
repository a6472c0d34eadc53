package com.mivorio.dev385961.app388877;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** Tracks are downloaded only over a connection that is up and not metered (Wi-Fi and the like). */
final class DownloadPolicy
{
	static boolean isAllowed()
	{
		ConnectivityManager connectivity = (ConnectivityManager) MivorioApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = connectivity != null ? connectivity.getActiveNetworkInfo() : null;
		return network != null && network.isConnected() && !connectivity.isActiveNetworkMetered();
	}
}
