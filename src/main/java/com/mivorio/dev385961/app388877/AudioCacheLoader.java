package com.mivorio.dev385961.app388877;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache map file FILENAME from the app's files folder, registers the map under that name
 * and reports LOADED, FILE_NOT_FOUND or ERROR, echoing FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService
{
	private static final String EXTRA = "com.mivorio.dev385961.app388877.extra.";

	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}

	/** The map in the file fileName in the app's files folder; FileNotFoundException when there is none. */
	static AudioCacheMap read(Context context, String fileName) throws IOException
	{
		AudioCacheMap map = new AudioCacheMap(null);
		DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName)));
		try
		{
			map.load(in);
		}
		finally
		{
			in.close();
		}
		return map;
	}

	@Override
	protected void onHandleIntent(Intent request)
	{
		String fileName = request.getStringExtra(EXTRA + "FILENAME");
		String result;
		try
		{
			AudioCacheMap map = read(this, fileName);
			// Registered first: the receivers of LOADED look the map up by the file name.
			AudioCacheService.registerCache(fileName, map);
			result = "LOADED";
		}
		catch (FileNotFoundException e)
		{
			result = "FILE_NOT_FOUND";
		}
		catch (IOException e)
		{
			result = "ERROR";
		}
		Intent intent = new Intent("com.mivorio.dev385961.app388877.AudioCacheLoader.broadcast." + result);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA + "FILENAME", fileName);
		intent.putExtra(EXTRA + "MERGE_AND_DELETE", request.getBooleanExtra(EXTRA + "MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
