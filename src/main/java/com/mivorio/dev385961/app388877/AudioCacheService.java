/*
 * Keeps one in-memory audio cache map for each named cache file, downloads remote audio into the
 * current map, and reports every change as a process-local broadcast. The saving, loading,
 * downloading and updating of other cache files run in separate services (AudioCacheSaver,
 * AudioCacheLoader, FileDownloader, AudioCacheUpdater). This service starts them with intents and
 * learns their results through four receivers, which onCreate registers and onDestroy removes. The
 * fields savedFileName and loadingFileName mark the save and the load in flight, so a second
 * request for the same name is dropped until a result for it arrives. activeDownloads and
 * pendingDownloads track running downloads: the service stays in the foreground while any run, and
 * when the count reaches zero it saves the map if it changed and leaves the foreground.
 */
package com.mivorio.dev385961.app388877;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheController {

    /**
     * Set in onCreate. Every event this service sends goes through this process-local broadcaster,
     * so only receivers in the same process see it.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * The map that all controller methods work on. It is null after onDestroy, which is why each
     * of those methods checks it first; its file name is currentFileName.
     */
    AudioCacheMap cache;
    /**
     * Name of the cache file the current map belongs to, "" until switchCache sets it. Each
     * download is tagged with this name, and downloader results are compared against it to tell
     * results for the current cache from results for a cache the service has moved away from.
     */
    String currentFileName = "";

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Name of the save in flight, or "" when none is running. startSave refuses a name equal to
     * it, and the saver receiver accepts results only for this name.
     */
    private String savedFileName;
    /**
     * Name of the load in flight, or "" when none is running. loadFile refuses a name equal to it,
     * and the loader receiver clears it when a result for that name arrives.
     */
    private String loadingFileName;
    /**
     * A name waiting to be loaded once the running save ends. Each of the saver's three results
     * loads it if it is non-empty and then clears it.
     */
    private String queuedFileName = "";
    private NotificationManager notificationManager;
    private android.support.v4.app.NotificationCompat.Builder notificationBuilder;
    /**
     * Number of downloads started and not yet finished. startDownload raises it; the completion,
     * cancel and error handlers lower it and reset it to 0 when it would go below. Reaching zero
     * triggers saveIfModified and stopForeground.
     */
    private int activeDownloads;
    /**
     * URIs of downloads in progress. The set is created lazily and set back to null whenever it
     * empties, so isPending has to handle null.
     */
    private Set<String> pendingDownloads;
    /**
     * Both fields hold System.currentTimeMillis() stamps, and both start at 0, so a new service
     * counts as unmodified until the first status change or load.
     */
    private long lastChangeTime;
    private long lastSaveTime;

    /**
     * Shared by every instance in the process and created on the first registerCache call.
     * ConcurrentHashMap rejects null keys and values; registerCache keeps them out by checking the
     * id and by turning a null map into a remove.
     */
    private static Map<String, AudioCacheMap> caches;

    /**
     * Called by an AudioCacheMap after it tries to delete an item's file. Success becomes a
     * DELETED broadcast; failure becomes an ERROR broadcast whose message names the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onFileDeleted(final String uri, final String path, boolean deleted) {
            if (deleted) {
                broadcastDeleted(uri, path);
            } else {
                broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    private AudioCacheController.StatusListener externalStatusListener;

    /**
     * Attached to the current map. Each status change stamps lastChangeTime, which makes
     * isModified true until the next successful save. It then broadcasts STATUS_CHANGE with the
     * enum constant's name and the URI, and forwards the change to externalStatusListener when one
     * is set.
     */
    private AudioCacheController.StatusListener cacheStatusListener = new AudioCacheController.StatusListener() {
        @Override
        public void onStatusChanged(final String uri, final CacheItem.CacheStatus status) {
            lastChangeTime = System.currentTimeMillis();
            final Intent intent = new Intent();
            intent.setAction("com.mivorio.dev385961.app388877.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.mivorio.dev385961.app388877.extra.STATUS", status.name());
            intent.putExtra("com.mivorio.dev385961.app388877.extra.FILE", uri);
            localBroadcastManager.sendBroadcast(intent);
            if (externalStatusListener != null) {
                externalStatusListener.onStatusChanged(uri, status);
            }
        }
    };

    /**
     * Field initializers run before the constructor body, so deleteListener is already non-null
     * here. The status listener is attached later, in onCreate.
     */
    public AudioCacheService() {
        cache = new AudioCacheMap(deleteListener);
    }

    /**
     * A null or empty id is ignored, and a null map removes the entry. Example: registerCache("a",
     * map) and then registerCache("a", null) leaves getCache("a") returning null.
     */
    public static void registerCache(final String cacheId, final AudioCacheMap cacheMap) {
        if (cacheId == null || cacheId.length() <= 0) return;
        if (caches == null) caches = new ConcurrentHashMap<>();
        if (caches == null) return;
        if (cacheMap != null) {
            caches.put(cacheId, cacheMap);
        } else {
            caches.remove(cacheId);
        }
    }

    /**
     * Returns null for a null or empty id, before anything has been registered, or when no map is
     * stored under the id.
     */
    public static AudioCacheMap getCache(final String cacheId) {
        if (cacheId != null && cacheId.length() > 0 && caches != null) {
            return caches.get(cacheId);
        }
        return null;
    }

    /**
     * Reads the flag that markNotFound writes under "notfound_" plus the name, in the
     * "AudioCacheService" preferences. Returns false for an empty name or a name never marked. The
     * name must not be null, since its length is read first.
     */
    static boolean isNotFound(final Context appContext, final String fileName) {
        boolean result = false;
        if (fileName.length() > 0) {
            final SharedPreferences sp = appContext.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sp != null) {
                result = sp.getBoolean("notfound_" + fileName, false);
            }
        }
        return result;
    }

    /**
     * apply() writes to disk in the background but updates the in-memory preferences at once, so
     * an isNotFound call right after this one already returns true.
     */
    private static void markNotFound(final Context appContext, final String fileName) {
        if (fileName != null && fileName.length() > 0) {
            final SharedPreferences sp = appContext.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sp != null) {
                final SharedPreferences.Editor ed = sp.edit();
                if (ed != null) {
                    ed.putBoolean("notfound_" + fileName, true);
                    ed.apply();
                }
            }
        }
    }

    /**
     * Example: a status change at t=1000 after a save at t=900 makes this true; a SAVED result at
     * t=1100 makes it false again.
     */
    private boolean isModified() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Saves under currentFileName only when something has changed since the last successful save.
     */
    private void saveIfModified() {
        if (isModified()) {
            startSave(currentFileName, cache);
        }
    }

    /**
     * Does nothing for an empty name, a null map, or a name whose save is still running. The
     * intent carries only the name, so the map is first registered under that name in the static
     * registry. On Android 8 and later, a service started with startForegroundService must call
     * startForeground soon afterwards; ContextCompat falls back to startService on older versions.
     */
    private void startSave(final String fileName, final AudioCacheMap cacheMap) {
        if (fileName != null && fileName.length() > 0 && cacheMap != null && !fileName.equals(savedFileName)) {
            final Intent intent =
                    new Intent(AudioCacheService.this, AudioCacheSaver.class);
            registerCache(fileName, cacheMap);
            intent.putExtra("com.mivorio.dev385961.app388877.extra.FILENAME", fileName);
            savedFileName = fileName;
            ContextCompat.startForegroundService(AudioCacheService.this, intent);
        }
    }

    /**
     * Built once and reused, so each progress update changes the same notification. The channel id
     * "audio_cache" matches the channel created in onCreate. Ongoing and alert-once, so repeated
     * updates neither re-alert the user nor let the notification be swiped away.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache");
            notificationBuilder
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(android.app.Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * ArraySet holds each URI once, so a URI added again by the DOWNLOADING handler is not counted
     * twice.
     */
    private void addPendingDownload(final String uri) {
        if (pendingDownloads == null) pendingDownloads = new ArraySet<>();
        pendingDownloads.add(uri);
    }

    final boolean isPending(final String uri) {
        return pendingDownloads != null && uri != null && pendingDownloads.contains(uri);
    }

    /**
     * FILE carries the URI the error is about. broadcastError sends the same action with FILE set
     * to "" and no message.
     */
    final void broadcastErrorMessage(final String uri, final String errorMessage) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev385961.app388877.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev385961.app388877.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.mivorio.dev385961.app388877.extra.FILE", uri);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastError() {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev385961.app388877.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev385961.app388877.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Makes cacheId current. A registered map is reused: it gets this service's listeners, and
     * when merge is set and it is not already the current map, merge is called on it with the
     * current map before it replaces that map. With no registered map, an empty map is registered
     * under the id and a load of that file is started.
     */
    final void switchCache(final String cacheId, final boolean merge) {
        AudioCacheMap mapToSwitch = getCache(cacheId);
        if (mapToSwitch == null) {
            cache = new AudioCacheMap(deleteListener);
            cache.statusListener = cacheStatusListener;
            registerCache(cacheId, cache);
            loadFile(cacheId);
        } else {
            mapToSwitch.deleteListener = deleteListener;
            mapToSwitch.statusListener = cacheStatusListener;
            if (merge && cache != null && mapToSwitch != cache) {
                mapToSwitch.merge(cache);
            }
            cache = mapToSwitch;
        }
        currentFileName = cacheId;
    }

    final void saveFile(final String fileName) {
        startSave(fileName, cache);
    }

    /**
     * Does nothing for an empty name or for the name already loading. Clearing queuedFileName when
     * it holds the same name stops a finishing save from loading that name a second time.
     */
    final void loadFile(final String fileName) {
        if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFileName)) {
            final Intent intent =
                    new Intent(AudioCacheService.this, AudioCacheLoader.class);
            intent.putExtra("com.mivorio.dev385961.app388877.extra.FILENAME", fileName);
            loadingFileName = fileName;
            startService(intent);
            if (fileName.equals(queuedFileName)) queuedFileName = "";
        }
    }

    /**
     * Reused for both save and load cancellations; only the file name is sent.
     */
    final void broadcastCancelled(final String fileName) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev385961.app388877.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev385961.app388877.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(final String fileName) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev385961.app388877.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev385961.app388877.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(final String uri, final String localPath) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev385961.app388877.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev385961.app388877.extra.FROM_URI", uri);
        intent.putExtra("com.mivorio.dev385961.app388877.extra.TO_PATH", localPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(final String uri, final String localPath) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev385961.app388877.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev385961.app388877.extra.FROM_URI", uri);
        intent.putExtra("com.mivorio.dev385961.app388877.extra.TO_PATH", localPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Each bind returns a new ServiceBinder wrapping this instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Sets up the notification channel, makes sure a real map carries the status listener, and
     * registers the four result receivers. Registering the saver and loader receivers also resets
     * their in-flight names, so no old name blocks the first save or load.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26; on older versions NotificationCompat
        // ignores the builder's channel id. The channel is low importance, hidden on the lock
        // screen, and has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final android.app.NotificationChannel notificationChannel =
                    new android.app.NotificationChannel("audio_cache",
                            getString(R.string.audio_manager_notification_channel),
                            NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // The map created by the constructor is kept. A missing map, or the shared EMPTY instance,
        // is replaced so the listener is never attached to EMPTY.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(deleteListener);
        }
        cache.statusListener = cacheStatusListener;

        // Listens for the five FileDownloader results. The filter requires CATEGORY_DEFAULT, as do
        // the other three filters below.
        if (downloaderReceiver == null) {
            final IntentFilter intentFilter =
                    new IntentFilter("com.mivorio.dev385961.app388877.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev385961.app388877.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.mivorio.dev385961.app388877.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.mivorio.dev385961.app388877.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev385961.app388877.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
        }

        if (saverReceiver == null) {
            final IntentFilter intentFilter =
                    new IntentFilter("com.mivorio.dev385961.app388877.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.mivorio.dev385961.app388877.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev385961.app388877.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
                savedFileName = "";
            }
        }

        if (loaderReceiver == null) {
            final IntentFilter intentFilter =
                    new IntentFilter("com.mivorio.dev385961.app388877.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.mivorio.dev385961.app388877.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.mivorio.dev385961.app388877.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev385961.app388877.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {
            final IntentFilter intentFilter =
                    new IntentFilter("com.mivorio.dev385961.app388877.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.mivorio.dev385961.app388877.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev385961.app388877.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    /**
     * Receivers are removed first, so no results arrive while the service shuts down.
     * savedFileName is cleared before saveIfModified, which lets a final save start even if a save
     * of the same name was still running. The map then loses both listeners, so it no longer calls
     * back into this instance while it may still be reachable from the static registry.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savedFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Must run before cache is set to null, because startSave reads the map.
        saveIfModified();
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * START only needs the service to be running. SAVE_CACHE and LOAD_CACHE fall back to
     * currentFileName when the intent carries no name. START_NOT_STICKY means that after the
     * system kills the service, it is not restarted unless new start requests are pending.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        if (action.equals("com.mivorio.dev385961.app388877.AudioCache.action.START")) {
        } else if (action.equals("com.mivorio.dev385961.app388877.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.mivorio.dev385961.app388877.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            // With ONLY_IF_CHANGED set, the save runs only when isModified is true; otherwise it
            // always runs, still subject to startSave's checks on the name and the in-flight save.
            boolean onlyIfChanged = intent.getBooleanExtra("com.mivorio.dev385961.app388877.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || isModified()) {
                saveFile(fileName);
            }
        } else if (action.equals("com.mivorio.dev385961.app388877.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.mivorio.dev385961.app388877.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            loadFile(fileName);
        } else if (action.equals("com.mivorio.dev385961.app388877.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.mivorio.dev385961.app388877.AudioCache.action.DOWNLOAD")) {
            startDownload(intent.getStringExtra("com.mivorio.dev385961.app388877.extra.FROM_URI"),
                    intent.getBooleanExtra("com.mivorio.dev385961.app388877.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.mivorio.dev385961.app388877.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.mivorio.dev385961.app388877.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("com.mivorio.dev385961.app388877.AudioCache.action.DELETE")) {
            deleteCachedFile(intent.getStringExtra("com.mivorio.dev385961.app388877.extra.FROM_URI"));
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    /**
     * Returning true makes the system call onRebind, not onBind, when clients bind again after all
     * of them have unbound.
     */
    @Override
    public boolean onUnbind(Intent rootIntent) {
        return true;
    }

    /**
     * This controller method and the ones below forward to the current map, and return empty
     * values or do nothing once onDestroy has cleared it.
     */
    @Override
    public final CacheItem getItem(final String uri) {
        if (cache != null) {
            return cache.getItem(uri);
        } else {
            return CacheItem.empty();
        }
    }

    @Override
    public final boolean contains(final String uri) {
        if (cache != null) {
            return cache.contains(uri);
        } else {
            return false;
        }
    }

    @Override
    public final boolean isCachedFile(final String uri) {
        if (cache != null) {
            return cache.isCached(uri);
        } else {
            return false;
        }
    }

    /**
     * Returns true when the URI is already pending, when a cached file still exists on disk
     * (status set to READY, ALREADY_IN_CACHE broadcast, no download), or when a download was
     * started. Returns false for a null map, an empty URI or no network. A cached item whose file
     * has gone missing is downloaded again.
     */
    @Override
    public final boolean startDownload(final String uri, final boolean overwrite, final boolean playWhenReady, final PendingIntent autoplayIntent) {
        if (isPending(uri)) return true; // Already downloading...

        if (cache != null && uri != null && uri.length() > 0) {
            if (!overwrite && cache.isCached(uri)) {
                String localPath = cache.getPath(uri);
                if (new File(localPath).exists()) {
                    cache.setStatus(uri, CacheItem.CacheStatus.READY);
                    final Intent intent = new Intent();
                    intent.setAction("com.mivorio.dev385961.app388877.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.mivorio.dev385961.app388877.extra.FROM_URI", uri);
                    intent.putExtra("com.mivorio.dev385961.app388877.extra.TO_PATH", localPath);
                    localBroadcastManager.sendBroadcast(intent);
                    return true;
                }
            }
            // Each started download raises activeDownloads once and is added to pendingDownloads
            // once; its result handler undoes both. The notification starts with empty text, which
            // PROGRESS broadcasts fill in later.
            if (NetworkUtils.isAvailable()) {
                NotificationCompat.Builder notificationBuilder = getNotificationBuilder();
                Notification notification = notificationBuilder.setContentText("").build();
                activeDownloads++;
                startForeground(R.id.audio_download_notification, notification);
                cache.setStatus(uri, CacheItem.CacheStatus.QUEUED);
                // mkdirs returns false when the folder already exists, and the result is not
                // checked. The new path is stored in the map before the downloader is given it, so
                // the map and the downloader agree on the target file.
                new File(cache.getDirectory()).mkdirs();
                String localPath = cache.createPath(uri);
                cache.setPath(uri, localPath);
                final Intent downloaderIntent =
                        new Intent(AudioCacheService.this, FileDownloader.class);
                downloaderIntent.putExtra("com.mivorio.dev385961.app388877.extra.FROM_URI", uri);
                downloaderIntent.putExtra("com.mivorio.dev385961.app388877.extra.TO_PATH", cache.getPath(uri));
                downloaderIntent.putExtra("com.mivorio.dev385961.app388877.extra.ACCEPT_HEADER", "audio/*");
                downloaderIntent.putExtra("com.mivorio.dev385961.app388877.extra.AUTOPLAY", playWhenReady);
                // Tags the download with the current cache name, so its results can be matched to
                // this cache even after the service has switched to another one.
                downloaderIntent.putExtra("com.mivorio.dev385961.app388877.extra.AUDIO_CACHE_FILENAME", currentFileName);
                downloaderIntent.putExtra("com.mivorio.dev385961.app388877.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) downloaderIntent.putExtra("com.mivorio.dev385961.app388877.extra.AUTOPLAY_INTENT", autoplayIntent);
                downloaderIntent.putExtra("com.mivorio.dev385961.app388877.extra.OVERWRITE", false);
                // The downloader is told to reject responses whose type is text/html.
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                downloaderIntent.putStringArrayListExtra("com.mivorio.dev385961.app388877.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                startService(downloaderIntent);
                addPendingDownload(uri);
                return true;
            }
        }
        return false;
    }

    @Override
    public final boolean download(String uri) {
        // Starts a download with no overwrite, no autoplay and no callback intent.
        return startDownload(uri, false, false, null);
    }

    @Override
    public final String getCachedPath(final String uri) {
        if (cache != null) {
            return cache.getPath(uri);
        } else {
            return "";
        }
    }

    /** The file of that name in the cache folder. */
    public final String getCacheFilePath(final String path) {
        // Only the last element of the given path is kept: "/x/y/song.mp3" becomes song.mp3 inside
        // the cache directory. With no map, the input is returned unchanged.
        return cache != null ? new File(cache.getDirectory(), new File(path).getName()).getPath() : path;
    }

    /**
     * Requires a non-empty URI, a network reported as available, and a cached item. Returns true
     * as soon as those checks pass, before any asynchronous delete finishes; the outcome arrives
     * later as a DELETED or an ERROR broadcast. A cached item with an empty path also returns true
     * without any change.
     */
    @Override
    public final boolean deleteCachedFile(final String uri) {
        if (cache == null) return false;
        if (uri != null && uri.length() > 0 && NetworkUtils.isAvailable() && cache.isCached(uri)) {
            final String path = cache.getPath(uri);
            if (path != null && path.length() > 0) {
                if (new File(path).exists()) {
                    // Runs when FileDeleteTask ends. The cached flag and status are reset only on
                    // success, so after a failed delete the item stays marked as cached.
                    FileDeleteTask.DeleteResultCallback callback =
                            new FileDeleteTask.DeleteResultCallback() {
                                @Override
                                public void onResult(boolean deleted) {
                                    if (deleted) {
                                        cache.setCached(uri, false);
                                        cache.setStatus(uri, CacheItem.CacheStatus.READY);
                                        broadcastDeleted(uri, path);
                                    } else {
                                        broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            };
                    (new FileDeleteTask(callback)).execute(path);
                } else {
                    // The file is already gone, so the item is only marked uncached and READY, and
                    // no broadcast is sent.
                    cache.setCached(uri, false);
                    cache.setStatus(uri, CacheItem.CacheStatus.READY);
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public final void setCachedFlag(final String uri, final boolean cached) {
        if (cache != null) {
            cache.setCached(uri, cached);
        }
    }

    @Override
    public final void setStatus(final String uri, final CacheItem.CacheStatus status) {
        if (cache != null) {
            cache.setStatus(uri, status);
        }
    }

    @Override
    public final void setProgress(String uri, int progress) {
        if (cache != null) {
            cache.setProgress(uri, progress);
        }
    }

    /**
     * Accepts a result when it is tagged with the current cache name or when the current map holds
     * its URI; other results are left alone, except that DOWNLOADED results for another cache are
     * handed to AudioCacheUpdater. Each accepted completion, cancel or error releases its download
     * from pendingDownloads and lowers activeDownloads.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String fileName = intent.getStringExtra("com.mivorio.dev385961.app388877.extra.AUDIO_CACHE_FILENAME");
            // An untagged result (null name) counts as not belonging to the current cache.
            boolean forCurrentCache = (fileName != null) && fileName.equals(currentFileName);
            if ("com.mivorio.dev385961.app388877.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String uri = intent.getStringExtra("com.mivorio.dev385961.app388877.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    // Ignore old messages that have snuk in after our cache has moved on!
                    if (forCurrentCache || cache.contains(uri)) {
                        final String localPath = intent.getStringExtra("com.mivorio.dev385961.app388877.extra.TO_PATH");
                        cache.setStatus(uri, CacheItem.CacheStatus.DOWNLOADING);
                        // Adding is a no-op for a download started here. A download for the
                        // current map that this instance did not start becomes pending too, so its
                        // later result is released like the others.
                        addPendingDownload(uri);
                        final Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction("com.mivorio.dev385961.app388877.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra("com.mivorio.dev385961.app388877.extra.FROM_URI", uri);
                        downloadingIntent.putExtra("com.mivorio.dev385961.app388877.extra.TO_PATH", localPath);
                        localBroadcastManager.sendBroadcast(downloadingIntent);
                    }
                }
            }
            if ("com.mivorio.dev385961.app388877.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String uri = intent.getStringExtra("com.mivorio.dev385961.app388877.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    // Ignore old messages that have snuk in after our cache has moved on!
                    if (forCurrentCache || cache.contains(uri)) {
                        final String localPath = intent.getStringExtra("com.mivorio.dev385961.app388877.extra.TO_PATH");
                        // The status change stamps lastChangeTime, so a finished download counts
                        // as a change for the next saveIfModified.
                        cache.setCached(uri, true);
                        cache.setStatus(uri, CacheItem.CacheStatus.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.mivorio.dev385961.app388877.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.mivorio.dev385961.app388877.extra.AUTOPLAY_INTENT");
                            if (autoPlayIntent != null) {
                                try {
                                    autoPlayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // no action required
                                }
                            }
                        }
                        // Computed before the URI leaves pendingDownloads. A result for another
                        // cache that this instance never started was never counted, so it must not
                        // lower activeDownloads. Example: count 1 with "u1" pending for this
                        // cache; a DOWNLOADED for "u2", tagged with another cache and not pending,
                        // makes uncounted true and the count stays 1.
                        boolean uncounted = !forCurrentCache && !isPending(uri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        broadcastDownloaded(uri, localPath);
                        if (!uncounted) {
                            activeDownloads--;
                            // Example: a count of 1 drops to 0, which triggers the save and
                            // stopForeground(true), and that call also removes the notification.
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                AudioCacheService.this.saveIfModified();
                                stopForeground(true);
                            }
                        }
                    }

                    // Downloads for another cache file are recorded in that file by AudioCacheUpdater
                    if (!forCurrentCache) {
                        // Runs whether or not the block above handled the URI, so every non-empty
                        // result for another cache file is recorded in that file. The updater
                        // receives all of the original extras, plus the cache name, the key and
                        // the path.
                        final String localPath = intent.getStringExtra("com.mivorio.dev385961.app388877.extra.TO_PATH");
                        if (fileName != null && fileName.length() > 0 && uri != null && uri.length() > 0 && localPath != null && localPath.length() > 0) {
                            final Intent intentCopy = new Intent("com.mivorio.dev385961.app388877.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                intentCopy.putExtras(intent.getExtras());
                            }
                            intentCopy.putExtra("com.mivorio.dev385961.app388877.extra.AUDIO_CACHE_FILENAME", fileName);
                            intentCopy.putExtra("com.mivorio.dev385961.app388877.extra.KEY", uri);
                            intentCopy.putExtra("com.mivorio.dev385961.app388877.extra.PATH", localPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, intentCopy);
                        }
                    }
                }
            } else if ("com.mivorio.dev385961.app388877.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String uri = intent.getStringExtra("com.mivorio.dev385961.app388877.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (forCurrentCache || cache.contains(uri)) {
                        final long progress = intent.getLongExtra("com.mivorio.dev385961.app388877.extra.PROGRESS_BYTES", 0);
                        final long total = intent.getLongExtra("com.mivorio.dev385961.app388877.extra.TOTAL_BYTES", 0);
                        final String localPath = intent.getStringExtra("com.mivorio.dev385961.app388877.extra.TO_PATH");
                        // Shows only the file name: "/a/b/song.mp3" becomes "song.mp3". A
                        // backslash is tried when there is no slash, and the whole path is shown
                        // when there is neither.
                        String shownFileName = "";
                        if (localPath != null) {
                            shownFileName = localPath;
                            int pos = localPath.lastIndexOf('/');
                            if (pos < 0) pos = localPath.lastIndexOf('\\');
                            if (pos >= 0) {
                                shownFileName = localPath.substring(pos + 1);
                            }
                        }
                        NotificationCompat.Builder notificationBuilder = getNotificationBuilder();
                        Notification notification = notificationBuilder.setContentText(shownFileName)
                                .setProgress((int) total, (int) progress, false).build();
                        // Uses the same id as startForeground, so the foreground notification is
                        // updated in place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.mivorio.dev385961.app388877.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String uri = intent.getStringExtra("com.mivorio.dev385961.app388877.extra.FROM_URI");
                // The CANCELLED status is set for every accepted result, but the count is lowered
                // only for a result tagged with the current cache or for a pending URI.
                if (uri != null && uri.length() > 0 && (forCurrentCache || cache.contains(uri))) {
                    cache.setStatus(uri, CacheItem.CacheStatus.CANCELLED);
                    if (forCurrentCache || isPending(uri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        // A current-cache result that was not pending can push the count below
                        // zero, where it is clamped: 0 becomes -1 and then 0, which also triggers
                        // the save and stopForeground.
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            AudioCacheService.this.saveIfModified();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.mivorio.dev385961.app388877.FileDownloader.broadcast.ERROR".equals(action)) {
                final String uri = intent.getStringExtra("com.mivorio.dev385961.app388877.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (forCurrentCache || cache.contains(uri))) {
                    cache.setStatus(uri, CacheItem.CacheStatus.ERROR);
                    final String errorMessage = intent.getStringExtra("com.mivorio.dev385961.app388877.extra.ERROR_MESSAGE");
                    // With a message, the error is re-sent with its URI; without one,
                    // broadcastError sends FILE set to "".
                    if (errorMessage != null && errorMessage.length() > 0) {
                        final Intent errorIntent = new Intent();
                        errorIntent.setAction("com.mivorio.dev385961.app388877.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.mivorio.dev385961.app388877.extra.ERROR_MESSAGE", errorMessage);
                        errorIntent.putExtra("com.mivorio.dev385961.app388877.extra.FILE", uri);
                        localBroadcastManager.sendBroadcast(errorIntent);
                    } else {
                        broadcastError();
                    }
                    if (forCurrentCache || isPending(uri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            AudioCacheService.this.saveIfModified();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Only results for savedFileName count; results for any other name are ignored. Each of the
     * three results clears savedFileName, so the next save can start, and then starts any queued
     * load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev385961.app388877.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String fileName = intent.getStringExtra("com.mivorio.dev385961.app388877.extra.FILENAME");
                if (fileName != null && fileName.equals(savedFileName)) {
                    // Only SAVED updates lastSaveTime. After a cancel or an error isModified stays
                    // true, so the next saveIfModified tries again.
                    lastSaveTime = System.currentTimeMillis();
                    final Intent savedIntent = new Intent();
                    savedIntent.setAction("com.mivorio.dev385961.app388877.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.mivorio.dev385961.app388877.extra.FILENAME", fileName);
                    localBroadcastManager.sendBroadcast(savedIntent);
                    savedFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("com.mivorio.dev385961.app388877.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String fileName = intent.getStringExtra("com.mivorio.dev385961.app388877.extra.FILENAME");
                if (fileName != null && fileName.equals(savedFileName)) {
                    broadcastCancelled(fileName);
                    savedFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("com.mivorio.dev385961.app388877.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String fileName = intent.getStringExtra("com.mivorio.dev385961.app388877.extra.FILENAME");
                if (fileName != null && fileName.equals(savedFileName)) {
                    broadcastError();
                    savedFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles the results of recording a download in another cache file. A pending download whose
     * URI the current map does not hold was not released by the DOWNLOADED handler, so it is
     * released here.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev385961.app388877.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String uri = intent.getStringExtra("com.mivorio.dev385961.app388877.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    final String localPath = intent.getStringExtra("com.mivorio.dev385961.app388877.extra.PATH");
                    // The DOWNLOADED handler has already announced and autoplayed a download that
                    // the current map holds, and released it from pendingDownloads.
                    boolean announced = !isPending(uri) && cache.contains(uri);
                    // Autoplay fires only when the DOWNLOADED handler has not already done it.
                    // Example: "u" pending and absent from the current map gives announced false,
                    // so this handler autoplays, broadcasts DOWNLOADED and lowers the count. "u"
                    // present and already released gives announced true, and nothing happens.
                    boolean autoplay = intent.getBooleanExtra("com.mivorio.dev385961.app388877.extra.AUTOPLAY", false);
                    if (autoplay && !announced) {
                        PendingIntent autoPlayIntent = intent.getParcelableExtra("com.mivorio.dev385961.app388877.extra.AUTOPLAY_INTENT");
                        if (autoPlayIntent != null) {
                            try {
                                autoPlayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // no action required
                            }
                        }
                    }
                    if (isPending(uri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        broadcastDownloaded(uri, localPath);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            AudioCacheService.this.saveIfModified();
                            stopForeground(true);
                        }
                    } else if (!announced) {
                        broadcastDownloaded(uri, localPath);
                    }
                }
            } else if ("com.mivorio.dev385961.app388877.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String uri = intent.getStringExtra("com.mivorio.dev385961.app388877.extra.KEY");
                // Only releases the download. No status is set, because the URI belongs to another
                // cache file.
                if (uri != null && uri.length() > 0 && isPending(uri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(uri);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        AudioCacheService.this.saveIfModified();
                        stopForeground(true);
                    }
                }
            } else if ("com.mivorio.dev385961.app388877.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String uri = intent.getStringExtra("com.mivorio.dev385961.app388877.extra.KEY");
                if (uri != null && uri.length() > 0 && isPending(uri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(uri);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        AudioCacheService.this.saveIfModified();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Handles load results. A plain load switches to the loaded map; a merge-and-delete load folds
     * a file into the current map and then removes that file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev385961.app388877.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String fileName = intent.getStringExtra("com.mivorio.dev385961.app388877.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev385961.app388877.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        boolean merged = false;
                        // A file equal to currentFileName, or one with no registered map, is not
                        // merged and gets no LOADED broadcast.
                        if (fileName.length() > 0 && !fileName.equals(currentFileName)) {
                            AudioCacheMap mapToSwitch = getCache(fileName);
                            if (mapToSwitch != null) {
                                mapToSwitch.deleteListener = deleteListener;
                                mapToSwitch.statusListener = cacheStatusListener;
                                if (mapToSwitch != cache && cache != null) {
                                    // merge is called on the loaded map with the current map. The
                                    // loaded map then becomes current and is registered under
                                    // currentFileName, which stays unchanged but now points to the
                                    // merged map.
                                    mapToSwitch.merge(cache);
                                }
                                cache = mapToSwitch;
                                registerCache(currentFileName, cache);

                                // The merged file is no longer needed
                                File fileToDelete = AudioCacheService.this.getFileStreamPath(fileName);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The delete runs asynchronously and its result
                                // is ignored.
                                String absolutePath = fileToDelete.getAbsolutePath();
                                if (fileToDelete.exists()) {
                                    FileDeleteTask.DeleteResultCallback callback =
                                            new FileDeleteTask.DeleteResultCallback() {
                                                @Override
                                                public void onResult(boolean result) {
                                                }
                                            };
                                    (new FileDeleteTask(callback)).execute(absolutePath);
                                }

                                merged = true;
                                // Marks the merged file so that isNotFound reports it, then drops
                                // its registry entry.
                                markNotFound(AudioCacheService.this, fileName);
                                if (caches != null) caches.remove(fileName);
                            }
                        }
                        if (merged) {
                            // The merged content has not been saved yet, so lastChangeTime is
                            // stamped to make isModified true.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    } else {
                        // A plain load is applied only if it is for the file that is current now.
                        // A load that finishes after the service moved to another file stays
                        // registered under its name, and that file can be loaded again.
                        if (fileName.equals(currentFileName)) {
                            // loadingFileName is cleared only after switchCache. If no map is
                            // registered under the name, switchCache's own loadFile call sees that
                            // name still loading and does not start a second load.
                            switchCache(fileName, true);
                            if (fileName.equals(queuedFileName)) queuedFileName = "";
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                            loadingFileName = "";
                        } else if (fileName.equals(loadingFileName)) {
                            loadingFileName = "";
                        }
                    }
                }
            } else if ("com.mivorio.dev385961.app388877.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String fileName = intent.getStringExtra("com.mivorio.dev385961.app388877.extra.FILENAME");
                // Only a cancel for the load in flight is reported.
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            } else if ("com.mivorio.dev385961.app388877.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String fileName = intent.getStringExtra("com.mivorio.dev385961.app388877.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev385961.app388877.extra.MERGE_AND_DELETE", false);
                // In merge mode a missing file is only marked, so isNotFound reports it, with no
                // broadcast. For a plain load, an error is broadcast only when the name is the
                // load in flight.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, fileName);
                } else {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            } else if ("com.mivorio.dev385961.app388877.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String fileName = intent.getStringExtra("com.mivorio.dev385961.app388877.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev385961.app388877.extra.MERGE_AND_DELETE", false);
                // Errors in merge mode are dropped without a broadcast and leave loadingFileName
                // unchanged.
                if (!mergeAndDelete) {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }
}
