/*
 * Robolectric tests follow the home list to the web page, check its action bar and its up
 * navigation back home, and then exercise the page's WebView client. Asset and https URLs load in
 * place; dial, mail, other-scheme and in-app page links start activities, and unresolvable ones
 * show specific toasts. The tests also cover refresh with its progress action view, the denied
 * geolocation prompt, back navigation through history, and an extra that picks which asset page
 * loads first.
 */
package com.mivorio.dev385961.app388877;

import android.app.Application;
import android.content.Intent;
import android.support.v7.app.ActionBar;
import android.view.KeyEvent;
import android.webkit.GeolocationPermissions;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeAndWebPageTest
{
	private static final String PAGE = "com.mivorio.dev385961.app388877.Custompage191485";

	@Test
	public void homeListsThePagesAndOpensTheWebPageWhoseUpArrowReturnsHome()
	{
		Activity000 home = Robolectric.setupActivity(Activity000.class);
		ListView list = home.findViewById(R.id.list);
		String[] classes = home.getResources().getStringArray(R.array.activity_000_classes);
		// The row is found from the class-name array, and its label must be About.
		int position = java.util.Arrays.asList(classes).indexOf(PAGE);
		assertEquals("About", list.getAdapter().getItem(position));

		shadowOf(list).performItemClick(position);
		Intent opened = shadowOf(home).getNextStartedActivity();
		assertEquals(PAGE, opened.getComponent().getClassName());

		Custompage191485 page = Robolectric.buildActivity(Custompage191485.class, opened).setup().get();
		ActionBar bar = page.getSupportActionBar();
		assertEquals("About", bar.getTitle());
		assertTrue((bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);

		// Choosing up starts the home activity with CLEAR_TOP and finishes this page.
		page.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		Intent up = shadowOf(page).getNextStartedActivity();
		assertEquals(Activity000.class.getName(), up.getComponent().getClassName());
		assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		assertTrue(page.isFinishing());
	}

	@Test
	public void webPageLoadsItsContentFollowsLinksRefreshesAndWalksBack()
	{
		Custompage191485 page = Robolectric.setupActivity(Custompage191485.class);
		WebView webView = page.findViewById(R.id.webView1);
		ShadowWebView shadow = shadowOf(webView);
		assertEquals("file:///android_asset/Custompage191485/index.html", shadow.getLastLoadedUrl());

		WebViewClient client = shadow.getWebViewClient();
		String contact = "file:///android_asset/Custompage191485/contact.html";
		// False means the WebView loads these URLs itself: asset pages and https.
		assertFalse(client.shouldOverrideUrlLoading(webView, contact));
		assertFalse(client.shouldOverrideUrlLoading(webView, "https://example.com/"));

		// True means the page handled the link by starting an activity: dial for tel and view for
		// mailto and any other scheme.
		assertTrue(client.shouldOverrideUrlLoading(webView, "tel:+15550100"));
		Intent dial = shadowOf(page).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:+15550100", dial.getDataString());

		assertTrue(client.shouldOverrideUrlLoading(webView, "mailto:info@example.com"));
		Intent mail = shadowOf(page).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, mail.getAction());
		assertEquals("mailto:info@example.com", mail.getDataString());

		assertTrue(client.shouldOverrideUrlLoading(webView, "ftp://example.com/file"));
		assertEquals("ftp://example.com/file", shadowOf(page).getNextStartedActivity().getDataString());

		// With activity checking on, an intent nothing can handle fails, so geo links and the foo
		// download each show their own toast.
		shadowOf((Application) page.getApplicationContext()).checkActivities(true);
		assertTrue(client.shouldOverrideUrlLoading(webView, "geo:27.2,75.2"));
		assertEquals(page.getString(R.string.no_app_found_to_open_map_location), ShadowToast.getTextOfLatestToast());
		shadow.getDownloadListener().onDownloadStart("foo://example.com/song.zip", "", "", "application/zip", 100);
		assertEquals(page.getString(R.string.no_app_found_to_open_url), ShadowToast.getTextOfLatestToast());
		// The in-app scheme names a page class by its simple name; an unknown name gives a toast
		// with the URL, and a known one starts that page.
		assertTrue(client.shouldOverrideUrlLoading(webView, "mivorio://NoSuchPage"));
		assertEquals(page.getString(R.string.failed_to_open_url, "mivorio://NoSuchPage"), ShadowToast.getTextOfLatestToast());
		assertTrue(client.shouldOverrideUrlLoading(webView, "mivorio://Gallery45527"));
		assertEquals(Gallery45527.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());

		// Refresh reloads once; page start expands the refresh item's action view and page finish
		// collapses it.
		page.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
		assertEquals(1, shadow.getReloadInvocations());
		client.onPageStarted(webView, contact, null);
		assertTrue(page.refreshItem.isActionViewExpanded());
		client.onPageFinished(webView, contact);
		assertFalse(page.refreshItem.isActionViewExpanded());

		// The flag starts true, so reading false proves the callback ran and denied the location
		// request.
		final boolean[] allowed = {true};
		shadow.getWebChromeClient().onGeolocationPermissionsShowPrompt("file://", new GeolocationPermissions.Callback()
		{
			@Override
			public void invoke(String origin, boolean allow, boolean retain)
			{
				allowed[0] = allow;
			}
		});
		assertFalse(allowed[0]);

		// With history present, back goes back in the WebView once and the key is reported as
		// handled.
		shadow.setCanGoBack(true);
		assertTrue(page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(1, shadow.getGoBackInvocations());
	}

	@Test
	public void navigationPageExtraOpensAnotherAssetPage()
	{
		// The extra's path is appended to the page's asset folder, replacing the default
		// index.html.
		Intent intent = new Intent().putExtra("com.mivorio.dev385961.app388877.NAVIGATION_PAGE", "/contact.html");
		Custompage191485 page = Robolectric.buildActivity(Custompage191485.class, intent).setup().get();
		WebView webView = page.findViewById(R.id.webView1);
		assertEquals("file:///android_asset/Custompage191485/contact.html", shadowOf(webView).getLastLoadedUrl());
	}
}
