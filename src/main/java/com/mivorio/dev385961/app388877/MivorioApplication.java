/*
 * Keeps the running Application in a static field, so code without a Context can reach it.
 */
package com.mivorio.dev385961.app388877;

import android.app.Application;

public class MivorioApplication extends Application
{
	private static MivorioApplication instance;

	public static MivorioApplication getInstance()
	{
		return instance;
	}

	@Override
	public void onCreate()
	{
		instance = this;
		super.onCreate();
	}
}
