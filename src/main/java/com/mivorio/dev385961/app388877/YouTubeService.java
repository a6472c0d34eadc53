/*
 * Loads a channel's Atom feed on the IntentService's worker thread and mirrors its entries into
 * ChannelTable. onHandleIntent opens the URL and hands the stream to readFeed, which builds one
 * ContentValues per entry. It then hands that list to storeVideos, which updates or inserts each
 * row and can delete the channel's other rows. An exception anywhere is logged and skips storing,
 * and the closing broadcast still goes out after it.
 */
package com.mivorio.dev385961.app388877;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.util.Log;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Fetches a channel's feed (YouTube's Atom format) from the URL extra and stores its videos as
 * ChannelTable rows of CHANNEL_ID; with REMOVE_ITEMS_NOT_IN_FEED, the channel's rows that the feed no
 * longer lists are removed. FEED_STARTING and FEED_PROCESSED (STARTING false) go out app-wide, with
 * the URL, before and after the run.
 */
public class YouTubeService extends IntentService
{
	private static final String ATOM = "http://www.w3.org/2005/Atom";

	public YouTubeService()
	{
		super("YouTubeService");
	}

	private void broadcast(String action, String url, boolean starting)
	{
		Intent intent = new Intent(action);
		intent.setPackage(getPackageName());
		intent.putExtra("URL", url);
		intent.putExtra("STARTING", starting);
		sendBroadcast(intent);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String url = intent.getStringExtra("URL");
		// Without the extra the id is -1, and rows are then stored and deleted under that value.
		long channelId = intent.getLongExtra("CHANNEL_ID", -1);
		broadcast("com.mivorio.dev385961.app388877.intent.action.FEED_STARTING", url, true);
		try
		{
			InputStream in = new URL(url).openStream();
			List<ContentValues> videos;
			try
			{
				videos = readFeed(in);
			}
			finally
			{
				// Closing in finally releases the connection even when parsing throws; a throw
				// skips storeVideos, so a broken or partial feed deletes nothing.
				in.close();
			}
			storeVideos(channelId, videos, intent.getBooleanExtra("REMOVE_ITEMS_NOT_IN_FEED", false));
		}
		catch(Exception e)
		{
			Log.w("YouTubeService", "Feed not read: " + url, e);
		}
		broadcast("com.mivorio.dev385961.app388877.intent.action.FEED_PROCESSED", url, false);
	}

	private List<ContentValues> readFeed(InputStream in) throws Exception
	{
		List<ContentValues> videos = new ArrayList<>();
		XmlPullParser parser = Xml.newPullParser();
		// Namespace processing must be on for require's namespace argument and getNamespace to
		// work; without it the title check could never match.
		parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
		parser.setInput(in, null);
		// Only Atom's feed is the channel's feed: an empty reply or another page is not read as one.
		parser.nextTag();
		parser.require(XmlPullParser.START_TAG, ATOM, "feed");
		ContentValues video = null;
		// The loop starts on the feed's start tag; tags outside an entry, such as the feed's own
		// title, meet a null video and are skipped.
		for(int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next())
		{
			if(event == XmlPullParser.START_TAG)
			{
				String name = parser.getName();
				// A title counts only in the Atom namespace, so a same-named tag from another
				// namespace inside an entry is ignored; with several thumbnails, the last url wins
				// because put replaces it.
				if(name.equals("entry"))
					video = new ContentValues();
				else if(video == null)
					continue;
				else if(name.equals("videoId"))
					video.put("video_id", parser.nextText());
				else if(name.equals("title") && ATOM.equals(parser.getNamespace()))
					video.put("title", parser.nextText());
				else if(name.equals("published"))
					video.put("pubdate", parser.nextText());
				else if(name.equals("description"))
					video.put("description", parser.nextText());
				else if(name.equals("thumbnail"))
					video.put("thumb", parser.getAttributeValue(null, "url"));
			}
			else if(event == XmlPullParser.END_TAG && parser.getName().equals("entry"))
			{
				videos.add(video);
				video = null;
			}
		}
		return videos;
	}

	private void storeVideos(long channelId, List<ContentValues> videos, boolean removeOthers)
	{
		ContentResolver resolver = getContentResolver();
		String channel = Long.toString(channelId);
		// One timestamp for the whole run, so every row written now has the same last_update.
		String now = DateFormatter.now();
		List<String> args = new ArrayList<>();
		args.add(channel);
		// For a feed with ids a and b the selection becomes channel_id = ? AND video_id NOT IN (?,
		// ?), with args [channel, a, b].
		StringBuilder where = new StringBuilder("channel_id = ?");
		for(ContentValues video : videos)
		{
			String videoId = video.getAsString("video_id");
			video.put("channel_id", channelId);
			video.put("last_update", now);
			// Update first; an insert follows only when no row matched, so reading the same feed
			// again refreshes rows instead of duplicating them.
			if(resolver.update(FeedContract.ChannelTable.CONTENT_URI, video, "channel_id = ? AND video_id = ?", new String[]{ channel, videoId }) == 0)
				resolver.insert(FeedContract.ChannelTable.CONTENT_URI, video);
			where.append(args.size() == 1 ? " AND video_id NOT IN (?" : ", ?");
			args.add(videoId);
		}
		if(removeOthers)
		{
			// The list is closed only if an id was added; an empty feed leaves plain channel_id =
			// ?, which removes all of the channel's rows.
			if(args.size() > 1)
				where.append(")");
			resolver.delete(FeedContract.ChannelTable.CONTENT_URI, where.toString(), args.toArray(new String[0]));
		}
	}
}
