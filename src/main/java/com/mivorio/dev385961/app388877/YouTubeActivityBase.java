/*
 * A base screen that lists the videos of one feed from a content provider and refreshes that feed
 * through YouTubeService; the subclass supplies the feed through getFeedUrl. refreshFeed finds or
 * inserts the feed row and decides whether its data is stale. If it is, it registers a receiver
 * for the processed broadcast and starts the service. That receiver stops the refresh spinner and
 * stamps the feed's last update, and a loader queries the channel's rows for the list. Receivers
 * are registered on create and resume and removed on pause, which also stops the service.
 */
package com.mivorio.dev385961.app388877;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;

import java.util.Calendar;
import java.util.Date;

public abstract class YouTubeActivityBase extends MivorioRecyclerActivity implements LoaderManager.LoaderCallbacks
{
    /**
     * Resolved in onCreate while it is still -1.
     */
    int pageId = -1;
    /**
     * Row id of the feed in FeedTable, taken from the insert URI. The loader and both updates
     * filter by it, so refreshFeed must run before the loader is created.
     */
    private long channelId = -1;
    /**
     * Null until onCreateOptionsMenu runs.
     */
    private MenuItem refreshItem;
    private YouTubeStartReceiver startReceiver;
    /**
     * Non-null only while a refresh is in flight. refreshFeed returns early while it is set, so
     * refreshes do not overlap.
     */
    private YouTubeResponseReceiver responseReceiver;
    /**
     * Records a start request made before the menu existed, so onCreateOptionsMenu can replay it.
     */
    private boolean startRefreshWhenReady;
    /**
     * This page's own feed, set in onCreate. Both receivers ignore broadcasts whose URL differs.
     */
    private String feedUrl;

    public class YouTubeStartReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String url = intent.getStringExtra("URL");
            if ((url != null) && (url.equals(feedUrl)))
            {
                startRefreshAnimation();
            }
        }
    }

    public class YouTubeResponseReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String url = intent.getStringExtra("URL");
            boolean starting = intent.getBooleanExtra("STARTING", false);
            // A feed-starting action starts the spinner whatever URL it carries. Other broadcasts
            // count only when their URL is this page's feed.
            if (intent.getAction().equals("com.mivorio.dev385961.app388877.intent.action.FEED_STARTING"))
                startRefreshAnimation();
            else if ((url != null) && (url.equals(feedUrl)))
            {
                // STARTING false means processing has finished. The spinner stops and this
                // receiver is removed so a new refresh can begin. The feed row then gets the
                // current time as last_update, which the five-minute check in refreshFeed reads.
                if (!starting)
                {
                    stopRefreshAnimation();
                    unregisterResponseReceiver();

                    String timestamp = DateFormatter.now();
                    String where = "_id=?";
                    ContentResolver resolver = getContentResolver();
                    ContentValues values = new ContentValues();
                    values.put("last_update", timestamp);
                    resolver.update(FeedContract.FeedTable.CONTENT_URI, values, where, new String[]{ "" + channelId });
                }
                else
                    startRefreshAnimation();
            }
        }
    }

    private void registerStartReceiver()
    {
        // The null check is needed because both onCreate and onResume call this method.
        if (startReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev385961.app388877.intent.action.FEED_STARTING");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            startReceiver = new YouTubeStartReceiver();
            registerReceiver(startReceiver, filter);
        }
    }

    protected abstract String getFeedUrl();

    public final void refreshFeed(boolean force)
    {
        // Skips when a refresh is already running or the page has no feed URL.
        if ((responseReceiver != null) || (feedUrl == null) || (feedUrl.equals("")) )
            return;

        ContentResolver resolver = getContentResolver();
        ContentValues values = new ContentValues();
        values.put("title", feedUrl);
        values.put("link", feedUrl);
        // The insert returns the URI of the feed row; reading that row back gives its id and
        // last_update.
        Uri uri = resolver.insert(FeedContract.FeedTable.CONTENT_URI, values);

        boolean refresh = false;
        String now = DateFormatter.now();
        Cursor cursor = resolver.query(uri, null, null, null, null);
        if (cursor != null)
        {
            if (cursor.moveToFirst())
            {
                channelId = ContentUris.parseId(uri);
                if (!force)
                {
                    int column = cursor.getColumnIndexOrThrow("last_update");
                    String lastUpdate = cursor.getString(column);
                    // An empty or missing last_update means no finished refresh is recorded, so
                    // the feed refreshes.
                    if ((lastUpdate != null) && (!lastUpdate.equals("")))
                    {
                        Date lastDate = DateFormatter.parse(lastUpdate);
                        if (lastDate != null)
                        {
                            // Data counts as stale once five minutes have passed since
                            // last_update. With last 10:00 and now 10:07, 10:05 is before 10:07,
                            // so compare is below 0 and a refresh runs; at 10:03 it does not.
                            Calendar cal = Calendar.getInstance();
                            cal.setTime(lastDate);
                            cal.add(Calendar.MINUTE, 5);
                            Date extendedDate = cal.getTime();
                            Date nowDate = DateFormatter.parse(now);

                            // If either date fails to parse, compare stays -1 and a refresh runs.
                            int compare = -1;
                            if ((extendedDate != null) && (nowDate != null))
                                compare = extendedDate.compareTo(nowDate);
                            if (compare < 0)
                                refresh = true;
                        }
                        else
                            refresh = true;
                    }
                    else
                        refresh = true;
                }
                else
                    refresh = true;
            }
            cursor.close();
        }
        if (refresh)
        {
            // A forced refresh from the menu skips onRefreshStarted.
            if (!force)
                onRefreshStarted();

            IntentFilter responseFilter = new IntentFilter("com.mivorio.dev385961.app388877.intent.action.FEED_PROCESSED");
            responseFilter.addCategory(Intent.CATEGORY_DEFAULT);
            responseReceiver = new YouTubeResponseReceiver();
            registerReceiver(responseReceiver, responseFilter);

            // last_update is cleared before the service starts. If the page is left before the
            // processed broadcast arrives, the next non-forced check sees an empty value and
            // refreshes again.
            ContentValues cv = new ContentValues();
            cv.put("last_update", "");

            String where = "_id=?";
            resolver.update(FeedContract.FeedTable.CONTENT_URI, cv, where, new String[]{ "" + channelId });

            Intent feedIntent = new Intent(this, YouTubeService.class);
            feedIntent.putExtra("URL", feedUrl);
            feedIntent.putExtra("CHANNEL_ID", channelId);
            feedIntent.putExtra("REMOVE_ITEMS_NOT_IN_FEED", true);
            startService(feedIntent);
        } else {
            unregisterResponseReceiver();
        }
    }

    protected abstract void onRefreshStopped();

    protected abstract void onRefreshStarted();

    protected final void unregisterResponseReceiver()
    {
        if (responseReceiver != null)
        {
            unregisterReceiver(responseReceiver);
            responseReceiver = null;
        }
    }

    protected final void startRefreshAnimation()
    {
        boolean noMenuYet = true;
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            noMenuYet = false;
        }
        // If the menu is not inflated yet, the request is remembered and replayed once it is.
        startRefreshWhenReady = noMenuYet;
    }

    protected final void stopRefreshAnimation()
    {
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        // onRefreshStopped runs even when there is no menu item to collapse.
        onRefreshStopped();
        startRefreshWhenReady = false;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // feedUrl must be set before the receivers are registered and the feed is refreshed,
        // because both compare against it.
        feedUrl = getFeedUrl();
        if (pageId == -1)
            pageId = PageIdResolver.resolve(this);

        registerStartReceiver();
        refreshFeed(false);

        // The loader starts only for a non-empty feed URL. When the feed row was found,
        // refreshFeed has set channelId by this point.
        if ((feedUrl != null) && (!feedUrl.equals("")))
            getSupportLoaderManager().initLoader(1, null, this);

        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout, AdSettings.Mode.NONE);
    }

    @Override
    public android.support.v4.content.Loader<Cursor> onCreateLoader(int i, Bundle bundle)
    {
        String[] projection =
        {
            "_id",
            "title",
            "video_id",
            "description",
            "pubdate",
            "thumb"
        };

        String selection = "channel_id = ?";
        String channelKey = Long.toString(channelId);
        String[] selectionArgs = { channelKey };

        // If a refresh date is stored under the channel id, only rows updated on or after that
        // date are shown, newest pubdate first.
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev385961.app388877.YouTubeRefreshDates", Context.MODE_PRIVATE);
        if (prefs != null)
        {
            String date = prefs.getString(channelKey, null);
            if (date != null)
            {
                selection += " AND last_update >= ?";
                selectionArgs = new String[] { channelKey, date };
            }
        }
        return new android.support.v4.content.CursorLoader(this, FeedContract.ChannelTable.CONTENT_URI, projection, selection, selectionArgs, "pubdate DESC");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.youtube_options_menu, menu);
        refreshItem = menu.findItem(R.id.refresh);
        if (startRefreshWhenReady)
            startRefreshAnimation();
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout, AdSettings.Mode.NONE);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void onLoadFinished(android.support.v4.content.Loader loader, Object object)
    {
        Cursor data = (Cursor) object;
        // Only loader 1 is created here, and its cursor feeds the list.
        switch (loader.getId())
        {
            case 1:
            {
                swapCursor(data);
                break;
            }
        }
    }

    @Override
    public void onLoaderReset(android.support.v4.content.Loader loader)
    {
        // Drops the list's cursor when the loader's data goes away.
        swapCursor(null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result = false;

        switch (item.getItemId())
        {
            case R.id.refresh:
            {
                // A menu refresh ignores the five-minute check.
                refreshFeed(true);
                result = true;
                break;
            }
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // While paused, both receivers are removed, the spinner stops and the service is stopped.
        // onResume registers the start receiver again and checks staleness again.
        if (startReceiver != null)
        {
            unregisterReceiver(startReceiver);
            startReceiver = null;
        }
        unregisterResponseReceiver();
        stopRefreshAnimation();
        stopService(new Intent(this, YouTubeService.class));
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        registerStartReceiver();
        refreshFeed(false);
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
}
