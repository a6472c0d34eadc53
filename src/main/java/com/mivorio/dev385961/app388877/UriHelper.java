package com.mivorio.dev385961.app388877;

import android.net.Uri;

/** How the web page tells its links apart and shows them in messages. */
final class UriHelper
{
	private static final int MAX_DISPLAY_LENGTH = 60;

	/** Links into the app itself, as mivorio://Gallery45527. */
	static boolean isAppLink(Uri uri)
	{
		return "mivorio".equals(uri.getScheme());
	}

	/** Links that the WebView loads itself. */
	static boolean isWebUri(Uri uri)
	{
		String scheme = uri.getScheme();
		return "http".equals(scheme) || "https".equals(scheme) || "file".equals(scheme)
				|| "about".equals(scheme) || "data".equals(scheme);
	}

	static Uri normalize(Uri uri)
	{
		return uri.normalizeScheme();
	}

	static String getDisplayString(Uri uri)
	{
		return Uri.decode(uri.toString());
	}

	static String shortenForDisplay(String text)
	{
		return text.length() <= MAX_DISPLAY_LENGTH ? text : text.substring(0, MAX_DISPLAY_LENGTH - 1) + "\u2026";
	}
}
