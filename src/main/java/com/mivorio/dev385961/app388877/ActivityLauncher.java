package com.mivorio.dev385961.app388877;

import android.app.Activity;
import android.content.Intent;

/** Starts the app's pages from another page. */
public final class ActivityLauncher {

	public static void launch(Activity activity, Intent intent) {
		activity.startActivity(intent);
	}
}
