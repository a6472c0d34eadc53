package com.mivorio.dev385961.app388877;

/** How a remote track is played. */
enum PlaybackMode
{
	STREAM
}
