package com.mivorio.dev385961.app388877;

/** One entry of an AudioCacheMap: where a track's download lives, whether it is there, and its state. */
public class CacheItem
{
	public enum CacheStatus
	{
		NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
	}

	String filePath = "";
	boolean downloaded;
	CacheStatus status = CacheStatus.NONE;
	/** The stored playback position. */
	int progress;

	/** A fresh item that is not downloaded, has no path and status NONE. */
	static CacheItem empty()
	{
		return new CacheItem();
	}
}
