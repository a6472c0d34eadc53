/*
 * Robolectric tests drive AudioService through start-command intents and check both its getters
 * and the local broadcasts it sends. setUp records every matching broadcast in a list, makes every
 * shadow media player report a 1000 ms duration, binds the service and hands it the playlist built
 * from the shipped resource arrays. Tests then call send, which delivers an intent and idles the
 * main looper so queued work finishes before the assertions. last and assertState read the newest
 * broadcast of a kind, so each check reflects the latest change and not an earlier one.
 */
package com.mivorio.dev385961.app388877;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest
{
	/**
	 * Action and extra names are built by appending a suffix such as PLAY or TRACK_INDEX to these
	 * prefixes.
	 */
	static final String ACTION = "com.mivorio.dev385961.app388877.audio.action.";
	static final String EXTRA = "com.mivorio.dev385961.app388877.extra.";

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Intents are appended in arrival order and never cleared within a test, so last must scan to
	 * the end to find the newest.
	 */
	private final List<Intent> broadcasts = new ArrayList<>();
	private ServiceController<AudioService> controller;
	private AudioService service;
	private Playlist playlist;

	/** The audio page's list: built from the shipped arrays, as its inline loop does. */
	static Playlist shippedPlaylist(Context context)
	{
		Resources res = context.getResources();
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
		// The four arrays are passed as files, titles, descriptions and types; the tests rely on
		// this order giving Track One, Two and Three at indexes 0, 1 and 2.
		expander.path = "Audio46884/playlist_388877_385961_46884";
		expander.id = "Audio46884";
		return expander.expand(res.getStringArray(R.array.Audio46884_track_files), res.getStringArray(R.array.Audio46884_track_titles),
				res.getStringArray(R.array.Audio46884_track_descriptions), res.getStringArray(R.array.Audio46884_track_types)).build();
	}

	@Before
	public void setUp()
	{
		// Every data source reports 1000 ms, so a track ends 1000 ms of looper time after it
		// starts; the repeat test idles 1100 ms to pass that end.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		IntentFilter filter = new IntentFilter();
		// Only these five actions, with the default category, are recorded; a broadcast with any
		// other action never reaches the list.
		for (String action : new String[] {"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR"})
			filter.addAction("com.mivorio.dev385961.app388877.broadcast." + action);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				broadcasts.add(intent);
			}
		}, filter);
		// Bound as the audio page binds, then handed the page's list.
		Intent start = new Intent(ACTION + "START", null, app, AudioService.class);
		controller = Robolectric.buildService(AudioService.class, start).create();
		// The binder's reference yields the same instance the controller created, so calls on
		// service and intents sent through controller reach one object.
		service = (AudioService) ((ServiceBinder) controller.get().onBind(start)).serviceRef.get();
		playlist = shippedPlaylist(app);
		service.setPlaylist(playlist);
	}

	private void send(String action, int trackIndex)
	{
		Intent intent = new Intent(ACTION + action, null, app, AudioService.class);
		// A negative index leaves out the TRACK_INDEX extra, which is how PAUSE, SKIP, REWIND and
		// STOP are sent.
		if (trackIndex >= 0)
			intent.putExtra(EXTRA + "TRACK_INDEX", trackIndex);
		controller.withIntent(intent).startCommand(0, 1);
		// Idling runs the work the command posted, so state and broadcasts are settled before the
		// caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Intent last(String broadcast)
	{
		Intent found = null;
		// The loop keeps overwriting found, so the latest match wins; with no match the result is
		// null and callers that dereference it fail.
		for (Intent intent : broadcasts)
			if (intent.getAction().endsWith(broadcast))
				found = intent;
		return found;
	}

	private void assertState(AudioService.PlaybackState state, String title)
	{
		assertEquals(state, service.getState());
		assertEquals(state.name(), last("STATE_CHANGED").getStringExtra(EXTRA + "STATE"));
		assertEquals(title, service.getCurrentItem().title);
	}

	@Test
	public void playsPausesResumesAndMovesThroughATwoOrMoreTrackPlaylist()
	{
		send("PLAY", 1);
		assertState(AudioService.PlaybackState.Playing, "Track Two");
		assertSame(playlist, service.getPlaylist());
		assertEquals(1, playlist.getCurrentIndex());
		assertEquals("Track Two", last("NOW_PLAYING_TEXT_CHANGED").getStringExtra(EXTRA + "NOW_PLAYING_TEXT"));
		assertEquals(1000, service.getDuration());
		assertEquals("Track Two", shadowOf(shadowOf(controller.get()).getLastForegroundNotification()).getContentText());
		assertEquals(AudioService.FocusState.Focused, service.focusState);

		// Advancing 400 ms before pausing is what lets the resume check require a position of at
		// least 400.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		send("PAUSE", -1);
		assertState(AudioService.PlaybackState.Paused, "Track Two");
		assertFalse(service.playerController.player.isPlaying());
		assertEquals(AudioService.FocusState.NoFocusNoDuck, service.focusState);
		send("PLAY", 1);
		assertState(AudioService.PlaybackState.Playing, "Track Two");
		assertTrue("resumed where it paused", service.getPosition() >= 400);

		service.seekTo(0);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, last("POSITION_CHANGED").getIntExtra(EXTRA + "SEEK_POSITION", -1));

		// From Track Two, two skips give Three and then wrap to One; rewind from One wraps back to
		// Three.
		send("SKIP", -1);
		assertState(AudioService.PlaybackState.Playing, "Track Three");
		send("SKIP", -1);
		assertState(AudioService.PlaybackState.Playing, "Track One");
		send("REWIND", -1);
		assertState(AudioService.PlaybackState.Playing, "Track Three");
		assertTrue(last("TRACK_CHANGED") != null);

		send("STOP", -1);
		assertEquals(AudioService.PlaybackState.Stopped, service.getState());
		assertEquals("Stopped", last("STATE_CHANGED").getStringExtra(EXTRA + "STATE"));
		assertFalse(service.isTrackLoaded());
		// A stopped service reports position -1, no loaded track and no foreground notification.
		assertEquals(-1, service.getPosition());
		assertNull(shadowOf(controller.get()).getLastForegroundNotification());
	}

	@Test
	public void followsTheRepeatModeWhenATrackEnds()
	{
		// With ONE_TRACK, idling past the 1000 ms end restarts Track One, so its position falls
		// back below 500.
		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		send("PLAY", 0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		assertState(AudioService.PlaybackState.Playing, "Track One");
		assertTrue("started again", service.getPosition() < 500);

		// With ALL_TRACKS from index 2, the first end wraps to index 0 and the next end moves to
		// index 1.
		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		send("PLAY", 2);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		assertState(AudioService.PlaybackState.Playing, "Track One");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		assertState(AudioService.PlaybackState.Playing, "Track Two");

		// With OFF, ending the last track stops playback rather than wrapping.
		service.setRepeatMode(Playlist.RepeatMode.OFF);
		send("PLAY", 2);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		assertEquals(AudioService.PlaybackState.Stopped, service.getState());
	}

	@Test
	public void aTrackThatCannotBePlayedIsTriedAgainThenReportedAsAnError()
	{
		// Preparing this remote source throws IOException; the service makes two retries, then
		// stops and broadcasts an error naming the track.
		ShadowMediaPlayer.addException(DataSource.toDataSource("http://example.invalid/a.mp3"), new IOException("no"));
		playlist.items.get(0).uri = "http://example.invalid/a.mp3";
		playlist.items.get(0).type = AudioItem.TrackType.REMOTE;
		send("PLAY", 0);
		assertEquals(2, service.retryCount);
		assertEquals(AudioService.PlaybackState.Stopped, service.getState());
		assertEquals("Unable to play Track One", last("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
	}

	@Test
	public void thePagesPendingPlayLoadsTheSavedPlaylistThenPlaysItsTrack()
	{
		// The list is saved through the manager service and then removed from the service, so the
		// PLAY intent can only get it by loading the file.
		String file = "Audio46884_playlist.json";
		playlist.id = "pending-play";
		Audio46884_PlaylistManager.setCurrentPlaylist(playlist);
		Robolectric.buildIntentService(Audio46884_PlaylistManager.class, new Intent(Audio46884_PlaylistManager.ACTION_SAVE)
				.putExtra(Audio46884_PlaylistManager.EXTRA_FILENAME, file)).create().handleIntent();
		service.setPlaylist(null);

		// As the audio page builds it for a track to play once downloaded.
		Intent play = new Intent(ACTION + "PLAY", null, app, AudioService.class);
		play.putExtra(EXTRA + "TRACK_INDEX", 1);
		play.putExtra(EXTRA + "PLAYER_TYPE", 0);
		play.putExtra(EXTRA + "PLAYLIST_ID", playlist.id);
		play.putExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX", Audio46884_PlaylistManager.getActionPrefix());
		// The pending intent wraps the manager's load intent; assertNull below shows PLAY does not
		// start playback while no list is present.
		play.putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, Audio46884_PlaylistManager.createLoadIntent(app, file), 0));
		controller.withIntent(play).startCommand(0, 1);
		assertNull(service.getPlaylist());

		// The load the service started is run by a fresh manager; idling delivers its result,
		// after which Track Two plays from the reloaded list.
		Intent load = shadowOf(app).getNextStartedService();
		Robolectric.buildIntentService(Audio46884_PlaylistManager.class, load).create().handleIntent();
		shadowOf(Looper.getMainLooper()).idle();
		assertState(AudioService.PlaybackState.Playing, "Track Two");
		assertEquals("pending-play", service.getPlaylist().id);
	}
}
