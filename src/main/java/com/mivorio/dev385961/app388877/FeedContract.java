package com.mivorio.dev385961.app388877;

import android.net.Uri;

/**
 * The feed store of FeedProvider. FeedTable holds one row per channel feed (_id, title, link,
 * last_update); ChannelTable holds one row per video of a channel (_id, channel_id, title,
 * video_id, description, pubdate, thumb, last_update). The path of a URI names its table.
 */
public final class FeedContract
{
	public static final String AUTHORITY = "com.mivorio.dev385961.app388877.provider.FeedProvider";

	public static final class FeedTable
	{
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/feed");
	}

	public static final class ChannelTable
	{
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/channel");
	}
}
