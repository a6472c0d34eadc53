/*
 * Runs the YouTube video page end to end against a local HTTP server. An https stream handler,
 * installed once per JVM, sends requests for the YouTube and thumbnail hosts to the server's port,
 * read from a system property that setUp sets and tearDown clears; other hosts use the JVM's own
 * https handler. The server counts feed fetches, records every path, can hold a fetch on a latch,
 * and answers with the current feed text and status, which tests change between refreshes. Tests
 * open the page from the home list, run the service it started by hand, then read the rows once
 * the loader has delivered them.
 */
package com.mivorio.dev385961.app388877;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The YouTube page opened from the home screen. A local HTTP server stands in for YouTube: the
 * https handler sends YouTube's hosts to it, so the page and the service keep their feed address.
 */
@RunWith(RobolectricTestRunner.class)
public class YouTubePageTest
{
	/** The URL factory is once per JVM, across Robolectric's class loaders: the port is a system property. */
	static final String PORT = "youtube.standin.port";

	/**
	 * Handles every https URL once the factory is set, so it must pass hosts it does not fake on
	 * to the default handler.
	 */
	static class StandInHandler extends URLStreamHandler
	{
		/**
		 * Made before the factory existed, so it holds the JVM's default https handler; new
		 * URL(defaultHttps, spec) reuses that handler for the forwarded request.
		 */
		private final URL defaultHttps;

		StandInHandler(URL defaultHttps)
		{
			this.defaultHttps = defaultHttps;
		}

		@Override
		protected URLConnection openConnection(URL u) throws IOException
		{
			if(!u.getHost().endsWith("youtube.com") && !u.getHost().endsWith("ytimg.com"))
				return new URL(defaultHttps, u.toString()).openConnection();
			String port = System.getProperty(PORT);
			// No port means no server is running for this test; the request then fails with an
			// IOException.
			if(port == null)
				throw new IOException("No stand-in for " + u);
			// Only path and query are kept and sent over plain http to the local server, so a feed
			// request arrives there as /feeds/videos.xml with its query.
			return new URL("http://127.0.0.1:" + port + u.getFile()).openConnection();
		}
	}

	/** Glide keeps its jobs across tests: each test's thumbnails have their own addresses. */
	private final String token = Long.toString(System.nanoTime());

	/**
	 * One Atom entry: id, title, a publish day at 10:00 UTC, a thumbnail on the ytimg host tagged
	 * with the token, and a description.
	 */
	String entry(String id, String title, String day)
	{
		return "<entry><id>yt:video:" + id + "</id><yt:videoId>" + id + "</yt:videoId><title>" + title + "</title>"
				+ "<published>" + day + "T10:00:00+00:00</published><media:group><media:title>" + title + "</media:title>"
				+ "<media:thumbnail url=\"https://i.ytimg.com/vi/" + id + "/hqdefault.jpg?" + token + "\" width=\"480\" height=\"360\"/>"
				+ "<media:description>About " + title + "</media:description></media:group></entry>";
	}

	String feed(String... entries)
	{
		// Wraps the entries in a feed root declaring the yt, media and Atom namespaces their tags
		// use.
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><feed xmlns:yt=\"http://www.youtube.com/xml/schemas/2015\""
				+ " xmlns:media=\"http://search.yahoo.com/mrss/\" xmlns=\"http://www.w3.org/2005/Atom\">"
				+ "<title>Placeholder channel</title>" + String.join("", entries) + "</feed>";
	}

	/**
	 * How shownRows renders the default feed: newest first, as "title / date".
	 */
	static final String TWO = "[First video / 2024-05-02, Second video / 2024-05-01]";
	private HttpServer server;
	/**
	 * These are changed on the test thread and read on the server's thread, hence volatile.
	 */
	private volatile String feed = feed(entry("vidA", "First video", "2024-05-02"), entry("vidB", "Second video", "2024-05-01"));
	private volatile int status = HttpURLConnection.HTTP_OK;
	/**
	 * A zero count lets fetches through at once; a test swaps in a count of 1 to hold the feed
	 * response until it counts down.
	 */
	private volatile CountDownLatch hold = new CountDownLatch(0);
	private final AtomicInteger fetches = new AtomicInteger();
	/**
	 * The server thread adds under this list's lock.
	 */
	private final List<String> paths = new ArrayList<>();
	private Application app;

	@Before
	public void setUp() throws Exception
	{
		// Properties.put returns the previous value, so only the first setUp in the JVM sees null
		// and installs the factory; URL.setURLStreamHandlerFactory throws if called a second time.
		if(System.getProperties().put("youtube.standin.installed", "yes") == null)
		{
			// Other hosts keep the JVM's own https handler, which a URL made before the factory holds.
			final URL defaultHttps = new URL("https://localhost/");
			URL.setURLStreamHandlerFactory(protocol -> protocol.equals("https") ? new StandInHandler(defaultHttps) : null);
		}
		// Port 0 lets the system pick a free port, published through PORT below.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().toString();
			synchronized(paths)
			{
				paths.add(path);
			}
			// A 1x1 PNG stands in for the thumbnails.
			byte[] body = java.util.Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==");
			// Only feed requests are counted and held; every other path gets the image bytes.
			if(path.startsWith("/feeds/videos.xml"))
			{
				fetches.incrementAndGet();
				try
				{
					// Blocks the server thread until the test releases the latch; an interrupt
					// just goes on to answer.
					hold.await();
				}
				catch(InterruptedException e)
				{
				}
				body = feed.getBytes(StandardCharsets.UTF_8);
			}
			// The status is sent with the feed body too, so a 404 still carries the feed text.
			exchange.sendResponseHeaders(status, body.length);
			try(OutputStream out = exchange.getResponseBody())
			{
				out.write(body);
			}
		});
		server.start();
		// StandInHandler reads this on each connection, so each test's requests reach its own
		// server.
		System.setProperty(PORT, Integer.toString(server.getAddress().getPort()));
		app = org.robolectric.RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown()
	{
		// After this, requests for the faked hosts fail in StandInHandler.
		System.clearProperty(PORT);
		server.stop(0);
	}

	/** Opens the YouTube entry of the home screen as a user would. */
	private ActivityController<YouTube51209> openFromHome()
	{
		Activity000 home = Robolectric.buildActivity(Activity000.class).setup().get();
		ListView list = home.findViewById(R.id.list);
		String[] classes = home.getResources().getStringArray(R.array.activity_000_classes);
		// The position is found from the class-name array, so the test follows the home list's
		// order instead of fixing it.
		int position = java.util.Arrays.asList(classes).indexOf(YouTube51209.class.getName());
		assertEquals("Videos", list.getAdapter().getItem(position));
		list.performItemClick(null, position, 0);
		// The click only records the started activity; building the page from that intent gives it
		// the extras the home screen set.
		Intent intent = shadowOf(app).getNextStartedActivity();
		ActivityController<YouTube51209> page = Robolectric.buildActivity(YouTube51209.class, intent).setup();
		idle();
		return page;
	}

	private void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the service the page started, if any; false when the page started none. */
	private boolean runService()
	{
		// Each call takes and removes the next started service from the shadow's queue.
		Intent intent = shadowOf(app).getNextStartedService();
		if(intent == null)
			return false;
		// The page must pass its feed address in the URL extra.
		assertEquals(app.getString(R.string.YouTube51209_feed_url), intent.getStringExtra("URL"));
		// handleIntent runs the fetch on this thread, so the server has answered by the time it
		// returns.
		Robolectric.buildIntentService(YouTubeService.class, intent).create().handleIntent();
		return true;
	}

	/** The rows the list shows, "title / date", once the loader has delivered them. */
	private String shownRows(YouTube51209 page, String expected) throws InterruptedException
	{
		RecyclerView recycler = page.findViewById(R.id.recycler);
		List<String> rows = new ArrayList<>();
		// Lets the loader's reloads land (at least 0.3 s) before reading.
		for(int i = 0; i < 200 && (i < 30 || !rows.toString().equals(expected)); i++)
		{
			// After the 30-round minimum the loop stops on a match or after 200 rounds, about 2 s,
			// returning what is shown then so a mismatch shows in the assertion.
			Thread.sleep(10);
			idle();
			// RecyclerView creates rows only when laid out, so each round measures and lays it out
			// at 480x800 before reading its children.
			recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
			recycler.layout(0, 0, 480, 800);
			rows.clear();
			for(int c = 0; c < recycler.getChildCount(); c++)
			{
				View row = recycler.getChildAt(c);
				rows.add(((TextView) row.findViewById(R.id.title)).getText() + " / " + ((TextView) row.findViewById(R.id.date)).getText());
			}
		}
		return rows.toString();
	}

	/**
	 * The spinner is this item's expanded action view, so isActionViewExpanded tells whether it
	 * runs.
	 */
	private MenuItem refreshItem(YouTube51209 page)
	{
		return ((Toolbar) page.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
	}

	@Test
	public void openingFetchesTheFeedAndListsItsVideosWithTheSpinnerWhileItRuns() throws Exception
	{
		// A count of 1 holds the feed response so the spinner can be checked mid-fetch.
		hold = new CountDownLatch(1);
		YouTube51209 page = openFromHome().get();
		assertEquals("Videos", ((Toolbar) page.findViewById(R.id.toolbar)).getTitle());

		final Intent intent = shadowOf(app).getNextStartedService();
		final YouTubeService service = Robolectric.buildIntentService(YouTubeService.class, intent).create().get();
		// The fetch runs on its own thread because the held response would block the test thread.
		Thread worker = new Thread(() -> service.onHandleIntent(intent));
		worker.start();
		// Waits up to about 2 s for the server to receive the feed request.
		for(int i = 0; i < 200 && fetches.get() == 0; i++)
			Thread.sleep(10);
		idle();
		assertTrue("spinner runs while fetching", refreshItem(page).isActionViewExpanded());

		// Releasing the latch lets the feed answer and the worker finish.
		hold.countDown();
		worker.join(5000);
		assertEquals(TWO, shownRows(page, TWO));
		assertFalse("spinner stops", refreshItem(page).isActionViewExpanded());
		assertEquals(1, fetches.get());
		ImageView thumbnail = ((RecyclerView) page.findViewById(R.id.recycler)).getChildAt(0).findViewById(R.id.thumbnail);
		// Glide loads the thumbnail in the background; this waits up to about 3 s for a drawable.
		for(int i = 0; i < 300 && thumbnail.getDrawable() == null; i++)
		{
			Thread.sleep(10);
			idle();
		}
		// The token in the path shows the request came from this test, not from a job left by an
		// earlier one.
		assertTrue(paths.contains("/vi/vidA/hqdefault.jpg?" + token));
		assertNotNull("Glide shows the thumbnail", thumbnail.getDrawable());
	}

	@Test
	public void aSecondOpeningWithinFiveMinutesDoesNotFetch() throws Exception
	{
		ActivityController<YouTube51209> first = openFromHome();
		assertTrue(runService());
		idle();
		// The first page is destroyed before the second one opens.
		first.pause().stop().destroy();

		YouTube51209 again = openFromHome().get();
		// Within five minutes the page starts no service, and its rows come from what the first
		// fetch stored.
		assertFalse("no refresh within five minutes", runService());
		assertEquals(1, fetches.get());
		assertEquals(TWO, shownRows(again, TWO));
		again.finish();

		// Five minutes after the last update, opening fetches again.
		ContentValues old = new ContentValues();
		// Back-dating last_update on every row of the feed table (null selection) makes the next
		// opening count as stale.
		old.put("last_update", "2000-01-01 00:00:00");
		app.getContentResolver().update(FeedContract.FeedTable.CONTENT_URI, old, null, null);
		openFromHome();
		assertTrue("stale feed refreshes", runService());
	}

	/** Another channel's page, on the same base. */
	public static class OtherChannel extends YouTube51209
	{
		/**
		 * Only the feed address differs, so the other channel's page shares everything else with
		 * the base page.
		 */
		@Override
		protected String getFeedUrl()
		{
			return "https://www.youtube.com/feeds/videos.xml?channel_id=UCplaceholderChannel0002";
		}
	}

	@Test
	public void aPageKeepsItsOwnFeedAfterAnotherChannelsPageOpenedOverItCloses() throws Exception
	{
		ActivityController<YouTube51209> first = openFromHome();
		assertTrue(runService());
		first.pause();
		// The other page runs its whole lifecycle over the first, then its started services are
		// cleared so runService sees only what the first page starts next.
		Robolectric.buildActivity(OtherChannel.class).setup().pause().stop().destroy();
		shadowOf(app).clearStartedServices();
		first.resume();
		((Toolbar) first.get().findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.refresh, 0);
		// After resuming, a refresh from the first page must still send its own feed address,
		// which runService asserts.
		assertTrue(runService());
	}

	@Test
	public void aFailedFetchKeepsTheVideosAndStopsTheSpinner() throws Exception
	{
		YouTube51209 page = openFromHome().get();
		assertTrue(runService());
		// The next fetch answers 404; the page must keep the two stored videos.
		status = HttpURLConnection.HTTP_NOT_FOUND;
		((Toolbar) page.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.refresh, 0);
		assertTrue(runService());
		assertEquals(2, fetches.get());
		assertEquals(TWO, shownRows(page, TWO));
		assertFalse("spinner stops", refreshItem(page).isActionViewExpanded());
	}

	@Test
	public void aPageServedInTheFeedsPlaceKeepsTheVideos() throws Exception
	{
		YouTube51209 page = openFromHome().get();
		assertTrue(runService());
		// An HTML page served with status 200 stands in for the feed on the next fetch.
		feed = "<html><head><title>Sign in</title></head><body>Sign in to use this network</body></html>";
		((Toolbar) page.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.refresh, 0);
		assertTrue(runService());
		assertEquals(2, fetches.get());
		assertEquals(TWO, shownRows(page, TWO));
	}

	@Test
	public void refreshForcesAFetchAndVideosGoneFromTheFeedLeaveTheList() throws Exception
	{
		YouTube51209 page = openFromHome().get();
		assertTrue(runService());
		assertEquals(TWO, shownRows(page, TWO));

		// vidA leaves and vidC, newer than vidB, arrives; the list must show only the feed's
		// current entries, newest first.
		feed = feed(entry("vidB", "Second video", "2024-05-01"), entry("vidC", "Third video", "2024-05-03"));
		assertTrue(((Toolbar) page.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.refresh, 0));
		// Refresh starts the service even within five minutes, unlike reopening the page.
		assertTrue("Refresh fetches within five minutes", runService());
		assertEquals(2, fetches.get());
		String rows = "[Third video / 2024-05-03, Second video / 2024-05-01]";
		assertEquals(rows, shownRows(page, rows));
	}
}
