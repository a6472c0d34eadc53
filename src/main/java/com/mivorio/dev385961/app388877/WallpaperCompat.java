package com.mivorio.dev385961.app388877;

import android.app.Activity;
import android.content.Intent;

/** How a photo is made the wallpaper when the "set as" chooser is not the way. */
public final class WallpaperCompat {

	/** True to offer the "set as" chooser even below API 9, where the photo is set directly. */
	public static boolean bypassesLegacyWallpaper() {
		return false;
	}

	/** True when an app can take the system's "set wallpaper" action, the fallback for the chooser. */
	public static boolean hasAlternateHandler() {
		return new Intent(Intent.ACTION_SET_WALLPAPER)
				.resolveActivity(MivorioApplication.getInstance().getPackageManager()) != null;
	}

	public static void launchAlternateHandler(Activity activity) {
		activity.startActivity(Intent.createChooser(new Intent(Intent.ACTION_SET_WALLPAPER),
				activity.getString(R.string.set_as_chooser_title)));
	}
}
