/*
 * Only the first address is opened, with an empty header map. A source that fails to open is
 * logged and still goes to readTags, which then reports null tags.
 */
package com.mivorio.dev385961.app388877;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the tags of a remote track from its address. */
final class StreamTrackInfoTask extends TrackInfoTask<String, String[]>
{
	private final Listener listener;

	StreamTrackInfoTask(Listener listener)
	{
		this.listener = listener;
	}

	@Override
	protected String[] doInBackground(String... uris)
	{
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			retriever.setDataSource(uris[0], new HashMap<String, String>());
		}
		catch(RuntimeException e)
		{
			e.printStackTrace();
		}
		return readTags(retriever);
	}

	@Override
	protected void onPostExecute(String[] tags)
	{
		// The array's order (title, album, artist, year) matches the listener's parameters.
		listener.onTrackInfo(tags[0], tags[1], tags[2], tags[3]);
	}
}
