package com.mivorio.dev385961.app388877;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Looks up what a track holds off the UI thread and reports it on the UI thread; a cancelled task
 * reports nothing.
 */
abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R>
{
	interface Listener
	{
		void onTrackInfo(String title, String album, String artist, String year);
	}

	/**
	 * The title, album, artist and year tags of the retriever's source, null for each one it lacks
	 * or when the source cannot be read; the retriever is released.
	 */
	static String[] readTags(MediaMetadataRetriever retriever)
	{
		String[] tags = new String[4];
		try
		{
			tags[0] = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
			tags[1] = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
			tags[2] = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
			tags[3] = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
			retriever.release();
		}
		catch(IOException | RuntimeException e)
		{
			e.printStackTrace();
		}
		return tags;
	}
}
