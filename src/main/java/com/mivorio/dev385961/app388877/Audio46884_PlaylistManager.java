/*
 * Runs playlist work on the IntentService worker thread: reading a saved playlist from app-private
 * storage, building an expanded playlist from string-array resources, and writing the current
 * playlist back out. Callers start it with an action intent, which createLoadIntent can build for
 * loads, and learn the outcome from LocalBroadcastManager broadcasts that carry a status name and,
 * where known, the file name or playlist id. The current playlist lives in a static field shared
 * with the static helpers, so an expand needs a load or setCurrentPlaylist to have set it first.
 * Each step's status is also stored in shared preferences, so readStatus and the is-checks can see
 * progress from outside the service. A cancel is acted on in onStartCommand on the main thread by
 * flagging the volatile loader, expander and cancelled fields that the worker checks.
 */
package com.mivorio.dev385961.app388877;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Provides the ability to load or generate playlists on the background.
 */
public class Audio46884_PlaylistManager extends IntentService
{
    /**
     * Every action and broadcast name below is this prefix plus a suffix, so senders and receivers
     * must use these constants rather than build the names by hand.
     */
    public static String getActionPrefix()
    {
        return "com.mivorio.dev385961.app388877.Audio46884.PlaylistManager.";
    }

    /**
     * Actions accepted by onHandleIntent; CANCEL is also intercepted earlier in onStartCommand.
     */
    public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    /**
     * Extra keys shared by request intents and result broadcasts; unlike the actions they are
     * fixed literals that do not use getActionPrefix.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev385961.app388877.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILENAME = "com.mivorio.dev385961.app388877.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_STATUS = "com.mivorio.dev385961.app388877.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev385961.app388877.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev385961.app388877.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * The four resource extras name string-array resources read by ACTION_EXPAND; an absent extra
     * reads back as 0.
     */
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev385961.app388877.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev385961.app388877.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev385961.app388877.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev385961.app388877.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Results go only through LocalBroadcastManager, so receivers must register with the local
     * manager in the same process; every one carries CATEGORY_DEFAULT.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

    /**
     * Return an intent that can be used to load a playlist.
     *
     * @param context The context to use to create the intent.
     * @param fileName The file with the playlist data.
     * @return The intent.
     */
    static Intent createLoadIntent(Context context, String fileName)
    {
        Intent result;
        long maxAgeMillisecs;

        // The explicit component targets this service, while the action selects the LOAD branch in
        // onHandleIntent.
        result = new Intent(Audio46884_PlaylistManager.ACTION_LOAD, null, context, Audio46884_PlaylistManager.class);
        result.putExtra(Audio46884_PlaylistManager.EXTRA_FILENAME, fileName);
        // The age is fixed at 0, so the >= 0 test always passes and the extra is always written;
        // loadPlaylist checks age only when it is above 0, so a load started through this intent
        // never reports STALE, whereas an intent without the extra falls back to one day.
        maxAgeMillisecs = 0;

        if(maxAgeMillisecs >= 0)
        {
            result.putExtra(Audio46884_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, maxAgeMillisecs);
        }

        return result;
    }

    /**
     * Set in onCreate, which IntentService runs before any intent reaches onHandleIntent; every
     * broadcast goes through it.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Last value given to setStatus; broadcastError and the not-loaded broadcast send its name.
     */
    private volatile PlaylistStatus status;
    /**
     * Static, so the current playlist is shared by all instances of this service and the static
     * accessors, and it outlives a single service run while the process lives.
     */
    private static Playlist currentPlaylist;
    /**
     * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
     * thread; volatile makes a cancel visible to the running job.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Assigned only in onStartCommand, when a cancel intent arrives.
     */
    private volatile boolean cancelled;

    public Audio46884_PlaylistManager()
    {
        // The name passed to super names the worker thread that IntentService creates.
        super("Audio46884_PlaylistManager");

        // UNKNOWN is held only in memory here; preferences are not written until the first
        // setStatus.
        this.status = PlaylistStatus.UNKNOWN;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // IntentService hands intents to this method one at a time on its worker, so a load, an
        // expand and a save queued in that order run in that order.
        if (intent != null)
        {
            String action = intent.getAction();

            /*
             * What we do will depend on the action. Loading reads a previously stored playlist
             * and, if it is fresh enough, makes it the current playlist. Expanding builds a
             * playlist from the specified resources, makes it the current playlist and
             * optionally writes it out to storage. Saving writes the current playlist out to
             * storage.
             */

            if (ACTION_LOAD.equals(action))
            {
                String fileName;
                long maxAgeMillisecs;
                Playlist playlist;

                // Set before validation so LOADING is stored even when the request fails at once;
                // isLoadingOrExpanding reads this stored value.
                setStatus(PlaylistStatus.LOADING);

                fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day.
                maxAgeMillisecs = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS,
                        DateUtils.DAY_IN_MILLIS);

                // A missing or empty file name ends the request with ERROR_LOADING; with a null
                // name the error broadcast carries no file name extra.
                if((fileName == null) || ("".equals(fileName)))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }

                /*
                 * Try to load an existing playlist from the specified file.
                 * If successful, then that is our current playlist.
                 */

                playlist = loadPlaylist(fileName, maxAgeMillisecs);

                /*
                 * Issue the appropriate broadcast based on the outcome of the playlist load process.
                 */

                if((cancelled) || (((loader != null) && (loader.isCancelled())) ||
                        ((expander != null) && (expander.isCancelled()))))
                {
                    // The cancel test covers the flag, this load's loader and any expander left
                    // from an earlier expand, so a cancel wins even when a playlist was read, and
                    // that playlist is not made current.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                }
                else if(playlist != null)
                {
                    if(playlist != null)
                    {
                        // Only this branch replaces currentPlaylist, and it does so before the
                        // broadcast, so receivers calling getCurrentPlaylist see the loaded
                        // playlist.
                        Intent outIntent = new Intent();
                        outIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        outIntent.putExtra(EXTRA_FILENAME, fileName);
                        outIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(outIntent);
                    }
                }
                else
                {
                    // Reached when loadPlaylist returned null; the status extra tells why, for
                    // example STALE, NOT_FOUND or ERROR_LOADING.
                    Intent outIntent = new Intent();
                    outIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    outIntent.putExtra(EXTRA_STATUS, status.name());
                    outIntent.putExtra(EXTRA_FILENAME, fileName);
                    broadcastManager.sendBroadcast(outIntent);
                }
            }
            else if(ACTION_EXPAND.equals(action))
            {
                String id;
                Playlist sourcePlaylist;
                Playlist playlist;
                int filesResourceId;
                int titlesResourceId;
                int descriptionsResourceId;
                int trackTypesResourceId;
                String fileName;
                boolean saveAfterExpanding;
                Resources res;
                String[] files;
                String[] titles;
                String[] descriptions;
                String[] trackTypesStrings;

                setStatus(PlaylistStatus.EXPANDING);

                // Expansion starts from the current playlist; without one the request ends with
                // ERROR_EXPANDING and an error broadcast that has neither file name nor id.
                sourcePlaylist = Audio46884_PlaylistManager.currentPlaylist;

                if(sourcePlaylist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // Kept so the later broadcasts can name the source playlist.
                id = sourcePlaylist.id;

                filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Saving needs a non-empty name and the flag; a null name passes the first test,
                // because "".equals(null) is false, and savePlaylist then stops with ERROR_SAVING.
                saveAfterExpanding = !"".equals(fileName)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // A cancel that arrived before this point skips the expansion; the error broadcast
                // carries the source id.
                if(cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylist.id);
                    playlist = null;
                }
                else if(sourcePlaylist != null)
                {
                    res = getResources();

                    if(res != null)
                    {
                        /*
                         * Expand the playlist.
                         */
                        expander =new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);

                        if(expander != null)
                        {
                            // All four arrays are read before the source's properties, defaults,
                            // attributes and metadata are handed to the expander.
                            files = res.getStringArray(filesResourceId);
                            titles = res.getStringArray(titlesResourceId);
                            descriptions = res.getStringArray(descriptionsResourceId);
                            trackTypesStrings = res.getStringArray(trackTypesResourceId);

                            // These are plain assignments, so the expander receives the source's
                            // objects, not copies.
                            expander.properties = sourcePlaylist.properties;
                            expander.defaults = sourcePlaylist.defaults;
                            expander.attributes = sourcePlaylist.attributes;
                            expander.metadata = sourcePlaylist.metadata;
                            playlist = expander.expand(files, titles,
                                    descriptions, trackTypesStrings).build();
                        }
                        else
                        {
                            playlist = null;
                        }
                    }
                    else
                    {
                        playlist = null;
                    }
                }
                else
                {
                    playlist = null;
                }

                /*
                 * Issue the appropriate broadcast based on the outcome of the playlist generation process.
                 */

                if((expander != null) && (expander.isCancelled()))
                {
                    // An expander cancelled during expand wins over a built playlist, so the
                    // result is dropped and currentPlaylist keeps the source.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, id);
                }
                else if(playlist != null)
                {
                    // EXPANDED is stored before AudioService is notified and before the broadcast
                    // is sent.
                    setStatus(PlaylistStatus.EXPANDED);
                    // Notified with the expanded playlist, which replaces the source as current.
                    AudioService.onPlaylistExpanded(playlist);

                    if(playlist != null)
                    {
                        Intent outIntent = new Intent();
                        outIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replacing currentPlaylist before the broadcast lets receivers read the
                        // expanded playlist.
                        currentPlaylist = playlist;
                        outIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(outIntent);
                    }

                    if(saveAfterExpanding)
                    {
                        // The save runs within this same worker call, after the expanded
                        // broadcast, and sends its own SAVED or error broadcast.
                        savePlaylist(playlist, fileName);
                    }
                }
                else
                {
                    // Reached when expand built nothing or resources were unavailable; the error
                    // broadcast names the source id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, id);
                }
            }
            else if(ACTION_SAVE.equals(action))
            {
                String fileName;

                // Writes currentPlaylist as it stands when this intent is reached; a null playlist
                // or name ends with ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                fileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, fileName);
            }
            else if(ACTION_CANCEL.equals(action))
            {
                /*
                 * Currently no-op.
                 */
            }
        }
    }

    @Override
    public void onDestroy()
    {
        // A pending or running loader is marked cancelled here unless the status is SAVING, so the
        // loader that is writing a save keeps its state.
        if((status != PlaylistStatus.SAVING) && (loader != null) &&
                ((loader.state == Playlist.PlaylistLoader.LoaderState.PENDING) ||
                        (loader.state == Playlist.PlaylistLoader.LoaderState.RUNNING)))
        {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        // The expander is stopped through its cancel method, unlike the loader, whose state field
        // is set directly.
        if((expander != null) &&
                ((expander.state == Playlist.PlaylistExpander.ExpanderState.PENDING) ||
                        (expander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING)))
        {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel takes
        // effect while an earlier intent is still running on the worker.
        if(intent != null)
        {
            String action = intent.getAction();

            if(ACTION_CANCEL.equals(action))
            {
                cancelled = true;

                if(loader != null)
                {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if(expander != null)
                {
                    expander.cancel();
                }

                // stopSelf asks the service to stop; super.onStartCommand below still queues the
                // cancel intent, and its branch in onHandleIntent does nothing.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    private void savePlaylist(Playlist playList, String fileName)
    {
        // On a validation failure the error broadcast carries the file name when it is non-null,
        // but no playlist id.
        if((playList == null) || (fileName == null) || ("".equals(fileName)))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // A new loader wrapping the playlist does the writing; it replaces any loader left from a
        // load, so a cancel or onDestroy then acts on this one.
        loader = new Playlist.PlaylistLoader(playList);

        if(loader == null)
        {
            return;
        }

        try
        {
            DataOutputStream o;

            loader.state = Playlist.PlaylistLoader.LoaderState.RUNNING;
            o = null;

            // The inner try records ERROR on the loader and rethrows, leaving status and broadcast
            // to the outer catch; its finally flushes and closes the stream on both paths.
            try
            {
                // MODE_PRIVATE replaces any existing file of that name.
                o = new DataOutputStream(new BufferedOutputStream(openFileOutput(fileName, Context.MODE_PRIVATE)));
                loader.save(o);
                loader.state = Playlist.PlaylistLoader.LoaderState.DONE;
            }

            catch(IOException e)
            {
                loader.state = Playlist.PlaylistLoader.LoaderState.ERROR;
                throw e;
            }

            finally
            {
                if(o != null)
                {
                    try
                    {
                        // If the flush throws, that exception replaces any one already thrown by
                        // save, and it still reaches the outer catch.
                        o.flush();
                    }
                    catch(IOException e)
                    {
                        throw e;
                    }
                    finally
                    {
                        // Closed even when the flush fails.
                        o.close();
                    }
                }
            }

            // Reached only when save, flush and close all completed without an exception.
            setStatus(PlaylistStatus.SAVED);

            Intent outIntent = new Intent();
            outIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            outIntent.addCategory(Intent.CATEGORY_DEFAULT);
            outIntent.putExtra(EXTRA_FILENAME, fileName);
            broadcastManager.sendBroadcast(outIntent);
        }
        catch(IOException e)
        {
            // Any IOException from writing, flushing or closing ends here with ERROR_SAVING and an
            // error broadcast naming the file.
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    private Playlist loadPlaylist(String fileName, long maxAgeMillisecs)
    {
        Playlist playlist;

        playlist = null;
        // Each load uses a new loader stored in the field, so a cancel from onStartCommand can
        // reach it while load runs.
        loader = new Playlist.PlaylistLoader();

        if(loader == null)
        {
            return playlist;
        }

        try
        {
            long loadTime;

            // The clock is read before loading, so the age is measured from when the request
            // began.
            loadTime = System.currentTimeMillis();
            loader.load(this, fileName);

            // If the loader ends cancelled or in ERROR without throwing, null is returned and the
            // status stays LOADING.
            if(!loader.isCancelled() && (loader.state != Playlist.PlaylistLoader.LoaderState.ERROR))
            {
                long playlistAge;

                // With a one-day limit of 86,400,000 ms and a timestamp 90,000,000 ms before
                // loadTime, the age is over the limit, so the status becomes STALE and null is
                // returned; a timestamp later than loadTime gives a negative age, which also
                // counts as STALE.
                playlistAge = loadTime - loader.timestamp;

                // A max age of 0 or less turns the age check off.
                if(maxAgeMillisecs > 0)
                {
                    if((playlistAge < 0) || (playlistAge > maxAgeMillisecs))
                    {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                }

                playlist = new Playlist(loader, this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            }
        }

        catch(FileNotFoundException e)
        {
            // FileNotFoundException is caught before its superclass IOException, so a missing file
            // reports NOT_FOUND rather than ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        }

        catch(IOException e)
        {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * The status name comes from the field, so callers set the failure status first; the file name
     * and id extras are added only when non-null.
     */
    private void broadcastError(String outFileName, String outPlaylistId)
    {
        Intent outIntent = new Intent();
        outIntent.setAction(BROADCAST_ERROR);
        outIntent.addCategory(Intent.CATEGORY_DEFAULT);
        outIntent.putExtra(EXTRA_STATUS, status.name());

        if(outFileName != null)
        {
            outIntent.putExtra(EXTRA_FILENAME, outFileName);
        }

        if(outPlaylistId != null)
        {
            outIntent.putExtra(EXTRA_PLAYLIST_ID, outPlaylistId);
        }

        broadcastManager.sendBroadcast(outIntent);
    }

    /**
     * Updates the in-memory status and the stored copy together; commit writes synchronously, so
     * readStatus sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;

        /*
         * Write the status to shared preferences
         */
        SharedPreferences cfg = getSharedPreferences("com.mivorio.dev385961.app388877.Audio46884.PlaylistManager",
                Context.MODE_PRIVATE);

        if(cfg != null)
        {
            SharedPreferences.Editor ed = cfg.edit();

            if(ed != null)
            {
                ed.putString("STATUS", status.name());
                ed.commit();
            }
        }
    }

    /**
     * Reads the copy stored by setStatus, so it works without a running service; with nothing
     * stored it returns UNKNOWN.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        /*
         * Read the status from shared preferences
         */
        SharedPreferences cfg = contextWrapper.getSharedPreferences(
                "com.mivorio.dev385961.app388877.Audio46884.PlaylistManager", Context.MODE_PRIVATE);

        if((cfg != null) && (cfg.contains("STATUS")))
        {
            status = PlaylistStatus.valueOf(cfg.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Null until a load, an expand or setCurrentPlaylist has set it.
     */
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * These checks use the stored status, which keeps the last value set; for example, once a save
     * has stored SAVED, isSavingOrExpanding returns false.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * Sets the playlist that ACTION_EXPAND starts from and ACTION_SAVE writes, without sending any
     * broadcast.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

}
