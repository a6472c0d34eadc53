package com.mivorio.dev385961.app388877;

/** The commands a player may or may not support at a given moment (see AudioService.PlayerController). */
public interface PlayerCommands
{
	enum PlayerCommand
	{
		SEEK_TO
	}
}
