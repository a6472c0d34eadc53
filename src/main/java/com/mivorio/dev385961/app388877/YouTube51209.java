package com.mivorio.dev385961.app388877;

/** The app's YouTube page: the videos of the channel whose feed YouTube51209_feed_url names. */
public class YouTube51209 extends YouTubeActivityBase
{
	@Override
	protected String getFeedUrl()
	{
		return getString(R.string.YouTube51209_feed_url);
	}

	/** The base shows the spinner itself; the page has nothing more to show. */
	@Override
	protected void onRefreshStarted()
	{
	}

	@Override
	protected void onRefreshStopped()
	{
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.YouTube51209_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "YouTube";
	}
}
