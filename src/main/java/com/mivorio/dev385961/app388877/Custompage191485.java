/*
 * Shows one page in a WebView inside a toolbar activity and sends every navigation through a
 * single URL handler. onCreate sets up the WebView and attaches a client that decides, scheme by
 * scheme, whether the WebView loads a link or hands it to another app. A chrome client lets pages
 * use geolocation only if a flag allows it and runtime location permission is held. The page comes
 * from an intent extra resolved against bundled assets, else from saved state, else from a string
 * resource. A geolocation prompt that needs the permission flow waits in shared fields until
 * onRequestPermissionsResult answers it for request code 1.
 */
package com.mivorio.dev385961.app388877;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Custompage191485 extends MivorioActivity
{
	/**
	 * Both location permissions are requested together, and onRequestPermissionsResult counts the
	 * request as granted only when every returned entry is granted.
	 */
	private static String[] locationPermissions = new String[] {
			Manifest.permission.ACCESS_FINE_LOCATION,
			Manifest.permission.ACCESS_COARSE_LOCATION
	};

	/**
	 * Shared by all instances and used only by isParentReachable.
	 */
	private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();
	WebView webView;

	/**
	 * -1 means not yet resolved; onCreate asks PageIdResolver only while it still holds -1.
	 */
	int pageId = -1;
	private int savedIndex = -1;
	/**
	 * When true, sms links and any other non-web scheme go through the external-link branch of
	 * handleUrl. When false, sms and smsto get their own intent, and other unclaimed links load in
	 * the WebView.
	 */
	private boolean handleExternalLinks = true;
	/**
	 * Set in onPageStarted and cleared in onPageFinished; onCreateOptionsMenu reads it so a menu
	 * built during a load still shows the refresh animation.
	 */
	private boolean loading = false;
	/**
	 * While false, onCreate leaves WebView geolocation off and the chrome client denies every
	 * prompt at once.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * Drives the built-in zoom, zoom support, overview mode and wide viewport settings in
	 * onCreate, while on-screen zoom buttons stay hidden either way.
	 */
	private boolean zoomEnabled = true;
	MenuItem refreshItem;
	/**
	 * Holds a geolocation prompt while the rationale dialog or system permission request is
	 * pending; onRequestPermissionsResult answers it and clears both fields.
	 */
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;

	/**
	 * Returning true from the override methods tells the WebView the URL was handled here and must
	 * not load; false lets the WebView load it.
	 */
	private final class PageViewClient extends WebViewClient
	{
		/**
		 * The last URL loaded or handed off; the about:blank case uses it either to replay a
		 * scheme link or to reload the previous page.
		 */
		String lastUrl = "";

		/**
		 * Checks run in a fixed order, so an app link beats everything, and tel, mailto, geo,
		 * market and YouTube links are claimed before the generic external branch sees them.
		 * Example: with handleExternalLinks true, an https link reaches the external branch, is
		 * found to be a web URI, is stored in lastUrl and returns false, so the WebView loads it.
		 */
		private boolean handleUrl(WebView view, Uri uri)
		{
			String scheme = uri.getScheme();
			String urlString = uri.toString();

			if(UriHelper.isAppLink(uri))
			{
				if(!IntentHelper.openAppLink(Custompage191485.this, uri))
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriHelper.getDisplayString(uri)), Toast.LENGTH_SHORT).show();

				lastUrl = uri.toString();
				return true;
			}
			else if("tel".equals(scheme))
			{
				startViewIntent(Intent.ACTION_DIAL, SchemeHelper.adjust(UriHelper.normalize(uri), 5432), R.string.dialer_not_available);
				return true;
			}
			else if(!handleExternalLinks && ("sms".equals(scheme) || "smsto".equals(scheme)))
			{
				this.startIntentForUri(SchemeHelper.adjust(uri, 5432), scheme);
				return true;
			}
			else if("mailto".equals(scheme))
			{
				startViewIntent(Intent.ACTION_VIEW, SchemeHelper.adjust(uri, 5418), R.string.no_email_clients_configured);
				return true;
			}
			else if("geo".equals(scheme))
			{
				startViewIntent(Intent.ACTION_VIEW, SchemeHelper.adjust(uri, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			}
			else if("market".equals(scheme))
			{
				startViewIntent(Intent.ACTION_VIEW, SchemeHelper.adjust(uri, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			}
			else if("vnd.youtube".equals(scheme))
			{
				startViewIntent(Intent.ACTION_VIEW, SchemeHelper.adjust(uri, 5383), R.string.no_app_found_to_open_url);
				return true;
			}
			else if(handleExternalLinks && !"about:blank".equalsIgnoreCase(urlString))
			{
				Uri outUri = null;

				try
				{
					if(UriHelper.isWebUri(uri))
					{
						lastUrl = urlString;
						return false;
					}

					// An exception other than ActivityNotFoundException from here on lands in the
					// outer catch, and the code after it shows a failure toast and still returns
					// true.
					outUri = SchemeHelper.toExternalUri(uri);
					urlString = outUri.toString();

					try
					{
						IntentHelper.openUrl(view.getContext(), urlString);
					}
					catch (ActivityNotFoundException e)
					{
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}

					lastUrl = urlString;
					return true;
				}
				catch(Exception e)
				{
				}

				// Picks the toast text: a shortened display form for web URIs, the converted URI
				// if conversion succeeded (with its own toast and early return), otherwise the raw
				// URI.
				String messageUri;

				if(UriHelper.isWebUri(uri))
					messageUri = UriHelper.shortenForDisplay(UriHelper.getDisplayString(uri));
				else if(outUri != null)
				{
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriHelper.getDisplayString(outUri)), Toast.LENGTH_SHORT).show();
					lastUrl = urlString;
					return true;
				}
				else
					messageUri = UriHelper.getDisplayString(uri);

				Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, messageUri), Toast.LENGTH_SHORT).show();
				lastUrl = urlString;
				return true;
			}
			else if("file:///android_asset/webkit/".equals(urlString))
			{
				return false;
			}

			// about:blank is never loaded. Example: if lastUrl is a tel link, it is dispatched to
			// the dialer again; if it is an https page, that page is reloaded instead.
			if("about:blank".equalsIgnoreCase(urlString))
			{
				Uri lastViewedUri = Uri.parse(lastUrl);
				boolean goToLastUrl = false;

				if(lastViewedUri != null)
				{
					String lastScheme = lastViewedUri.getScheme();
					if("mivorio".equals(lastScheme) ||
							"tel".equals(lastScheme) ||
							"mailto".equals(lastScheme) ||
							"geo".equals(lastScheme) ||
							"market".equals(lastScheme) ||
							"vnd.youtube".equals(lastScheme) ||
							"sms".equals(lastScheme) ||
							"smsto".equals(lastScheme))
					{
						goToLastUrl = true;
					}
				}

				if(goToLastUrl)
				{
					// Handle custom scheme redirect.
					this.handleUrl(view, lastViewedUri);
					return true;
				}
				else
				{
					// Go back to last URL.
					view.loadUrl(lastUrl);
					return true;
				}

			}

			// An unclaimed URL is remembered and left to the WebView to load.
			lastUrl = urlString;
			return false;
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String urlString)
		{
			if((urlString == null) || (urlString.equals("")))
			{
				// check if we've gone to a invalid location.
				this.lastUrl = urlString;
				return true;
			}

			return handleUrl(view, Uri.parse(urlString));
		}

		/**
		 * The request-based override used from API 24; unlike the string variant above, it does
		 * not filter out empty URLs.
		 */
		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
		{
			return handleUrl(view, request.getUrl());
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon)
		{
			// Paired with onPageFinished; the flag also lets a menu created later pick up the
			// animation.
			loading = true;
			startRefreshAnimation();
		}

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url)
        {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
		{
		}

		@Override
		public void onLoadResource(WebView view, String url)
		{
		}
		
		@Override
		public void onPageFinished(WebView view, String url)
		{
			loading = false;
			if(refreshItem != null)
				MenuItemCompat.collapseActionView(refreshItem);

			// Pushes cookies from the finished page to storage through the sync manager that
			// onCreate creates.
			CookieSyncManager.getInstance().sync();
		}

		/**
		 * Builds the intent through IntentHelper.createIntent and shows the generic no-app toast
		 * on any failure.
		 */
		private boolean startIntentForUri(Uri uri, String scheme)
		{
			// Stored before the launch attempt, so a later about:blank replays this link even if
			// the launch failed.
			this.lastUrl = uri.toString();

			try
			{
				Intent intent = IntentHelper.createIntent(uri, scheme);
				startActivity(intent);
			}
			catch(Exception e)
			{
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return false;
			}

			return true;
		}

		/**
		 * An errorStringId of 0 suppresses the toast; the return value reports success, but every
		 * caller in handleUrl ignores it.
		 */
		private boolean startViewIntent(String action, Uri uri, int errorStringId)
		{
			lastUrl = uri.toString();

			try
			{
				Intent i = new Intent(action, uri);
				startActivity(i);
			}
			catch(Exception e)
			{
				if(errorStringId != 0)
					Toast.makeText(getApplicationContext(), errorStringId, Toast.LENGTH_SHORT).show();

				return false;
			}

			return true;
		}
	}

    private final class PageChromeClient extends WebChromeClient
	{
        /**
         * Example: a page estimating 5 MB gets a 10 MB quota, whatever currentQuota is.
         */
        @Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater updater)
		{
			// double the estimated size as the new quota.
	        updater.updateQuota(estimatedSize * 2);
		}
		
        @Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback)
		{
			// With the flag off the prompt is denied, and a false final argument keeps WebView
			// from remembering the answer, so later prompts come back here.
			if(!geolocationEnabled)
			{
				callback.invoke(origin, false, false);
				return;
			}

			int hasFineLocationPerm = ContextCompat.checkSelfPermission(Custompage191485.this, Manifest.permission.ACCESS_FINE_LOCATION);
			int hasCoarseLocationPerm = ContextCompat.checkSelfPermission(Custompage191485.this, Manifest.permission.ACCESS_COARSE_LOCATION);

			// An immediate grant needs both permissions already held; it is not retained, so each
			// prompt checks again.
			if(hasFineLocationPerm == PackageManager.PERMISSION_GRANTED && hasCoarseLocationPerm == PackageManager.PERMISSION_GRANTED)
			{
				callback.invoke(origin, true, false);
				return;
			}

			// Parked until the dialog or the system result answers; a second prompt before then
			// overwrites the first.
			pendingGeoCallback = callback;
			pendingGeoOrigin = origin;

			// If the user refused before, explain first: OK leads to the system request, while
			// Cancel or dismissing the dialog denies the page.
			if(ActivityCompat.shouldShowRequestPermissionRationale(Custompage191485.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
					ActivityCompat.shouldShowRequestPermissionRationale(Custompage191485.this, Manifest.permission.ACCESS_COARSE_LOCATION))
			{
				String message = getString(R.string.location_permission_request);
				DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch(which)
						{
							case DialogInterface.BUTTON_NEGATIVE:
								pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
								break;

							case DialogInterface.BUTTON_POSITIVE:
								// Request code 1 is what onRequestPermissionsResult matches on.
								ActivityCompat.requestPermissions(Custompage191485.this, locationPermissions, 1);
								break;

							default:
								break;
						}
					}
				};

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
					}
				};

				AlertDialog.Builder builder = new AlertDialog.Builder(Custompage191485.this);
				AlertDialog dialog = builder
						.setMessage(message)
						.setPositiveButton(android.R.string.ok, okListener)
						.setNegativeButton(android.R.string.cancel, okListener)
						.setOnCancelListener(cancelListener)
						.create();

				dialog.show();
			}
			else
			{
				ActivityCompat.requestPermissions(Custompage191485.this, locationPermissions, 1);
			}
		}
	}

	/**
	 * Calls a public no-argument WebView method by name through reflection; a null webView, a
	 * missing method or a failing call is ignored.
	 */
	private void invokeWebViewMethod(String methodName)
	{
		try
		{
			if(webView != null)
			{
				Method method = WebView.class.getMethod(methodName);
				method.invoke(webView);
			}
		}
		catch(NoSuchMethodException | IllegalAccessException | InvocationTargetException e)
		{
		}
	}

    /**
     * Expanding the refresh item's action view is the loading animation, and onPageFinished
     * collapses it; before the menu exists this does nothing.
     */
    protected final void startRefreshAnimation()
    {
        if (refreshItem != null)
            MenuItemCompat.expandActionView(refreshItem);
    }
	
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Custompage191485_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Custom Page";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
	    return false;
	}
	
	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
	    return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}
	
	@Override
	protected boolean isToolbarEnabled()
	{
	    return true;
	}
	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}
		    
    /**
     * CookieSyncManager.createInstance runs before any getInstance call in the page callbacks,
     * onPause or onResume, and both clients are attached before any URL loads.
     */
    @SuppressLint("SetJavaScriptEnabled")
	@Override
    public void onCreate(Bundle savedInstanceState)
    {
    	super.onCreate(savedInstanceState);
		if(this.pageId == -1)
			this.pageId = PageIdResolver.resolve(this);
    	
        setToolbarTitle(R.string.Custompage191485_activity_title);

		CookieSyncManager.createInstance(this);
		webView = findViewById(R.id.webView1);
    	webView.setWebChromeClient(new PageChromeClient());
    	
    	if(geolocationEnabled)
    		webView.getSettings().setGeolocationEnabled(true);
    	
    	webView.setWebViewClient(new PageViewClient());

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");   
        webView.getSettings().setDomStorageEnabled(true);

        // From Lollipop on, mixed content loads in compatibility mode and this WebView accepts
        // third-party cookies.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

			CookieManager cookieManager = CookieManager.getInstance();
			cookieManager.setAcceptThirdPartyCookies(webView, true);
		}

		// Enable plugins if core version is 8 or higher.
    	if(Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1)
    		webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
    	webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
    	webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		webView.setDownloadListener(new DownloadListener()
		{
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength)
			{
				// Offers the download to an app registered for its MIME type. If no such app
				// exists, it falls back to opening the URL, and a toast tells when no app opens that.
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), mimetype);

				try
				{
					startActivity(intent);
				}
				catch(ActivityNotFoundException e)
				{
					try
					{
						IntentHelper.openUrl(webView.getContext(), url);
					}
					catch(ActivityNotFoundException e2)
					{
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
				}
			}
		});
		
		String activityUrl = "";

		Intent intent = getIntent();
		if(intent != null)
        	activityUrl = intent.getStringExtra("com.mivorio.dev385961.app388877.NAVIGATION_PAGE");

		if((activityUrl != null) && (!activityUrl.equals(""))) {
			String url = "file:///android_asset/Custompage191485" + activityUrl;
			webView.loadUrl(url);
		} else if(savedInstanceState != null) {
			// Used only when no extra is given, so a recreated activity that still carries the
			// extra reloads from it and does not restore history.
			webView.restoreState(savedInstanceState);
		}
		else
		{
			webView.loadUrl(getString(R.string.Custompage191485_webview_content));
		}

		// onDelayedAdLoad repeats this same call with the same mode.
		AdManager.loadContentAd(this, findViewById(R.id.contentAdLayout), AdSettings.Mode.NONE);
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);
		// Stored so the page callbacks can expand and collapse the refresh animation.
		refreshItem = menu.findItem(R.id.refresh);

		// A page that began loading before the menu existed still gets the animation.
		if(loading)
			startRefreshAnimation();

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, findViewById(R.id.contentAdLayout), AdSettings.Mode.NONE);
	}

	@Override
    protected void onDestroy()
    {
    	super.onDestroy();
    }
    
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Check if the key event was the Back button and if there's history
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack())
        {
            webView.goBack();
            return true;
        }

        // If it wasn't the Back key or there's no web page history, bubble up
        // to the default system behavior (probably exit the activity)
        return super.onKeyDown(keyCode, event);
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int itemId = item.getItemId();

		if(itemId == R.id.refresh)
		{
			if(webView != null)
				webView.reload();

			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
    protected void onPause()
    {
        super.onPause();
		// Pauses the WebView through reflection, then stops cookie syncing; onResume reverses
		// both.
		invokeWebViewMethod("onPause");

		CookieSyncManager.getInstance().stopSync();
    }

    @Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults)
    {
        // Answers a parked geolocation prompt; any other request code, or a result with nothing
        // parked, goes to the superclass.
        if(requestCode == 1)
        {
            if(pendingGeoCallback != null && pendingGeoOrigin != null)
            {
                boolean granted = false;

                // granted ends true only if every entry is granted, and an empty array counts as
                // denial. Example: results [GRANTED, DENIED] set granted to true, then to false,
                // and the loop stops.
                if(grantResults.length > 0)
                {
                    for(int grantResult : grantResults)
                    {
                        if(grantResult != PackageManager.PERMISSION_GRANTED)
                        {
                            granted = false;
                            break;
                        }

                        granted = true;
                    }
                }

                pendingGeoCallback.invoke(pendingGeoOrigin, granted, false);

                // Cleared so a later result for code 1 is not applied to a prompt already
                // answered.
                pendingGeoCallback = null;
                pendingGeoOrigin = null;
            }
            else
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		else
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
		invokeWebViewMethod("onResume");

		CookieSyncManager.getInstance().startSync();
    }

	@Override
    public void onSaveInstanceState(Bundle outState)
    {
		super.onSaveInstanceState(outState);
		// Pairs with restoreState in onCreate, which uses it only when no navigation extra is
		// present.
		webView.saveState(outState);
    }

	@Override
    protected void onStart()
    {
    	super.onStart();
    }
    
    @Override
    protected void onStop()
    {
    	super.onStop();
    }

    /**
     * The layout must contain the webView1 view and the contentAdLayout container that onCreate
     * looks up.
     */
    @Override
    protected void setContentView()
    {
    	setContentView(R.layout.webview_main);
    }
}
