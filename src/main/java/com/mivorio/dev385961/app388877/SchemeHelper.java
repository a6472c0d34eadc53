package com.mivorio.dev385961.app388877;

import android.net.Uri;

/** Prepares the web page's links that go out to other apps. */
final class SchemeHelper
{
	/** The request code names the app kind the link is for; the link itself goes out as it is. */
	static Uri adjust(Uri uri, int requestCode)
	{
		return uri;
	}

	/** A link that goes out needs a scheme that another app can take. */
	static Uri toExternalUri(Uri uri)
	{
		if(uri.getScheme() == null)
			throw new IllegalArgumentException("Not an absolute URI: " + uri);

		return uri;
	}
}
