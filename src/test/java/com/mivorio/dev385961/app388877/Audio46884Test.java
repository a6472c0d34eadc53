/*
 * Robolectric tests that open the audio page the way a user does and check what it shows and what
 * the player does. setUp creates real AudioService and AudioCacheService instances and registers
 * their binders with the shadow application, so the page's bindService calls reach these objects
 * and the tests can read the player's state directly. runServices plays the part of the system by
 * running every service the page starts, and most helpers call it after a click so each step's
 * effects are complete before the asserts. Media, metadata, app ops and a local HTTP server are
 * stubbed so each path runs without a device.
 */
package com.mivorio.dev385961.app388877;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import com.sun.net.httpserver.HttpServer;

import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The audio page as a user drives it: opened from the home screen, with AudioService bound. */
@RunWith(RobolectricTestRunner.class)
public class Audio46884Test
{
	private final Application app = RuntimeEnvironment.getApplication();
	private ServiceController<AudioService> audio;
	private ServiceController<AudioCacheService> cache;
	private ActivityController<Audio46884> controller;
	private Audio46884 page;

	@Before
	public void setUp()
	{
		// Every media source reports a 65000 ms duration with no preparation delay; this is why
		// the total reads 1:05 and why idling 66 seconds runs a track to its end.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(65000, 0));
		audio = Robolectric.buildService(AudioService.class).create();
		// Registering the binder from onBind makes the page's bindService connect to this very
		// instance, whose state the tests then read through audio.get().
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio.get().onBind(null));
		cache = Robolectric.buildService(AudioCacheService.class).create();
		// The cache service is matched by its intent, so only a bind with that intent receives
		// this instance's binder.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
				new ComponentName(app, AudioCacheService.class), cache.get().onBind(null));
	}

	/** The local broadcast manager outlives a test, so the page and the services leave it. */
	@After
	public void tearDown()
	{
		// Skipped when no page was built, for instance when a test fails before that point.
		if(controller != null)
			controller.pause().stop().destroy();
		cache.destroy();
		audio.destroy();
	}

	/** Opens the page from the home screen's entry and runs what it starts. */
	private void open()
	{
		Activity000 home = Robolectric.setupActivity(Activity000.class);
		ListView list = home.findViewById(R.id.list);
		int index = 0;
		// Looks the entry up by its label, so the test does not depend on the entry's position in
		// the home list.
		while(!"Bhajans".equals(list.getItemAtPosition(index)))
			index++;
		shadowOf(list).performItemClick(index);
		// The page is built from the intent the home screen started, so it sees the same extras
		// the real launch would carry.
		controller = Robolectric.buildActivity(Audio46884.class, shadowOf(home).getNextStartedActivity()).setup();
		page = controller.get();
		runServices();
	}

	/** Runs the services the app started, as Android would, until none is left. */
	private void runServices()
	{
		// i serves as the start id, so each startCommand gets a new one; each pass idles the main
		// looper first so work posted there can start further services.
		for(int i = 1; ; i++)
		{
			shadowOf(Looper.getMainLooper()).idle();
			Intent intent = shadowOf(app).getNextStartedService();
			if(intent == null)
				return;
			String name = intent.getComponent().getClassName();
			// Only these three services are run; any other started service is taken off the queue
			// and dropped.
			if(name.equals(AudioService.class.getName()))
				audio.withIntent(intent).startCommand(0, i);
			else if(name.equals(Audio46884_PlaylistManager.class.getName()))
				Robolectric.buildIntentService(Audio46884_PlaylistManager.class, intent).create().handleIntent();
			else if(name.equals(SetRingtoneService.class.getName()))
				Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
		}
	}

	private String text(int id)
	{
		return ((TextView) page.findViewById(id)).getText().toString();
	}

	private View row(int position)
	{
		RecyclerView recycler = page.findViewById(R.id.recycler);
		// An exact 480 by 800 measure and a layout make the RecyclerView bind its visible rows;
		// without it no view holder exists for the position.
		recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		recycler.layout(0, 0, 480, 800);
		return recycler.findViewHolderForAdapterPosition(position).itemView;
	}

	private boolean shown(int id)
	{
		return page.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private void click(int id)
	{
		page.findViewById(id).performClick();
		runServices();
	}

	private void menu(int id)
	{
		shadowOf(page).clickMenuItem(id);
		runServices();
	}

	/** Long-presses a track's row and picks the item of its menu with that title. */
	private void trackMenu(int position, String title)
	{
		row(position).performLongClick();
		// Idling lets the long click's menu dialog be created and shown before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		ListAdapter items = dialog.getListView().getAdapter();
		// Every item whose title matches is clicked; items are the menu's MenuItems, compared by
		// title text.
		for(int i = 0; i < items.getCount(); i++)
			if(title.equals(((MenuItem) items.getItem(i)).getTitle().toString()))
				shadowOf(dialog).clickOnItem(i);
		runServices();
	}

	/** Opens a track's info from its menu and waits for the info dialog the lookup shows. */
	private View trackInfo(int position) throws InterruptedException
	{
		trackMenu(position, "Track info");
		// Polls at most 100 times, 50 ms apart, about five seconds in all, for dialog 2 to exist
		// and show; each sleep lets work on other threads finish and each idle runs what it posted
		// back to the main looper.
		for(int i = 0; i < 100 && (shadowOf(page).getDialogById(2) == null || !shadowOf(page).getDialogById(2).isShowing()); i++)
		{
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Android prepares a managed dialog on every show, Robolectric only when it creates it.
		page.onPrepareDialog(2, shadowOf(page).getDialogById(2));
		return shadowOf(page).getDialogById(2).findViewById(R.id.scrollview);
	}

	private Uri defaultSound(int type)
	{
		// Reads the default sound set for the type; it is null while none has been set, as the
		// alarm check relies on.
		return RingtoneManager.getActualDefaultRingtoneUri(app, type);
	}

	private int size(Uri uri) throws Exception
	{
		InputStream in = app.getContentResolver().openInputStream(uri);
		// available() on the opened stream is taken as the size; both the ringtone and the alarm
		// are expected to give 16044.
		int size = in.available();
		in.close();
		return size;
	}

	@Test
	public void aTappedTrackPlaysThroughTheServiceAndTheControlsDriveIt()
	{
		open();
		assertEquals("Bhajans", page.getSupportActionBar().getTitle());
		assertEquals(AudioManager.STREAM_MUSIC, page.getVolumeControlStream());
		assertEquals("Track One", ((TextView) row(0).findViewById(R.id.track_row_title)).getText().toString());
		assertEquals("Track Three", ((TextView) row(2).findViewById(R.id.track_row_title)).getText().toString());
		// Refresh rebuilds the list through the playlist manager, with the spinner until it is done.
		shadowOf(page).clickMenuItem(R.id.refresh);
		MenuItem refresh = shadowOf(page).getOptionsMenu().findItem(R.id.refresh);
		assertTrue(refresh.isActionViewExpanded());
		runServices();
		assertFalse(refresh.isActionViewExpanded());

		row(1).performClick();
		runServices();
		// Two seconds of playback move the current time to 0:02, against the 65-second total shown
		// as 1:05.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(AudioService.PlaybackState.Playing, audio.get().getState());
		assertEquals("Track Two", text(R.id.track_title));
		assertEquals("0:02", text(R.id.time_current));
		assertEquals("1:05", text(R.id.time_total));
		assertTrue(shown(R.id.pause) && !shown(R.id.play));
		assertTrue(row(1).findViewById(R.id.track_playing).getVisibility() == View.VISIBLE
				&& row(0).findViewById(R.id.track_playing).getVisibility() != View.VISIBLE);

		click(R.id.pause);
		assertEquals(AudioService.PlaybackState.Paused, audio.get().getState());
		assertTrue(shown(R.id.play) && !shown(R.id.pause));
		// While paused the current time blinks: hidden after 500 ms, shown again after another 500
		// ms.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertFalse(shown(R.id.time_current));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertTrue(shown(R.id.time_current));
		click(R.id.next);
		assertEquals("Track Three", text(R.id.track_title));
		// Going back from Track Three lands on Track Two again, and playback is still running
		// after next and prev.
		click(R.id.prev);
		assertEquals("Track Two", text(R.id.track_title));
		assertEquals(AudioService.PlaybackState.Playing, audio.get().getState());
		menu(R.id.stop);
		assertEquals(AudioService.PlaybackState.Stopped, audio.get().getState());
		assertEquals("", text(R.id.track_title));
		assertTrue(shown(R.id.play));
	}

	@Test
	public void theTrackTheLaunchingIntentStartedIsNotStartedAgainWhenThePageIsRecreated()
	{
		// AutoPlayTrack 0 makes the page start the first track as soon as it is created.
		controller = Robolectric.buildActivity(Audio46884.class, new Intent(app, Audio46884.class).putExtra("AutoPlayTrack", 0)).setup();
		page = controller.get();
		runServices();
		assertEquals(AudioService.PlaybackState.Playing, audio.get().getState());
		menu(R.id.stop);
		// Recreation hands the page the same launching intent; the state must stay Stopped, so the
		// extra has to be acted on only once.
		controller.recreate();
		page = controller.get();
		runServices();
		assertEquals(AudioService.PlaybackState.Stopped, audio.get().getState());
	}

	@Test
	public void shuffleAndRepeatChangeThePlaybackAndTheIndicatorsAndSurviveARestart()
	{
		open();
		ImageView shuffle = page.findViewById(R.id.indicator_shuffle);
		ImageView repeat = page.findViewById(R.id.indicator_repeat);
		// The color filter in the default shuffle mode, kept to show that the first click changes
		// it.
		Object sequential = shuffle.getColorFilter();
		click(R.id.indicator_shuffle);
		assertNotEquals(sequential, shuffle.getColorFilter());
		click(R.id.indicator_repeat);
		// One click on the repeat indicator gives a ring; choosing repeat all from the menu turns
		// it into an oval.
		assertEquals(GradientDrawable.RING, ((GradientDrawable) repeat.getDrawable()).getShape());
		menu(R.id.repeat_mode_all);
		assertEquals(GradientDrawable.OVAL, ((GradientDrawable) repeat.getDrawable()).getShape());

		// Repeating all tracks, the last track's end plays the first again.
		menu(R.id.shuffle_mode_off);
		row(2).performClick();
		runServices();
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.get().getRepeatMode());
		// Sixty-six seconds pass the 65-second end of the last track, so repeat-all moves playback
		// to the first track.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(66));
		runServices();
		assertEquals("Track One", audio.get().getCurrentItem().title);
		assertEquals(AudioService.PlaybackState.Playing, audio.get().getState());

		menu(R.id.shuffle_mode_on);
		menu(R.id.repeat_mode_single);
		// The page is destroyed while the service lives on, so the modes must come back from the
		// service when the page opens again.
		controller.pause().stop().destroy();
		open();
		assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.get().getPlaylist().shuffleMode);
		// The ring the indicator showed after its first click, now standing for the single-track
		// mode chosen from the menu.
		assertEquals(GradientDrawable.RING, ((GradientDrawable) ((ImageView) page.findViewById(R.id.indicator_repeat)).getDrawable()).getShape());
		// Called by hand so the menu's check marks are refreshed from the restored modes before
		// they are read.
		page.onPrepareOptionsMenu(shadowOf(page).getOptionsMenu());
		assertTrue(shadowOf(page).getOptionsMenu().findItem(R.id.repeat_mode_single).isChecked());
		assertTrue(shadowOf(page).getOptionsMenu().findItem(R.id.shuffle_mode_on).isChecked());
	}

	@Test
	public void sharesTheTrackPlayingAndShowsATracksTags() throws Exception
	{
		open();
		row(0).performClick();
		runServices();
		menu(R.id.share);
		Intent share = shadowOf(page).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		// The share text is built from the title of the track that is playing.
		assertEquals("Listening to Track One", share.getStringExtra(Intent.EXTRA_TEXT));

		// Robolectric's retriever gives the tags registered for the file the task opens.
		DataSource.setFileDescriptorTransform((fd, offset) -> "track");
		// Every file descriptor the lookup opens maps to the key "track", so the tags registered
		// here are what the retriever returns for track 1.
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("track"), MediaMetadataRetriever.METADATA_KEY_TITLE, "Jai Mata Di");
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("track"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Temple Choir");
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("track"), MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
		View info = trackInfo(1);
		assertEquals("Jai Mata Di", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
		assertEquals("Temple Choir", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
		assertEquals("2019", ((TextView) info.findViewById(R.id.year_text)).getText().toString());
		// No album tag was registered, so its row is hidden.
		assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());
		assertEquals("Placeholder tone, 554 Hz", ((TextView) info.findViewById(R.id.description_text)).getText().toString());
	}

	@Test
	public void aTrackInfoLookupRestoredBeforeTheListHasLoadedLeavesThePageWorking()
	{
		Bundle saved = new Bundle();
		// A saved lookup for the first shipped track, restored before the page has read its
		// playlist.
		saved.putParcelable("GettingTrackInfo", AudioServiceTest.shippedPlaylist(app).getItem(0));
		controller = Robolectric.buildActivity(Audio46884.class).setup(saved);
		page = controller.get();
		// Android restores the lookup's progress dialog and prepares it while the list still loads.
		page.onPrepareDialog(3, page.onCreateDialog(3));
		runServices();
		assertEquals("Track One", ((TextView) row(0).findViewById(R.id.track_row_title)).getText().toString());
	}

	@Test
	public void aLiveStreamsInfoShowsTheServersStatsAndAfterAFailedReadNoLongerAsks() throws Exception
	{
		// A SHOUTcast server on this machine: its 7.html answers once, then is missing.
		int[] hits = {0};
		// Port 0 takes any free port; the playlist's stream urls are built from the port actually
		// bound.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/7.html", exchange -> {
			// From this body the page shows 12 listeners, 11 unique, a peak of 40, a maximum of
			// 100 and 128 kbps, as the assertion below traces.
			byte[] body = "<html><head></head><body>12,1,40,100,11,128,Artist - Song, Live</body></html>".getBytes("UTF-8");
			// Only the first request is answered; each later one gets a 404, and hits counts every
			// request.
			exchange.sendResponseHeaders(++hits[0] == 1 ? HttpURLConnection.HTTP_OK : HttpURLConnection.HTTP_NOT_FOUND, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		String at = "http://127.0.0.1:" + server.getAddress().getPort();
		Playlist.PlaylistExpander live = new Playlist.PlaylistExpander("Audio46884", "Audio46884/playlist_388877_385961_46884");
		live.expand(new String[] {at + "/a", at + "/b"}, new String[] {"Radio A", "Radio B"}, new String[] {"", ""}, new String[] {"LIVE_STREAM", "LIVE_STREAM"});
		// The page reads this saved file as its playlist, so both of its tracks are these two live
		// streams on the local server.
		DataOutputStream out = new DataOutputStream(app.openFileOutput("Audio46884_playlist.json", Context.MODE_PRIVATE));
		new Playlist.PlaylistLoader(live.build()).save(out);
		out.close();
		open();
		try
		{
			View info = trackInfo(0);
			assertEquals("Radio A\n\nArtist - Song, Live", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
			assertEquals("Server is online\nListeners: 12 (11 unique)\nPeak listeners: 40\nMaximum listeners: 100\nBitrate: 128 kbps",
					((TextView) info.findViewById(R.id.shoutcast_text)).getText().toString());
			assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
			// A stream whose server gives no stats shows its playlist title alone, and is not asked again.
			for(int i = 0; i < 2; i++)
			{
				((android.support.v7.app.AlertDialog) shadowOf(page).getDialogById(2)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
				info = trackInfo(1);
				assertEquals("Radio B", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
				assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
				assertEquals(2, hits[0]);
			}
		}
		finally
		{
			// Stopped in finally so the port is released even when an assertion fails.
			server.stop(0);
		}
	}

	@Test
	public void aTrackBecomesTheRingtoneAndWithoutTheSettingsGrantThePageAsksFirst() throws Exception
	{
		// Mounted external storage and the write permission let the track be copied out and made a
		// sound.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		open();
		trackMenu(1, "Set as ringtone");
		Uri ringtone = defaultSound(RingtoneManager.TYPE_RINGTONE);
		// The new default ringtone opens and has the expected size, 16044.
		assertEquals(16044, size(ringtone));

		AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
		// With the write-settings op refused, the page cannot set the sound and asks for the grant
		// instead.
		shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
		trackMenu(2, "Set as alarm sound");
		// Nothing is set yet while the grant is missing.
		assertNull(defaultSound(RingtoneManager.TYPE_ALARM));
		android.support.v7.app.AlertDialog ask = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(page.getString(R.string.write_settings_permission_request), ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
		// Confirming the request starts the system's write-settings screen for this app.
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent settings = shadowOf(page).getNextStartedActivity();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

		shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
		// Returning from that screen with the op now allowed makes the page retry, and runServices
		// lets the ringtone service finish the job.
		shadowOf(page).receiveResult(settings, Activity.RESULT_OK, null);
		runServices();
		Uri alarm = defaultSound(RingtoneManager.TYPE_ALARM);
		// The alarm gets its own uri rather than reusing the ringtone's.
		assertNotEquals(ringtone, alarm);
		assertEquals(16044, size(alarm));
	}
}
