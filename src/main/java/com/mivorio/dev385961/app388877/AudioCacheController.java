/*
 * Declares the audio cache operations a client calls, each keyed by track uri: looking up entries,
 * starting downloads, finding and deleting cached files, and setting an entry's cached flag,
 * status and progress; StatusListener receives status changes.
 */
package com.mivorio.dev385961.app388877;

import android.app.PendingIntent;

/** What a client may ask of the audio cache; AudioCacheService implements it. */
public interface AudioCacheController
{
	interface StatusListener
	{
		void onStatusChanged(String uri, CacheItem.CacheStatus status);
	}

	CacheItem getItem(String uri);

	boolean contains(String uri);

	boolean isCachedFile(String uri);

	boolean startDownload(String uri, boolean overwrite, boolean playWhenReady, PendingIntent autoplayIntent);

	boolean download(String uri);

	String getCachedPath(String uri);

	boolean deleteCachedFile(String uri);

	void setCachedFlag(String uri, boolean cached);

	void setStatus(String uri, CacheItem.CacheStatus status);

	void setProgress(String uri, int progress);
}
