package com.mivorio.dev385961.app388877;

/** Stand-in for the ad service's loader, which is not part of this app: there is no ad state to reset. */
final class AdLoader
{
	static void reset()
	{
	}
}
