/*
 * Reads a track's tags from the first asset descriptor it is given, closes that descriptor, then
 * hands four tag values to the listener.
 */
package com.mivorio.dev385961.app388877;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of a track in the app's assets. */
final class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor, String[]>
{
	private final Listener listener;

	AssetTrackInfoTask(Listener listener)
	{
		this.listener = listener;
	}

	@Override
	protected String[] doInBackground(AssetFileDescriptor... files)
	{
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(), files[0].getLength());
		}
		catch(RuntimeException e)
		{
			// A failed data source is only printed, and the tags are still read from the
			// retriever.
			e.printStackTrace();
		}
		String[] tags = readTags(retriever);
		try
		{
			files[0].close();
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}
		return tags;
	}

	@Override
	protected void onPostExecute(String[] tags)
	{
		// Needs readTags to give at least four values, in this order.
		listener.onTrackInfo(tags[0], tags[1], tags[2], tags[3]);
	}
}
