/*
 * Tests of the audio cache jobs, run end to end against a local HTTP server. The server sends the
 * AUDIO bytes, a small HTML page, or a 404, and a /slow path stops halfway until the test releases
 * it. Jobs are started by calling onStartCommand on the service, and the intent services it starts
 * are run synchronously by runStartedServices. A receiver on the local broadcast manager collects
 * every cache broadcast, so tests check outcomes through broadcasts, the cache's item status and
 * the files on disk.
 */
package com.mivorio.dev385961.app388877;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The audio cache jobs, driven through AudioCacheService's intents and the services it starts. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
	/**
	 * Prefix of every action, broadcast and extra name the cache jobs use.
	 */
	private static final String P = "com.mivorio.dev385961.app388877.";
	/**
	 * 50000 bytes filled in setUp with a pattern repeating every 256 bytes, so a truncated or
	 * shifted copy fails assertArrayEquals.
	 */
	private static final byte[] AUDIO = new byte[50000];

	private Application app;
	private HttpServer server;
	private String base;
	/**
	 * Counted down by the server once half of a /slow body is sent; the test waits on it before
	 * cancelling.
	 */
	private final CountDownLatch requested = new CountDownLatch(1);
	/**
	 * Counted down by the test to let the server send the rest of a /slow body.
	 */
	private final CountDownLatch release = new CountDownLatch(1);
	private final List<Intent> broadcasts = new ArrayList<>();
	private final List<AudioCacheService> services = new ArrayList<>();
	private final BroadcastReceiver receiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			broadcasts.add(intent);
		}
	};

	@Before
	public void setUp() throws Exception
	{
		app = RuntimeEnvironment.getApplication();
		for (int i = 0; i < AUDIO.length; i++) AUDIO[i] = (byte) i;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			// Paths ending in .html get an HTML body and a text/html type, so the downloader sees
			// a web page where audio is expected.
			byte[] body = path.endsWith(".html") ? "<html></html>".getBytes() : AUDIO;
			exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
			// Paths starting with /missing answer 404 but still send a body.
			exchange.sendResponseHeaders(path.startsWith("/missing") ? HttpURLConnection.HTTP_NOT_FOUND : HttpURLConnection.HTTP_OK, body.length);
			try (OutputStream out = exchange.getResponseBody())
			{
				if (path.startsWith("/slow"))
				{
					// Half the file, then a pause until the test lets the rest go.
					out.write(body, 0, body.length / 2);
					out.flush();
					requested.countDown();
					// Waits at most five seconds, so the server thread does not hang if the test
					// never releases it.
					release.await(5, TimeUnit.SECONDS);
					out.write(body, body.length / 2, body.length - body.length / 2);
				}
				else
				{
					out.write(body);
				}
			}
			catch (InterruptedException | java.io.IOException e)
			{
				// the client went away
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		// Registering null under each cache name resets the static registry, so each test starts
		// as a new process would.
		AudioCacheService.registerCache("audio_cache.dat", null);
		AudioCacheService.registerCache("Audio46884_cache.dat", null);
		// FileDeleteTask's background work runs at once; its result still comes through the main looper.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		IntentFilter filter = new IntentFilter();
		// One action per broadcast type; broadcast() below selects among the collected intents by
		// this name.
		for (String name : new String[] {"DOWNLOADED", "ERROR", "DELETED", "LOADED", "ALREADY_IN_CACHE"})
			filter.addAction(P + "AudioCache.broadcast." + name);
		// Lets broadcasts that carry the default category match as well.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
	}

	/** The local broadcast manager outlives a test, so the receivers leave it. */
	@After
	public void tearDown()
	{
		server.stop(0);
		// Every service made by newService is destroyed here, which is why a test that destroys
		// one itself removes it from the list.
		for (AudioCacheService service : services) service.onDestroy();
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
	}

	private AudioCacheService newService()
	{
		AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
		services.add(service);
		return service;
	}

	private static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs each intent service the app started, as Android would, until none is left. */
	private void runStartedServices() throws Exception
	{
		idle();
		// Each started intent is taken off the queue; only IntentService subclasses are run, with
		// a create, handleIntent and destroy, and idling after each lets results posted to the
		// main looper arrive before the next one runs.
		for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; idle())
		{
			Class<?> type = Class.forName(next.getComponent().getClassName());
			if (IntentService.class.isAssignableFrom(type))
				Robolectric.buildIntentService(type.asSubclass(IntentService.class), next).create().handleIntent().destroy();
		}
	}

	/** Opens the audio page, which the host binds to this service and to a player. */
	private ActivityController<Audio46884> openAudioPage(AudioCacheService service) throws Exception
	{
		// A fresh player instance serves the page's AudioService binding, while the cache binding
		// goes to the given service.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
				Robolectric.buildService(AudioService.class).create().get().onBind(null));
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
				new ComponentName(app, AudioCacheService.class), service.onBind(null));
		// Building and resuming the page makes it bind and start its cache jobs, which
		// runStartedServices then runs.
		ActivityController<Audio46884> page = Robolectric.buildActivity(Audio46884.class).setup();
		runStartedServices();
		return page;
	}

	private static void send(AudioCacheService service, String action, String extra, String value)
	{
		// Calls onStartCommand directly with start id 1 instead of going through startService.
		service.onStartCommand(new Intent(P + "AudioCache.action." + action, null, service, AudioCacheService.class)
				.putExtra(P + "extra." + extra, value), 0, 1);
	}

	/**
	 * Gives the FROM_URI of each collected broadcast with that name, in the order they arrived.
	 */
	private List<String> broadcast(String name)
	{
		List<String> uris = new ArrayList<>();
		for (Intent intent : broadcasts)
			if (intent.getAction().equals(P + "AudioCache.broadcast." + name)) uris.add(intent.getStringExtra(P + "extra.FROM_URI"));
		return uris;
	}

	/** A service bound the way the audio page binds it: switched to its cache file. */
	private AudioCacheService boundService() throws Exception
	{
		AudioCacheService service = newService();
		// Binding, then switching to audio_cache.dat, then running the loaders it starts mirrors
		// what the page does; the broadcasts from that setup are cleared so tests see only their
		// own.
		service.onBind(new Intent());
		service.switchCache("audio_cache.dat", false);
		runStartedServices();
		broadcasts.clear();
		return service;
	}

	private AudioCacheService downloaded(String... names) throws Exception
	{
		AudioCacheService service = boundService();
		// All requests are sent before any downloader runs, so several downloads can be queued at
		// once.
		for (String name : names) send(service, "DOWNLOAD", "FROM_URI", base + name);
		runStartedServices();
		return service;
	}

	@Test
	public void downloadFetchesFilesIntoTheCacheFolder() throws Exception
	{
		AudioCacheService service = downloaded("a.mp3", "b.mp3");

		File folder = new File(app.getExternalCacheDir(), "audio");
		for (String name : new String[] {"a.mp3", "b.mp3"})
		{
			String uri = base + name;
			File file = new File(service.getCachedPath(uri));
			assertEquals(folder, file.getParentFile());
			assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
			assertTrue(service.isCachedFile(uri));
			assertEquals(CacheItem.CacheStatus.DOWNLOADED, service.getItem(uri).status);
		}
		// Exactly the two downloads are in the folder: no temporary or extra file is left beside
		// them.
		assertEquals(2, folder.list().length);
		assertEquals(Arrays.asList(base + "a.mp3", base + "b.mp3"), broadcast("DOWNLOADED"));
		// The service leaves the foreground once nothing is downloading.
		assertTrue(shadowOf(service).isForegroundStopped());

		// Asked again, a file already in the cache starts no download and leaves no notification.
		send(service, "DOWNLOAD", "FROM_URI", base + "a.mp3");
		idle();
		// No downloader is started for a uri the cache already holds.
		assertNull(shadowOf(app).getNextStartedService());
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));
	}

	@Test
	public void cancelStopsARunningDownload() throws Exception
	{
		AudioCacheService service = boundService();
		String uri = base + "slow.mp3";
		send(service, "DOWNLOAD", "FROM_URI", uri);
		idle();
		Intent download = shadowOf(app).getNextStartedService();
		// The downloader is built here but run on its own thread, because its handler blocks on
		// the /slow server while the cancel arrives on this one.
		FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class, download).create().get();
		Thread running = new Thread(() -> downloader.onHandleIntent(download));
		running.start();
		// Waits until half of the body has arrived, so the cancel hits a download that is running.
		assertTrue(requested.await(5, TimeUnit.SECONDS));

		// The audio page's cancel, as it sends it.
		downloader.onStartCommand(new Intent(P + "FileDownloader.action.CANCEL", null, app, FileDownloader.class)
				.putExtra(P + "extra.FROM_URI", uri)
				.putExtra(P + "extra.TIMESTAMP", System.currentTimeMillis())
				.putExtra(P + "extra.AUDIO_CACHE_FILENAME", service.currentFileName), 0, 2);
		// Releasing the server lets the downloader's read return and notice the cancel.
		release.countDown();
		running.join(5000);
		idle();

		assertEquals(CacheItem.CacheStatus.CANCELLED, service.getItem(uri).status);
		assertFalse(service.isCachedFile(uri));
		// A cancelled download leaves no file, complete or partial, in the cache folder.
		assertEquals(0, new File(app.getExternalCacheDir(), "audio").list().length);
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void htmlReplyOrFailedFetchEndsInError() throws Exception
	{
		// One reply is HTML and one is a 404; both must end as errors.
		AudioCacheService service = downloaded("page.html", "missing.mp3");

		for (String name : new String[] {"page.html", "missing.mp3"})
		{
			assertEquals(CacheItem.CacheStatus.ERROR, service.getItem(base + name).status);
			assertFalse(service.isCachedFile(base + name));
			// A failed download leaves nothing at the path the cache would have used.
			assertFalse(new File(service.getCachedPath(base + name)).exists());
		}
		assertEquals(2, broadcast("ERROR").size());
		assertTrue(broadcast("DOWNLOADED").isEmpty());
		// Each error names its uri and carries the downloader's message.
		for (Intent error : broadcasts)
		{
			assertTrue(error.getStringExtra(P + "extra.FILE").startsWith(base));
			assertTrue(error.getStringExtra(P + "extra.ERROR_MESSAGE").length() > 0);
		}
	}

	@Test
	public void deleteRemovesTheCachedFile() throws Exception
	{
		AudioCacheService service = downloaded("a.mp3", "b.mp3");
		File a = new File(service.getCachedPath(base + "a.mp3"));

		// The delete runs in FileDeleteTask, whose background part the overridden executor has
		// already run; idle delivers its result on the main looper.
		send(service, "DELETE", "FROM_URI", base + "a.mp3");
		idle();

		assertFalse(a.exists());
		assertFalse(service.isCachedFile(base + "a.mp3"));
		assertEquals(Arrays.asList(base + "a.mp3"), broadcast("DELETED"));
		// Only the named uri is removed; the other cached file stays.
		assertTrue(service.isCachedFile(base + "b.mp3"));
	}

	@Test
	public void theAudioPageSavesTheCacheAndANewServiceReadsItBack() throws Exception
	{
		AudioCacheService first = newService();
		ActivityController<Audio46884> page = openAudioPage(first);
		send(first, "DOWNLOAD", "FROM_URI", base + "a.mp3");
		runStartedServices();
		assertTrue(app.getFileStreamPath("audio_cache.dat").exists());
		page.pause().stop().destroy();
		first.onDestroy();
		// Removed from the list so tearDown does not destroy it a second time.
		services.remove(first);
		// Dropping the registered cache forces the next service to read audio_cache.dat from disk.
		AudioCacheService.registerCache("audio_cache.dat", null); // as in a new process

		AudioCacheService second = newService();
		openAudioPage(second).pause().stop().destroy();
		runStartedServices();
		broadcasts.clear();
		send(second, "DOWNLOAD", "FROM_URI", base + "a.mp3");
		idle();

		// The second service, reading the saved file, reports the file as already in the cache and
		// starts no downloader.
		assertEquals(Arrays.asList(base + "a.mp3"), broadcast("ALREADY_IN_CACHE"));
		assertNull(shadowOf(app).getNextStartedService());
		assertArrayEquals(AUDIO, Files.readAllBytes(new File(second.getCachedPath(base + "a.mp3")).toPath()));
	}

	@Test
	public void anotherCacheFileLoadedWhileItIsNotCurrentCanBeLoadedAgain() throws Exception
	{
		AudioCacheService service = downloaded("a.mp3");
		// Writes the current cache out under the page's own file name.
		send(service, "SAVE_CACHE", "FILENAME", "Audio46884_cache.dat");
		runStartedServices();
		// Two passes: the second load must start a loader again rather than being treated as
		// already done.
		for (int i = 0; i < 2; i++)
		{
			send(service, "LOAD_CACHE", "FILENAME", "Audio46884_cache.dat");
			Intent load = shadowOf(app).getNextStartedService();
			assertEquals(AudioCacheLoader.class.getName(), load.getComponent().getClassName());
			Robolectric.buildIntentService(AudioCacheLoader.class, load).create().handleIntent();
			idle();
		}
		assertTrue(AudioCacheService.getCache("Audio46884_cache.dat").isCached(base + "a.mp3"));
	}

	@Test
	public void downloadForAnotherCacheFileIsRecordedThereAndMergedBack() throws Exception
	{
		AudioCacheService service = newService();
		// Downloads now go to the page's own cache file.
		service.switchCache("Audio46884_cache.dat", false);
		runStartedServices();
		send(service, "DOWNLOAD", "FROM_URI", base + "a.mp3");
		idle();
		// The downloader for a.mp3 is taken from the queue but not yet run.
		Intent download = shadowOf(app).getNextStartedService();
		// The page switches to its own file before the download finishes.
		service.switchCache("audio_cache.dat", false);
		send(service, "DOWNLOAD", "FROM_URI", base + "b.mp3");
		// The a.mp3 download finishes now, after the switch; runStartedServices then runs the
		// b.mp3 download and any job they start.
		Robolectric.buildIntentService(FileDownloader.class, download).create().handleIntent();
		runStartedServices();

		// The finished download for a.mp3 is recorded in the cache file it was started for, not in
		// the current one.
		assertFalse(service.contains(base + "a.mp3"));
		assertTrue(service.isCachedFile(base + "b.mp3"));
		assertEquals(2, broadcast("DOWNLOADED").size());
		File other = app.getFileStreamPath("Audio46884_cache.dat");
		// Reading the page's file straight from disk shows a.mp3 was saved there.
		assertTrue(AudioCacheLoader.read(app, "Audio46884_cache.dat").isCached(base + "a.mp3"));

		// Merge-and-delete, as the audio page starts it on binding.
		app.startService(new Intent(app, AudioCacheLoader.class)
				.putExtra(P + "extra.FILENAME", "Audio46884_cache.dat")
				.putExtra(P + "extra.MERGE_AND_DELETE", true));
		// The loader merges the other file into the current cache and then deletes that file.
		runStartedServices();

		assertTrue(service.isCachedFile(base + "a.mp3"));
		assertTrue(service.isCachedFile(base + "b.mp3"));
		assertEquals(1, broadcast("LOADED").size());
		// After the merge the file is gone, the name is marked as not found, and the registry no
		// longer holds it.
		assertFalse(other.exists());
		assertTrue(AudioCacheService.isNotFound(app, "Audio46884_cache.dat"));
		assertNull(AudioCacheService.getCache("Audio46884_cache.dat"));
	}
}
