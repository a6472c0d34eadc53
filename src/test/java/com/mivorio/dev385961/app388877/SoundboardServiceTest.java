/*
 * Drives the soundboard service with start intents and checks its state through the instance
 * reached via its binder. Every media source is faked as 1000 ms long, and each command is
 * followed by idling the main looper so playback, focus and notifications settle before asserting.
 * The foreground notification text, "title (state)", is how the tests tell which track is playing.
 */
package com.mivorio.dev385961.app388877;

import android.app.Application;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SoundboardServiceTest
{
	static final String ACTION = "com.mivorio.dev385961.app388877.soundboard.action.";

	private final Application app = RuntimeEnvironment.getApplication();
	private ServiceController<SoundboardService> controller;
	private SoundboardService service;

	@Before
	public void setUp()
	{
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		controller = Robolectric.buildService(SoundboardService.class).create();
		// onBind returns a ServiceBinder whose serviceRef leads back to the service, so the test
		// checks the same instance that receives the start commands.
		service = (SoundboardService) ((ServiceBinder) controller.get().onBind(new Intent())).serviceRef.get();
		// The shipped three-track list is set before any command, so TRACK_INDEX, SKIP and REWIND
		// have tracks to act on.
		service.setPlaylist(AudioServiceTest.shippedPlaylist(app));
	}

	private void send(Intent intent)
	{
		controller.withIntent(intent).startCommand(0, 1);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Intent intent(String action)
	{
		return new Intent(ACTION + action, null, app, SoundboardService.class);
	}

	private String notificationText()
	{
		// Throws when there is no foreground notification, so only call it while something is
		// playing.
		return shadowOf(shadowOf(service).getLastForegroundNotification()).getContentText().toString();
	}

	@Test
	public void playsWithFocusRestartsFromZeroPausesSkipsRewindsAndStops()
	{
		send(intent("PLAY").putExtra(AudioService.EXTRA + "TRACK_INDEX", 0));
		assertTrue(service.isPlaying());
		assertEquals("Track One (Playing)", notificationText());
		assertEquals(AudioService.FocusState.Focused, service.focusState);
		// Focus is requested as transient with ducking allowed.
		assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK,
				shadowOf(app.getSystemService(AudioManager.class)).getLastAudioFocusRequest().durationHint);

		// Moving the looper clock 600 ms advances the fake player's position; the following PLAY
		// with no index must restart, so the position falls under 100.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		assertTrue(service.getPosition() >= 600);
		send(intent("PLAY"));
		assertTrue("started again from 0", service.getPosition() < 100);
		assertTrue(service.playerController.player.isPlaying());

		send(intent("PAUSE"));
		assertTrue(service.isPaused());
		// Pausing gives up focus, leaving NoFocusNoDuck.
		assertEquals(AudioService.FocusState.NoFocusNoDuck, service.focusState);
		send(intent("SKIP"));
		// SKIP from the first track moves to the second; REWIND then returns to the first.
		assertEquals("Track Two (Playing)", notificationText());
		send(intent("REWIND"));
		assertEquals("Track One (Playing)", notificationText());
		send(intent("STOP"));
		assertTrue(service.isStopped());
		// Stopping removes the foreground notification.
		assertNull(shadowOf(service).getLastForegroundNotification());
	}

	@Test
	public void playsAUrlAndPausesIfPlayingThenPlaysIfPaused()
	{
		// URL plays the stream named by the data URI, titled from the TITLE extra, with no track
		// index involved.
		send(intent("URL").setData(Uri.parse("http://example.invalid/bell.ogg")).putExtra(AudioService.EXTRA + "TITLE", "Bell"));
		assertEquals("Bell (Playing)", notificationText());
		assertTrue(service.isStreaming());
		send(intent("PAUSE_IF_PLAYING"));
		assertTrue(service.isPaused());
		// The conditional actions act only in the matching state, and the stream stays the current
		// item after resuming.
		send(intent("PLAY_IF_PAUSED"));
		assertTrue(service.isPlaying());
		assertEquals("Bell", service.getCurrentItem().title);
		assertFalse(service.isStopped());
	}
}
