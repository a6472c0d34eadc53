package com.mivorio.dev385961.app388877;

/** Stand-in for the ad service's settings, which is not part of this app. */
public final class AdSettings
{
	public enum Mode { NONE }
}
