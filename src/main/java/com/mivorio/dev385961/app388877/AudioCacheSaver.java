package com.mivorio.dev385961.app388877;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the map registered under FILENAME to that file in the app's files folder and reports SAVED
 * or ERROR with FILENAME. Started as a foreground service, so it shows a notification while it runs.
 */
public class AudioCacheSaver extends IntentService
{
	private static final String EXTRA = "com.mivorio.dev385961.app388877.extra.";

	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}

	/** The notification a cache file service runs in the foreground with, on AudioCacheService's channel. */
	static void startForeground(android.app.Service service, int id)
	{
		service.startForeground(id, new NotificationCompat.Builder(service, "audio_cache")
				.setContentTitle(service.getString(R.string.status_saving_audio_cache))
				.setSmallIcon(android.R.drawable.stat_sys_download_done)
				.setOnlyAlertOnce(true)
				.build());
	}

	/** Writes map to the file fileName in the app's files folder. */
	static void write(Context context, String fileName, AudioCacheMap map) throws IOException
	{
		DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE)));
		try
		{
			map.save(out);
		}
		finally
		{
			out.close();
		}
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		startForeground(this, R.id.audio_cache_saver_notification);
	}

	@Override
	protected void onHandleIntent(Intent request)
	{
		String fileName = request.getStringExtra(EXTRA + "FILENAME");
		AudioCacheMap map = AudioCacheService.getCache(fileName);
		String result = "ERROR";
		if (map != null)
		{
			try
			{
				write(this, fileName, map);
				result = "SAVED";
			}
			catch (IOException e)
			{
				// reported as ERROR
			}
		}
		Intent intent = new Intent("com.mivorio.dev385961.app388877.AudioCacheSaver.broadcast." + result);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA + "FILENAME", fileName);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
