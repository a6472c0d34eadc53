package com.mivorio.dev385961.app388877;

import android.app.Activity;

/** A page's id is the number that ends its class name, as in Custompage191485. */
public final class PageIdResolver
{
	public static int resolve(Activity activity)
	{
		String name = activity.getClass().getSimpleName();
		int start = name.length();
		while(start > 0 && Character.isDigit(name.charAt(start - 1)))
			start--;

		return start < name.length() ? Integer.parseInt(name.substring(start)) : -1;
	}
}
