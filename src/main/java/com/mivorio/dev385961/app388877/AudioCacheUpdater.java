package com.mivorio.dev385961.app388877;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED records KEY as downloaded to PATH in the cache file AUDIO_CACHE_FILENAME (the map
 * registered under that name, else the file's own entries) and saves that file. It reports SAVED with
 * the request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT), or ERROR with KEY.
 */
public class AudioCacheUpdater extends IntentService
{
	private static final String EXTRA = "com.mivorio.dev385961.app388877.extra.";

	public AudioCacheUpdater()
	{
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		AudioCacheSaver.startForeground(this, R.id.audio_cache_updater_notification);
	}

	@Override
	protected void onHandleIntent(Intent request)
	{
		if (!"com.mivorio.dev385961.app388877.AudioCacheUpdater.action.SET_DOWNLOADED".equals(request.getAction())) return;
		String fileName = request.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
		String uri = request.getStringExtra(EXTRA + "KEY");
		String result = "SAVED";
		try
		{
			AudioCacheMap map = AudioCacheService.getCache(fileName);
			if (map == null)
			{
				try
				{
					map = AudioCacheLoader.read(this, fileName);
				}
				catch (FileNotFoundException e)
				{
					// a new file holds just this download
					map = new AudioCacheMap(null);
				}
			}
			map.setPath(uri, request.getStringExtra(EXTRA + "PATH"));
			map.setCached(uri, true);
			map.setStatus(uri, CacheItem.CacheStatus.DOWNLOADED);
			AudioCacheSaver.write(this, fileName, map);
		}
		catch (IOException e)
		{
			result = "ERROR";
		}
		Intent intent = new Intent("com.mivorio.dev385961.app388877.AudioCacheUpdater.broadcast." + result);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtras(request);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
