package com.mivorio.dev385961.app388877;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

final class IntentHelper
{
	/** Opens the page that an app link names, as mivorio://Gallery45527; false when there is none. */
	static boolean openAppLink(Activity activity, Uri uri)
	{
		Intent intent = new Intent().setClassName(activity, activity.getPackageName() + "." + uri.getHost());
		if(uri.getHost() == null || activity.getPackageManager().resolveActivity(intent, 0) == null)
			return false;

		activity.startActivity(intent);
		return true;
	}

	static void openUrl(Context context, String url)
	{
		context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}

	static Intent createIntent(Uri uri, String scheme)
	{
		return new Intent(Intent.ACTION_SENDTO, uri);
	}

	/** True when this device or its policy lets no app set the wallpaper, so the wallpaper actions are hidden. */
	static boolean isWallpaperUnsupported()
	{
		WallpaperManager manager = WallpaperManager.getInstance(MivorioApplication.getInstance());
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !manager.isWallpaperSupported())
				|| (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && !manager.isSetWallpaperAllowed());
	}
}
