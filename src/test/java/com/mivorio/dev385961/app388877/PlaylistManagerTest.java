/*
 * Exercises the playlist manager intent service under Robolectric by sending it action intents and
 * checking the local broadcasts it answers with. setUp registers one receiver for all five
 * broadcast actions, recording every intent in broadcasts, and clears the manager's static current
 * playlist. run builds the service for an intent, handles it, then idles the main looper so queued
 * broadcasts reach the receiver before any assertion. lastBroadcast reduces the newest broadcast
 * to its action suffix and STATUS extra, so one string checks both.
 */
package com.mivorio.dev385961.app388877;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
	/**
	 * Actions are PREFIX plus "action." or "broadcast." and a name; extra keys use a different
	 * base without the Audio46884 segment, so the two must not be swapped.
	 */
	static final String PREFIX = "com.mivorio.dev385961.app388877.Audio46884.PlaylistManager.";
	static final String EXTRA = "com.mivorio.dev385961.app388877.PlaylistManager.extra.";
	static final String FILE = "Audio46884_playlist.json";

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Grows for the whole test: tests read index 0 for the first broadcast and lastBroadcast for
	 * the newest.
	 */
	private final List<Intent> broadcasts = new ArrayList<>();

	@Before
	public void setUp()
	{
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
			filter.addAction(PREFIX + "broadcast." + action);
		// A broadcast whose categories are not all in the filter is not delivered, so the default
		// category is allowed here.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				broadcasts.add(intent);
			}
		}, filter);
		// The current playlist is static and outlives a test; nulling it keeps one test's list out
		// of the next.
		Audio46884_PlaylistManager.setCurrentPlaylist(null);
	}

	private IntentServiceController<Audio46884_PlaylistManager> run(Intent intent)
	{
		IntentServiceController<Audio46884_PlaylistManager> controller = Robolectric.buildIntentService(Audio46884_PlaylistManager.class, intent).create();
		controller.handleIntent();
		// Broadcasts queued on the main looper are delivered only when it is idled; without this,
		// broadcasts would still be empty here.
		shadowOf(Looper.getMainLooper()).idle();
		return controller;
	}

	private Intent intent(String action, String fileName)
	{
		// Explicit intent for the service class; FILENAME is set even when null, as for CANCEL.
		Intent intent = new Intent(PREFIX + "action." + action, null, app, Audio46884_PlaylistManager.class);
		intent.putExtra(EXTRA + "FILENAME", fileName);
		return intent;
	}

	private String lastBroadcast()
	{
		Intent last = broadcasts.get(broadcasts.size() - 1);
		// Keeps only the text after the last dot, e.g. a PLAYLIST_SAVED broadcast with no STATUS
		// extra gives "PLAYLIST_SAVED null"; throws if nothing has been broadcast yet.
		return last.getAction().substring(last.getAction().lastIndexOf('.') + 1) + " " + last.getStringExtra(EXTRA + "STATUS");
	}

	@Test
	public void expandsFromTheArraysSavesAndLoadsTheSameListBack()
	{
		// The audio page's expandPlaylist: the expander's list becomes the manager's current one.
		Playlist.PlaylistExpander source = new Playlist.PlaylistExpander(app);
		source.path = "Audio46884/playlist_388877_385961_46884";
		source.id = "com.mivorio.dev385961.app388877.Audio46884";
		Audio46884_PlaylistManager.setCurrentPlaylist(source.build());
		assertTrue(Playlist.isExpandable(app));
		Intent expand = intent("EXPAND", FILE);
		expand.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio46884_track_files);
		expand.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio46884_track_titles);
		expand.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio46884_track_descriptions);
		expand.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio46884_track_types);
		// With SAVE_AFTER_EXPANDING one intent both expands and saves, so PLAYLIST_EXPANDED comes
		// first and PLAYLIST_SAVED last.
		expand.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
		run(expand);

		assertEquals(PREFIX + "broadcast.PLAYLIST_EXPANDED", broadcasts.get(0).getAction());
		// The expanded broadcast carries the expander's id, which is what the later play request
		// names.
		assertEquals(source.id, broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
		assertEquals("PLAYLIST_SAVED null", lastBroadcast());
		assertEquals(PlaylistStatus.SAVED, Audio46884_PlaylistManager.readStatus(app));
		Playlist expanded = Audio46884_PlaylistManager.getCurrentPlaylist();
		// The expanded list must match the one AudioServiceTest builds from the shipped resources,
		// three tracks, with the expander's path as its folder.
		assertEquals(AudioServiceTest.shippedPlaylist(app).items, expanded.items);
		assertEquals(3, expanded.size());
		assertEquals(source.path, expanded.folder);
		// A play that names the list gets the expanded one at once.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		ServiceController<AudioService> audio = Robolectric.buildService(AudioService.class).create();
		audio.withIntent(new Intent(AudioServiceTest.ACTION + "PLAY", null, app, AudioService.class)
				.putExtra(AudioServiceTest.EXTRA + "PLAYLIST_ID", source.id).putExtra(AudioServiceTest.EXTRA + "TRACK_INDEX", 1)).startCommand(0, 1);
		assertEquals("Track Two", audio.get().getCurrentItem().title);
		audio.destroy();

		// With no current list, whatever is current after the load came from the saved file.
		Audio46884_PlaylistManager.setCurrentPlaylist(null);
		run(Audio46884_PlaylistManager.createLoadIntent(app, FILE));
		assertEquals("PLAYLIST_LOADED null", lastBroadcast());
		// A file saved moments ago loads as FRESH.
		assertEquals(PlaylistStatus.FRESH, Audio46884_PlaylistManager.readStatus(app));
		Playlist loaded = Audio46884_PlaylistManager.getCurrentPlaylist();
		assertEquals(expanded.items, loaded.items);
		assertTrue(loaded.sameAs(expanded));
		assertEquals(expanded.folder, loaded.folder);
		// The saved timestamp survives the round trip, which is what lets the next test make a
		// file stale by back-dating it before saving.
		assertEquals(expanded.timestamp, loaded.timestamp);
	}

	@Test
	public void anOldFileIsStaleAndAMissingOneNotFound()
	{
		Playlist old = AudioServiceTest.shippedPlaylist(app);
		// 90000000 ms is 25 hours before now; a file saved with that timestamp is expected to load
		// as STALE.
		old.timestamp = System.currentTimeMillis() - 90000000L;
		Audio46884_PlaylistManager.setCurrentPlaylist(old);
		run(intent("SAVE", "old.json"));
		assertEquals("PLAYLIST_SAVED null", lastBroadcast());

		Audio46884_PlaylistManager.setCurrentPlaylist(null);
		run(intent("LOAD", "old.json"));
		assertEquals("PLAYLIST_NOT_LOADED STALE", lastBroadcast());
		// A stale file is reported but not made current.
		assertNull(Audio46884_PlaylistManager.getCurrentPlaylist());

		run(intent("LOAD", "missing.json"));
		assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", lastBroadcast());
		// readStatus reports the outcome of the last load, here NOT_FOUND.
		assertEquals(PlaylistStatus.NOT_FOUND, Audio46884_PlaylistManager.readStatus(app));
	}

	@Test
	public void aLoadAfterCancelIsReportedCancelled()
	{
		Audio46884_PlaylistManager.setCurrentPlaylist(AudioServiceTest.shippedPlaylist(app));
		run(intent("SAVE", FILE));
		Audio46884_PlaylistManager.setCurrentPlaylist(null);

		// Built without an intent and driven by hand so CANCEL reaches onStartCommand before LOAD
		// is handled; run handles a single intent and could not set this order.
		IntentServiceController<Audio46884_PlaylistManager> controller = Robolectric.buildIntentService(Audio46884_PlaylistManager.class).create();
		controller.get().onStartCommand(intent("CANCEL", null), 0, 1);
		controller.get().onHandleIntent(Audio46884_PlaylistManager.createLoadIntent(app, FILE));
		shadowOf(Looper.getMainLooper()).idle();
		// The cancelled load ends in an ERROR broadcast with status CANCELLED_LOADING and leaves
		// no current list, though the file exists.
		assertEquals("ERROR CANCELLED_LOADING", lastBroadcast());
		assertNull(Audio46884_PlaylistManager.getCurrentPlaylist());
	}
}
