package com.mivorio.dev385961.app388877;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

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

	/** The home screen's label of the page with that id, "" when the home screen lists none. */
	public static String getTitle(Context context, int id)
	{
		for(String className : context.getResources().getStringArray(R.array.activity_000_classes))
		{
			if(className.matches(".*\\D" + id))
			{
				try
				{
					PackageManager packageManager = context.getPackageManager();
					return packageManager.getActivityInfo(new ComponentName(context, className), 0).loadLabel(packageManager).toString();
				}
				catch(PackageManager.NameNotFoundException e)
				{
					return "";
				}
			}
		}
		return "";
	}
}
