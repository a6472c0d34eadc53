package com.mivorio.dev385961.app388877;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** The app's stored date strings: they sort as text in date order, as the SQL comparisons need. */
public final class DateFormatter
{
	private static final String PATTERN = "yyyy-MM-dd HH:mm:ss";

	public static String now()
	{
		return new SimpleDateFormat(PATTERN, Locale.US).format(new Date());
	}

	/** Null when the text is not such a date. */
	public static Date parse(String text)
	{
		try
		{
			return new SimpleDateFormat(PATTERN, Locale.US).parse(text);
		}
		catch(ParseException e)
		{
			return null;
		}
	}
}
