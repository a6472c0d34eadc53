package com.mivorio.dev385961.app388877;

import java.util.concurrent.atomic.AtomicInteger;

/** Numbers that differ on every call within the app's run, as request codes for PendingIntents. */
final class UniqueIds
{
	private static final AtomicInteger next = new AtomicInteger(1);

	static int next()
	{
		return next.getAndIncrement();
	}
}
