package com.mivorio.dev385961.app388877;

import android.content.Context;
import android.preference.PreferenceManager;

final class PodcastPreferences
{
	/** The playback mode kept in the app's default preferences, STREAM unless set. */
	static PlaybackMode getPlaybackMode(Context context)
	{
		return PlaybackMode.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
				.getString("PLAYBACK_MODE", PlaybackMode.STREAM.name()));
	}
}
