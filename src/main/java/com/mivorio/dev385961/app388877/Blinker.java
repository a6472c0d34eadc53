package com.mivorio.dev385961.app388877;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs an action every interval while running: the owner posts task once and sets running, and
 * stops it by removing task and clearing running.
 */
final class Blinker
{
	final Handler handler = new Handler(Looper.getMainLooper());
	final long interval = 500;
	boolean running;
	final Runnable task;

	Blinker(final Runnable action)
	{
		task = new Runnable()
		{
			@Override
			public void run()
			{
				if(!running)
					return;

				action.run();
				handler.postDelayed(this, interval);
			}
		};
	}
}
