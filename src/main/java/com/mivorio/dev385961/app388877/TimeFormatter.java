package com.mivorio.dev385961.app388877;

import java.util.Locale;

final class TimeFormatter
{
	/** A time in milliseconds as minutes and seconds, as 0:00 or 3:07. */
	static String format(int millis)
	{
		int seconds = Math.max(millis, 0) / 1000;
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
