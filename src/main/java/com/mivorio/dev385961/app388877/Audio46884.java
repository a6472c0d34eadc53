package com.mivorio.dev385961.app388877;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Acts as the click listener for every transport and mode button, and as the row-click and
 * context-menu callback that PlaylistAdapter calls with a track position.
 */
public class Audio46884 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackMenuListener {
    private static boolean defaultEnabled = true;
    /**
     * Static, so one helper is shared by every instance of this activity; isParentReachable asks
     * it about the parent screen.
     */
    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();
    /**
     * Background colour received in onToolbarSwatchReady and painted onto the music-controls bar.
     */
    private int toolbarColor;
    /**
     * Last text handed to the title view, kept even when the view is missing so
     * onSaveInstanceState can store it; several checks compare it with the no_track string to tell
     * an idle title from a real one.
     */
    private String statusText;
    /**
     * Set only by the player connection and cleared in onDestroy; nearly every playback path
     * checks it for null first, because the binding completes asynchronously after onStart.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set from the return value of bindService in onStart and again when the connection arrives,
     * so onStop can pair unbindService with a binding that was accepted.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and cleared in onStop so a pass over the cache does not outlive the visible
     * screen.
     */
    private Audio46884.CacheStatusTask cacheStatusTask;
    /**
     * Content view of the track-info dialog, inflated in onCreateDialog; onPrepareDialog fills it
     * and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track-info dialog; it is saved across recreation, reapplied
     * after layout, and reset to 0 whenever new details are shown.
     */
    int trackInfoScrollY;
    /**
     * These six strings hold the details shown in the track-info dialog; a null or empty one hides
     * its heading, divider and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose details are being looked up; it is non-null only while a lookup runs, and it is
     * saved so a recreated activity can start the lookup again.
     */
    AudioItem pendingTrackItem;
    /**
     * Running lookup task, cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last live stream whose HTML lookup gave no details; isNewTrackInfoHtml uses it to
     * skip asking that stream again. It is saved across recreation.
     */
    volatile String lastBadHtml;
    /**
     * Decides whether the playlist comes from the manager service (load, expand, save on stop,
     * reload in onRestart) or is built in place from resources.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once both the playlist and the service exist; it is cleared once
     * honoured, by refreshTrackList or the player connection.
     */
    private boolean autoPlayPending;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item whose expanded action view serves as the busy spinner; null when the menu
     * has no refresh action or is not yet created.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a spinner request made before the options menu existed, so onCreateOptionsMenu can
     * replay it.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu; it is true only for expandable playlists and is
     * saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is open; cleared by its OK button or by cancelling it.
     */
    boolean showingTrackInfo;
    /**
     * Activity's copy of the track list; it may be swapped for the service's own instance when the
     * two describe the same playlist.
     */
    private Playlist playlist;
    /**
     * Dropped when the cache service disconnects.
     */
    private AudioCacheController lastLoader;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not yet resolved; onCreate fills it from PageIdResolver, and it is used for the
     * fallback share text.
     */
    int themeColor = -1;
    /**
     * -1 means no ringtone request is pending; otherwise it holds the request code 1, 2 or 3 for
     * ringtone, notification or alarm.
     */
    private int pendingPermissionCode = -1;
    private int pendingRingtoneType = -1;
    /**
     * Reloaded from PodcastPreferences on every onStart.
     */
    private PlaybackMode playbackMode = PlaybackMode.STREAM;
    /**
     * Reused so that a new message replaces the one on screen instead of queueing behind it.
     */
    private Toast toast = null;
    /**
     * Both tints start equal and are recomputed by applyThemeColors; normalTint colours the
     * transport controls and activeTint the mode indicators.
     */
    private int normalTint = -536870913;
    private int activeTint = -536870913;
    /**
     * serviceBound becomes true only when the connection arrives, while bindRequested becomes true
     * as soon as bindService is called; onStop unbinds if either is set, so a binding still in
     * progress is released too.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * These flags decide which entries the track context menu and the options menu offer; each
     * also guards its handler.
     */
    private boolean showRingtoneItem = true;
    private boolean showNotificationItem = true;
    private boolean showAlarmItem = true;
    private boolean showShareItem = true;
    private boolean showShareMenu = true;
    /**
     * Visibility that the blinker will apply on its next tick; it flips after every tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so runnables posted to it run on the thread that built the
     * activity.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded once in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1 for none; it is cleared
     * after use so the track is started at most once.
     */
    private int autoPlayTrack = -1;
    /**
     * Connection to the player service; on connect it adopts or hands over the playlist, and then
     * honours any pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service, and its get() result is read once;
            // the null checks further down cover a null result.
            Audio46884.this.audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            Audio46884.this.serviceBound = true;
            // Controls are refreshed before the playlists are reconciled, so the seek bar reflects
            // whatever the service was already playing.
            Audio46884.this.refreshSeekBarAndControls();
            // A service left paused on this same playlist resumes the blinking time label,
            // matching the Paused broadcast handling.
            if (Audio46884.this.audioService != null && Audio46884.this.isPlayingCurrentPlaylist()
                    && Audio46884.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                Audio46884.this.startBlinking();
            }
            // Reconciliation needs both objects. If the service holds a non-empty list that is
            // sameAs ours, its instance replaces ours so its current index and state are kept; if
            // it holds none or an empty one, ours is handed over. A different non-empty list is
            // left playing untouched.
            if (Audio46884.this.playlist != null && Audio46884.this.audioService != null) {
                Playlist loadedPlaylist = Audio46884.this.audioService.getPlaylist();
                if (loadedPlaylist != null && loadedPlaylist.size() != 0) {
                    if (Audio46884.this.playlist.sameAs(loadedPlaylist)) {
                        Audio46884.this.playlist = loadedPlaylist;
                        Audio46884.this.audioService.retryCount = 0;
                        Audio46884.this.audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) Audio46884.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(loadedPlaylist);
                        }
                    }
                } else {
                    // Retry count and auto-play are reset together with every playlist hand-over,
                    // as in the other places that set the service's playlist.
                    Audio46884.this.audioService.setPlaylist(Audio46884.this.playlist);
                    Audio46884.this.audioService.retryCount = 0;
                    Audio46884.this.audioService.setAutoPlay(false);
                }
                // An explicit track from the intent wins over the generic start of track 0, and
                // both requests are cleared so they cannot fire again. For example, AutoPlayTrack
                // 4 plays track 4 even if autoPlayPending is also set.
                if (Audio46884.this.autoPlayTrack >= 0) {
                    Audio46884.this.playTrack(Audio46884.this.autoPlayTrack);
                    Audio46884.this.autoPlayTrack = -1;
                    Audio46884.this.autoPlayPending = false;
                } else if (Audio46884.this.autoPlayPending) {
                    Audio46884.this.playTrack(0);
                    Audio46884.this.autoPlayPending = false;
                }
            }
            // Indicators are repainted from the stored preferences rather than from the adopted
            // playlist.
            Audio46884.this.updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; playback paths still test audioService itself.
            Audio46884.this.serviceBound = false;
        }
    };
    /**
     * Connection to the cache service; on connect it points the service at this screen's cache
     * file and merges any leftover per-screen cache into it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            Audio46884.this.audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            Audio46884.this.cacheBound = true;
            if ("audio_cache.dat".length() > 0) {
                // If the service already holds a cache under another non-empty name, that cache is
                // registered and saved under its own name before switching, so its entries are
                // kept. A service with no file name switches passing true, and a service with no
                // cache switches passing false.
                if (audioCacheService.cache != null) {
                    if (!"audio_cache.dat".equals(audioCacheService.currentFileName)) {
                        if (audioCacheService.currentFileName == null || audioCacheService.currentFileName.length() <= 0) {
                            audioCacheService.switchCache("audio_cache.dat", true);
                        } else {
                            AudioCacheService.registerCache(audioCacheService.currentFileName, audioCacheService.cache);
                            audioCacheService.saveFile(audioCacheService.currentFileName);
                            audioCacheService.switchCache("audio_cache.dat", false);
                        }
                    }
                } else {
                    audioCacheService.switchCache("audio_cache.dat", false);
                }
            }
            // A per-screen cache file that exists and is not the current one is handed to
            // AudioCacheLoader with the merge-and-delete flag, so its entries end up in the
            // current cache and the file is removed.
            String mergeCacheFilename = "Audio46884_cache.dat";
            if (mergeCacheFilename.length() > 0 && !AudioCacheService.isNotFound(audioCacheService, mergeCacheFilename)
                    && !mergeCacheFilename.equals(audioCacheService.currentFileName)) {
                Intent loadMergeIntent = new Intent(audioCacheService, AudioCacheLoader.class);
                loadMergeIntent.putExtra("com.mivorio.dev385961.app388877.extra.FILENAME", mergeCacheFilename);
                loadMergeIntent.putExtra("com.mivorio.dev385961.app388877.extra.MERGE_AND_DELETE", true);
                audioCacheService.startService(loadMergeIntent);
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio46884.this.cacheBound = false;
            // The loader reference belongs to the binding, so it is dropped together with it.
            Audio46884.this.lastLoader = null;
        }
    };
    // toggles the current time label while playback is paused
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (Audio46884.this.currentTimeView != null) {
                if (Audio46884.this.blinkVisible) {
                    Audio46884.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio46884.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                Audio46884.this.blinkVisible = !Audio46884.this.blinkVisible;
            }
        }
    });
    /**
     * Moves the seek bar and the current-time label once a second while the service reports it is
     * playing; it stops rescheduling itself as soon as playback is not running.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio46884.this.audioService != null) {
                if (Audio46884.this.seekBar != null) {
                    int pos = Audio46884.this.audioService.getPosition();
                    // -1 from getPosition means no position is known; the label then shows 0:00,
                    // and the ProgressBar clamps the negative progress into its range.
                    if (pos != -1) {
                        Audio46884.this.seekBar.setProgress(pos);
                        Audio46884.this.setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        Audio46884.this.seekBar.setProgress(pos);
                        Audio46884.this.setCurrentTimeText("0:00");
                    }
                    // Rescheduling only while playing ends the loop on pause or stop without an
                    // explicit removeCallbacks.
                    if (Audio46884.this.audioService.isPlaying()) {
                        Audio46884.this.seekBar.postDelayed(Audio46884.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share line for a track. A titled track becomes title plus a bracketed list of
     * whichever of album, artist and year are non-empty; for example, title Song with artist A and
     * year 1999 gives Song (A, 1999). A remote track also gets a space and its uri appended. An
     * untitled track falls back to its uri, and a null track gives an empty detail.
     */
    private String buildNowPlayingText(AudioItem trackInfo) {
        String metadata = "";
        if (trackInfo != null) {
            String title = trackInfo.title;
            if (title != null && title.length() > 0) {
                String album = trackInfo.album;
                String artist = trackInfo.artist;
                String year = trackInfo.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // With none of the three extras the title stays bare, with no empty brackets.
                if (hasAlbum || hasArtist || hasYear) {
                    String text = title + " (";
                    if (hasAlbum) {
                        text += album;
                        if (hasArtist) {
                            text += ", " + artist;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasArtist) {
                        text += artist;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }
                    title = text + ")";
                }
                // For remote items the uri is appended, so the shared text can be followed back to
                // the stream.
                if (trackInfo.isRemote()) {
                    metadata = (title.length() > 0 ? title + " " : title) + trackInfo.uri;
                } else {
                    metadata = title;
                }
            } else {
                // Without a title the uri alone is used, and if that is also empty the detail
                // stays an empty string.
                String uri = trackInfo.uri;
                if (uri != null && uri.length() > 0) {
                    metadata = trackInfo.uri;
                }
            }
        }
        // The detail is inserted into the listening_to resource string, so the result is that
        // resource's text even when the detail is empty.
        return getString(R.string.listening_to, metadata);
    }

    /**
     * Second step of the ringtone flow, reached from the context menu or from onActivityResult.
     * Despite its name, ringtoneType carries the track position, and requestCode 1, 2 or 3 selects
     * ringtone, notification or alarm. Both are kept in the pending fields because a permission
     * answer arrives later, in onRequestPermissionsResult.
     */
    private void requestStoragePermission(int requestCode, int ringtoneType) {
        this.pendingPermissionCode = requestCode;
        this.pendingRingtoneType = ringtoneType;
        int permissionStatus = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Any status but granted needs a request first.
        if (permissionStatus != PackageManager.PERMISSION_GRANTED) {
            // The platform asks for a rationale after an earlier refusal; the explanation dialog
            // then runs before the system prompt.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String msg = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The code is read from the field because this click runs long
                                // after the method returned.
                                ActivityCompat.requestPermissions(Audio46884.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio46884.this.pendingPermissionCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Declining or dismissing clears the pending request, so a late
                                // permission result finds nothing to act on.
                                Audio46884.this.pendingPermissionCode = -1;
                                Audio46884.this.pendingRingtoneType = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio46884.this.pendingPermissionCode = -1;
                        Audio46884.this.pendingRingtoneType = -1;
                    }
                };
                showConfirmDialog(msg, onClickListener, onCancelListener);
                return;
            }
            // When no rationale is needed the system prompt is shown directly, and its answer
            // comes back through onRequestPermissionsResult with this same code.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            return;
        }
        // With permission already granted the request is carried out at once, mapping code 1, 2 or
        // 3 to the RingtoneManager ringtone, notification or alarm type; the track position
        // travels as the first argument.
        switch (requestCode) {
            case 1:
                setAsRingtoneOrSound(ringtoneType, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsRingtoneOrSound(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsRingtoneOrSound(ringtoneType, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        // The synchronous path completes the request here, so nothing stays pending.
        this.pendingPermissionCode = -1;
        this.pendingRingtoneType = -1;
    }

    /**
     * Asks the playlist-manager service to read the saved playlist file, accepting a copy no older
     * than the given age. It answers with a LOADED, NOT_LOADED or ERROR broadcast; NOT_LOADED
     * makes PlaylistManagerReceiver expand the playlist from resources.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent i = new Intent("com.mivorio.dev385961.app388877.Audio46884.PlaylistManager.action.LOAD", null, this, Audio46884_PlaylistManager.class);
        String filename = "Audio46884_playlist.json";
        i.putExtra("com.mivorio.dev385961.app388877.PlaylistManager.extra.FILENAME", filename);
        i.putExtra("com.mivorio.dev385961.app388877.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(i);
    }

    /**
     * Fills the track-info fields for a live stream. Real stream stats add the current song under
     * the title and five status lines; missing or empty stats leave only the title. Artist, album
     * and year are cleared, so those dialog sections are hidden.
     */
    private void fillShoutcastTrackInfo(AudioItem item, ShoutcastInfo stats) {
        String shoutcastText;
        // The empty stats object is recognised by identity with ShoutcastInfo.empty(), not by its
        // contents.
        if (stats != null && stats != ShoutcastInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // A non-empty current song goes under the title after a blank line; for example,
            // station X playing Y shows X, an empty line, then Y.
            this.trackInfoTitle = stats.getCurrentSong().length() > 0
                    ? item.title + lineSeparator + lineSeparator + stats.getCurrentSong() : item.title;
            // A non-zero status selects the online text and zero selects the offline text.
            shoutcastText = getString(stats.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator;
            shoutcastText += getString(R.string.metadata_current_listeners, Integer.valueOf(stats.currentListeners), Integer.valueOf(stats.uniqueListeners)) + lineSeparator;
            shoutcastText += getString(R.string.metadata_peak_listeners, Integer.valueOf(stats.peakListeners)) + lineSeparator;
            shoutcastText += getString(R.string.metadata_max_listeners, Integer.valueOf(stats.maxListeners)) + lineSeparator;
            shoutcastText += getString(R.string.metadata_bitrate, Integer.valueOf(stats.bitrate));
        } else {
            this.trackInfoTitle = item.title;
            shoutcastText = "";
        }
        this.trackInfoShoutcast = shoutcastText;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * Completes a live-stream lookup by clearing the task and pending item, so a later save does
     * not restart it. It then shows the details through the handler, so the dialog calls run on
     * the activity's thread whichever thread delivered the callback.
     */
    private void showTrackInfoDialog(final AudioItem item, final ShoutcastInfo stats) {
        this.trackInfoTask = null;
        this.pendingTrackItem = null;
        if (this.handler != null) {
            Runnable showAction = new Runnable() {
                @Override
                public final void run() {
                    // Removing the progress dialog instead of dismissing it lets onCreateDialog
                    // and onPrepareDialog run afresh, and so start a new lookup, on the next
                    // request.
                    Audio46884.this.removeDialog(3);
                    Audio46884.this.fillShoutcastTrackInfo(item, stats);
                    Audio46884.this.trackInfoScrollY = 0;
                    Audio46884.this.showingTrackInfo = true;
                    Audio46884.this.showDialog(2);
                    // The HTML listener records a null result in lastBadHtml before calling here,
                    // so a failed lookup is logged under the invalid label.
                    Analytics.logEvent("Audio", "Show Track Info", Audio46884.this.isNewTrackInfoHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            };
            this.handler.post(showAction);
        }
    }

    /**
     * SEQUENTIAL restores the shuffle icon with activeTint, while SHUFFLE keeps the current icon
     * and switches to normalTint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = this.findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int tint;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    tint = this.activeTint;
                    break;
                case SHUFFLE:
                    tint = this.normalTint;
                    break;
                default:
                    shuffleIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleIndicator.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to the activity's playlist and to the service's, repaints the
     * indicator, stores the mode under PLAYLIST_MODE and shows the optional message. Turning
     * shuffle on reshuffles the activity's list first, so its order can be copied across.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist loadedPlaylist;
        // Without a bound service only the activity's list and the stored preference change.
        if (this.audioService != null) {
            loadedPlaylist = this.audioService.getPlaylist();
        } else {
            loadedPlaylist = null;
        }
        if (loadedPlaylist != null) {
            loadedPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean shuffleSet = false;
                // The activity's shuffle order is copied when the service's list is empty or has
                // exactly as many items as that order. For example, an order of 10 against 10
                // service items is copied, while 10 against 12 makes the service reshuffle its own
                // list.
                if (this.playlist != null && this.playlist.shuffleOrder != null
                        && (loadedPlaylist.items == null || loadedPlaylist.items.size() == 0
                        || this.playlist.shuffleOrder.size() == loadedPlaylist.items.size())) {
                    // A fresh copy, so later reshuffles of one playlist do not reorder the other.
                    loadedPlaylist.shuffleOrder = new ArrayList<>(this.playlist.shuffleOrder);
                    shuffleSet = true;
                }
                if (!shuffleSet) {
                    loadedPlaylist.shuffle();
                }
            }
        }
        this.updateShuffleIndicator(shuffleMode);
        SharedPreferences preferences = this.getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // commit writes synchronously, so getShuffleMode sees the new value at once.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * OFF shows the plain repeat icon with activeTint; ONE_TRACK shows the repeat-one icon and
     * ALL_TRACKS the plain icon. Both of those end with normalTint from the final filter call.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = this.findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int tint;
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    tint = this.activeTint;
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    tint = this.normalTint;
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    tint = this.normalTint;
                    break;
                default:
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIndicator.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pushes the repeat mode to the service and the activity's playlist, repaints the indicator,
     * stores the mode under REPEAT_MODE and shows the optional message; menu choices pass null and
     * so show no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIndicator(repeatMode);
        SharedPreferences preferences = this.getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Both buttons share the click listener, which tells them apart by the which argument; back or
     * an outside touch goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener whatToDoWhenYesIsPressed, DialogInterface.OnCancelListener whatToDoWhenCanceled) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, whatToDoWhenYesIsPressed)
                .setNegativeButton(android.R.string.cancel, whatToDoWhenYesIsPressed)
                .setOnCancelListener(whatToDoWhenCanceled)
                .create()
                .show();
    }

    /**
     * The pause button appears only when the service is playing and its playlist is this screen's
     * list; otherwise play is shown, so another screen's playback never shows pause here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && this.isPlayingCurrentPlaylist();
        if (this.playButton == null) {
            this.playButton = this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only when the cache service is bound, the path is non-empty and the file the service
     * maps it to exists.
     */
    private boolean isCachedFileOnDisk(String path) {
        return this.audioCacheService != null && path != null && path.length() > 0
                && new File(this.audioCacheService.getCacheFilePath(path)).exists();
    }

    /**
     * False for a null uri or for the uri whose last HTML lookup failed, which sends that stream
     * straight to the empty-details dialog.
     */
    private boolean isNewTrackInfoHtml(String url) {
        return url != null && !url.equals(this.lastBadHtml);
    }

    /**
     * First step of the ringtone flow on devices where writing system settings needs a grant. It
     * keeps the pending request and offers to open the system screen for this package; the answer
     * comes back in onActivityResult under code 50.
     */
    private void requestSettingsPermission(int requestCode, int ringtoneType) {
        this.pendingPermissionCode = requestCode;
        this.pendingRingtoneType = ringtoneType;
        String msg = this.getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // The package uri opens the system grant page for this app directly,
                        // instead of the list of all apps.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        String packageName = "com.mivorio.dev385961.app388877";
                        Uri uri = Uri.parse("package:" + packageName);
                        intent.setData(uri);
                        Audio46884.this.startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // Declining clears the pending request, so onActivityResult finds nothing
                        // to continue.
                        Audio46884.this.pendingPermissionCode = -1;
                        Audio46884.this.pendingRingtoneType = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio46884.this.pendingPermissionCode = -1;
                Audio46884.this.pendingRingtoneType = -1;
            }
        };
        showConfirmDialog(msg, onClickListener, onCancelListener);
    }

    // hands the given playlist to the service, keeping the track that is currently playing selected
    private void syncServicePlaylist(Playlist newPlaylist) {
        // With no service playlist, the new list is handed over unchanged.
        if (this.audioService != null && newPlaylist != null) {
            Playlist current = this.audioService.getPlaylist();
            // If the activity's playlist equals the service's field by field, or is the same
            // object, the new list is only given the service's player state before the hand-over.
            if (current != null) {
                Playlist.prepare();
                Playlist own = this.playlist;
                boolean same = true;
                if (own != current) {
                    if (own != null) {
                        if (!ObjectUtils.equal(current.path, own.path) || !ObjectUtils.equal(current.id, own.id)
                                || !ObjectUtils.equal(current.updatePolicy, own.updatePolicy) || !ObjectUtils.equal(current.folder, own.folder)
                                || !ObjectUtils.equal(current.shuffleMode, own.shuffleMode) || !ObjectUtils.equal(current.timestamp, own.timestamp)
                                || !ObjectUtils.equal(current.repeatMode, own.repeatMode) || !ObjectUtils.equal(current.extras, own.extras)
                                || !ObjectUtils.equal(current.items, own.items) || !ObjectUtils.equal(current.shuffleOrder, own.shuffleOrder)) {
                            same = false;
                        }
                    } else {
                        same = false;
                    }
                }
                // When the lists differ, a new list that is not sameAs the service's is not handed
                // over at all, so a foreign playlist keeps playing.
                if (!same) {
                    if (!current.sameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only if it still points at the item being
                    // played; otherwise the new list is searched, first by equals and then by
                    // case-insensitive uri. For example, a playing uri matching item 5 selects
                    // index 5.
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameItem(current.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem playingItem = this.audioService.getCurrentItem();
                        index = -1;
                        if (playingItem != null) {
                            if (newPlaylist.items != null) {
                                int size = newPlaylist.items.size();
                                for (int i = 0; i < size; i++) {
                                    if (playingItem.equals(newPlaylist.items.get(i))) {
                                        index = i;
                                        break;
                                    }
                                }
                            }
                            // The uri search catches entries that differ in other fields but name
                            // the same media.
                            if (index == -1) {
                                String uri = playingItem.uri;
                                if (newPlaylist.items != null && uri != null) {
                                    int size = newPlaylist.items.size();
                                    for (int i = 0; i < size; i++) {
                                        if (uri.equalsIgnoreCase(newPlaylist.items.get(i).uri)) {
                                            index = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // An index of -1, or one out of range, leaves the new list's own current index
                    // as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copying the state lets the new list report whether it is playing or paused
                // without asking the service.
                newPlaylist.playerState = this.audioService.getState();
            }
            // Retry count is reset on every hand-over, matching the other calls that set the
            // service's playlist.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.retryCount = 0;
        }
    }

    /**
     * Null or empty messages are ignored, and the single Toast is created on first use.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * A tint of -1 takes the primary text colour of the toolbar theme, and any other value is used
     * directly. activeTint is the toolbar theme's secondary text colour, with normalTint passed as
     * its fallback. Transport buttons and time labels get normalTint, and the two mode indicators
     * activeTint.
     */
    private void applyThemeColors(int tintColor) {
        if (tintColor == -1) {
            int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                this.normalTint = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
            }
        } else {
            this.normalTint = tintColor;
        }
        // activeTint starts equal to normalTint, so it stays usable when the theme has no toolbar
        // attribute.
        this.activeTint = this.normalTint;
        int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            this.activeTint = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId), this.normalTint);
        }
        ImageView playIcon = this.findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(this.normalTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = this.findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(this.normalTint, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = this.findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.normalTint);
        }
        TextView currentTimeView = this.findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(this.normalTint);
        }
        ImageView prevIcon = this.findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(this.normalTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIcon = this.findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(this.normalTint, PorterDuff.Mode.SRC_IN);
        }
        // These indicator tints are repainted per mode by updateShuffleIndicator and
        // updateRepeatIndicator.
        ImageView shuffleIndicator = this.findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = this.findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeView = this.findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(this.normalTint);
        }
    }

    /**
     * Starts SetRingtoneService for the track at itemIndex with the given RingtoneManager type.
     * Checks run in this order: external storage mounted, a playlist present, a valid index with a
     * non-null item, not a live stream, and for ringtones a phone radio. Each failure shows its
     * own long toast.
     */
    private void setAsRingtoneOrSound(int itemIndex, int ringtoneType) {
        // Without mounted external storage nothing else is checked.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item = null;
                if (this.playlist.isValidIndex(itemIndex)) {
                    item = this.playlist.getItem(itemIndex);
                }
                if (item != null) {
                    // Live streams have no file to copy, so they are refused with the type's
                    // label.
                    if (item.type.isLiveStream()) {
                        String error = this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeLabel(ringtoneType));
                        Toast.makeText(this, error, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Ringtones need telephony, while notification and alarm sounds are allowed
                    // without it.
                    if (!this.hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The item, the playlist's folder and the type travel as extras; the service
                    // reports back with RINGTONE_SET or ERROR broadcasts.
                    Intent i = new Intent(this, SetRingtoneService.class);
                    i.putExtra("com.mivorio.dev385961.app388877.SetRingtoneService.AUDIO_ITEM", item);
                    i.putExtra("com.mivorio.dev385961.app388877.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    i.putExtra("com.mivorio.dev385961.app388877.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    this.startService(i);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        String error = this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeLabel(ringtoneType));
        Toast.makeText(this, error, Toast.LENGTH_LONG).show();
    }

    /**
     * The view is looked up on first use and then cached.
     */
    private void setTotalTimeText(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * Selects and starts a track. The index is stored in the activity's playlist, then the item is
     * read through the adapter's playlist, and nothing is started unless that item exists and the
     * service is bound. The whole playlist is handed to the service before the play intent carries
     * the index.
     */
    private void playTrack(int trackIndex) {
        if (this.playlist != null) {
            // The index is stored even when playback cannot start, so the list highlights the
            // chosen row.
            this.playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem item = adapter != null ? (adapter.playlist != null ? adapter.playlist.getItem(trackIndex) : null) : null;
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.retryCount = 0;
            this.audioService.setAutoPlay(false);
            // The play action comes from the service, so the intent always matches the running
            // service class.
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev385961.app388877.extra.TRACK_INDEX", trackIndex);
            this.startService(intent);
            // Dropping the cached title view makes refreshSeekBarAndControls treat the title as
            // unset and load the new now-playing text.
            this.trackTitleView = null;
            // A service object can exist while the binding is gone, for example after a
            // disconnect; the same intent then rebinds it.
            if (!this.serviceBound) {
                this.bindRequested = true;
                // The controls are refreshed in onServiceConnected once the binding completes.
                this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            this.refreshSeekBarAndControls();
        }
    }

    /**
     * The view is looked up on first use and then cached.
     */
    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    private String getRingtoneTypeLabel(int ringtoneType) {
        int labelId;
        // Only the ringtone, notification and alarm types are valid. Any other value throws
        // IllegalArgumentException, including from the error toasts in setAsRingtoneOrSound.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                labelId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                labelId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                labelId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return this.getString(labelId);
    }

    /**
     * The text is stored even without a view, so a later save or restore still has it.
     */
    private void setTrackTitleText(String text) {
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    /**
     * Asks the playlist-manager service to rebuild the playlist from the four resource arrays and
     * save it afterwards. A template playlist with the path, current modes and class name as id is
     * stored first, because the manager works on its current playlist. The spinner runs until
     * PLAYLIST_EXPANDED or an expand error arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev385961.app388877.Audio46884.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio46884_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio46884/playlist_388877_385961_46884";
        expander.refreshMode = Playlist.RefreshMode.AUTOMATIC;
        expander.shuffleMode = this.getShuffleMode();
        expander.repeatMode = this.getRepeatMode();
        // The class name serves as the playlist id, so lists built here and lists loaded from file
        // compare as the same playlist.
        expander.id = this.getClass().getName();
        Audio46884_PlaylistManager.setCurrentPlaylist(expander.build());
        // Only resource ids travel in the intent; the manager reads the arrays itself.
        intent.putExtra("com.mivorio.dev385961.app388877.PlaylistManager.extra.FILES_RES_ID", R.array.Audio46884_track_files);
        intent.putExtra("com.mivorio.dev385961.app388877.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio46884_track_titles);
        intent.putExtra("com.mivorio.dev385961.app388877.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio46884_track_descriptions);
        intent.putExtra("com.mivorio.dev385961.app388877.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio46884_track_types);
        String filename = "Audio46884_playlist.json";
        intent.putExtra("com.mivorio.dev385961.app388877.PlaylistManager.extra.FILENAME", filename);
        // The save flag makes the expanded list persist, which is why the EXPANDED branch of the
        // receiver does not save again.
        intent.putExtra("com.mivorio.dev385961.app388877.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        // Called after startService so the spinner also appears before the menu exists, through
        // startProgressWhenReady.
        this.showRefreshSpinner();
    }

    /**
     * Installs or updates the list adapter, scrolls to the saved list position, then honours
     * auto-play. A track is started only when the service is stopped, or paused on a different
     * playlist; if it is playing, the request is dropped.
     */
    private void refreshTrackList() {
        if (this.recyclerView == null) {
            return;
        }
        // The first call creates the adapter with this activity as all three callbacks, and later
        // calls only swap the playlist.
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        // listIndex comes from savePlaybackPosition and defaults to the top of the list.
        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        // Without a playlist or service the auto-play flags stay set, for the player connection to
        // honour later.
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                boolean isSameList = this.playlist.sameAs(this.audioService.getPlaylist());
                // Reads as stopped, or else paused on another list; being paused on this same list
                // does not restart anything.
                if (this.audioService.isStopped() || this.audioService.isPaused() && !isSameList) {
                    this.playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else {
                // Without an explicit track and without autoPlayPending there is nothing to start.
                if (!this.autoPlayPending) {
                    return;
                }
                boolean isSameList = this.playlist.sameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !isSameList) {
                    this.playTrack(0);
                }
            }
            // The flag is cleared whether or not a track was actually started.
            this.autoPlayPending = false;
        }
    }

    /**
     * A preferences file with a fixed name, separate from the per-activity file that
     * getPreferences uses for the list position.
     */
    private SharedPreferences getAudioPreferences() {
        return this.getSharedPreferences("com.mivorio.dev385961.app388877.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads the stored repeat mode, defaulting to OFF. valueOf throws IllegalArgumentException if
     * the stored text is not a RepeatMode name.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = this.getAudioPreferences();
        Playlist.RepeatMode repeatMode = null;
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        // The playlist, service and OFF fallbacks apply only when no preferences object is
        // returned.
        if (repeatMode == null) {
            if (this.playlist != null) {
                return this.playlist.repeatMode;
            }
            if (this.audioService != null) {
                return this.audioService.getRepeatMode();
            }
            repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Reads the stored shuffle mode, defaulting to SEQUENTIAL, with the same fallbacks and
     * exception as getRepeatMode.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = this.getAudioPreferences();
        Playlist.ShuffleMode shuffleMode = null;
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }
            if (this.audioService != null) {
                return this.audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Stores the list scroll position and, when there is a playlist, its player state name and
     * current index, in the per-activity preferences; refreshTrackList reads listIndex back.
     */
    private void savePlaybackPosition() {
        if (this.layoutManager != null) {
            // -1 means no row is fully visible, for example an empty or very short list, and is
            // stored as 0.
            int pos = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == -1) {
                pos = 0;
            }
            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", pos);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Tests only whether the service's playlist is the same playlist as this screen's, whatever
     * its playback state.
     */
    private boolean isPlayingCurrentPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.sameAs(this.audioService.getPlaylist());
    }

    /**
     * Before API 23 no grant was needed, so writing is treated as allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A null telephony manager counts as having telephony; only an explicit PHONE_TYPE_NONE hides
     * the ringtone option.
     */
    private boolean hasTelephony() {
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh item's action view as a spinner. Without a menu yet, the request is
     * remembered and replayed by onCreateOptionsMenu.
     */
    private void showRefreshSpinner() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
        }
        this.startProgressWhenReady = (this.refreshItem == null);
    }

    /**
     * Looks up the seek bar if needed, then zeroes it and the current-time label.
     */
    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTimeText("0:00");
    }

    /**
     * Also cancels any spinner request still waiting for the menu.
     */
    private void hideRefreshSpinner() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * Puts the seek bar, time labels, title and play/pause buttons in line with the service. It
     * applies when the service is on this playlist, and otherwise resets everything to the idle
     * no_track state and redraws the list.
     */
    private void refreshSeekBarAndControls() {
        // The seek bar is looked up on every call because onStop drops it.
        this.seekBar = this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(true);
                // Without a loaded track only the progress is reset, and the current labels are
                // left as they are.
                if (this.audioService.isTrackLoaded()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is replaced only when the view was dropped, or when it still shows
                    // nothing or no_track, so an error message already on screen survives a
                    // refresh.
                    if (this.trackTitleView == null || this.statusText == null
                            || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitleText(this.audioService.getNowPlayingText());
                    }
                    int pos = this.audioService.getPosition();
                    String timeText;
                    // -1 means no known position, shown as 0:00.
                    if (pos != -1) {
                        this.seekBar.setProgress(pos);
                        timeText = TimeFormatter.format(pos);
                    } else {
                        this.seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    this.setCurrentTimeText(timeText);
                    int duration = this.audioService.getDuration();
                    // A duration of -1 shows 0:00 as the total.
                    this.setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    // The bar stays enabled, so the listener below is still installed.
                    this.seekBar.setProgress(0);
                }
                // A new listener replaces the previous one on every refresh.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek; the label follows the thumb even when another
                        // playlist is playing, but the service only seeks on its own playlist.
                        if (fromUser && Audio46884.this.audioService != null) {
                            if (Audio46884.this.isPlayingCurrentPlaylist()) {
                                Audio46884.this.audioService.seekTo(progress);
                            }
                            Audio46884.this.setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // The play/pause buttons follow the service's playing flag.
                this.updatePlayPauseButtons(this.audioService.isPlaying());
                return;
            }
            // Idle state: the bar is disabled at zero and the title shows no_track.
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            this.updatePlayPauseButtons(false);
            this.setCurrentTimeText("0:00");
            this.setTotalTimeText("0:00");
            this.setTrackTitleText(this.getString(R.string.no_track));
            this.stopBlinking();
            // Redrawing clears any playing marks in the rows.
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Saves the playlist to the JSON file through the manager, which reads it from its static
     * current-playlist slot; that slot is set just before the intent starts the service.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent("com.mivorio.dev385961.app388877.Audio46884.PlaylistManager.action.SAVE", null, this, Audio46884_PlaylistManager.class);
        String filename = "Audio46884_playlist.json";
        intent.putExtra("com.mivorio.dev385961.app388877.PlaylistManager.extra.FILENAME", filename);
        // The manager takes the playlist from this static slot, not from the intent.
        Audio46884_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Posts the blinker's task once after its interval; the running flag stops a second call from
     * posting a duplicate.
     */
    private void startBlinking() {
        if (this.blinker != null) {
            Blinker blinker = this.blinker;
            if (!blinker.running) {
                blinker.handler.postDelayed(blinker.task, blinker.interval);
                blinker.running = true;
            }
        }
    }

    /**
     * Does nothing until the current-time view has been looked up; otherwise it removes the
     * pending tick and leaves the label visible instead of possibly hidden.
     */
    private void stopBlinking() {
        if (this.blinker != null && this.currentTimeView != null) {
            Blinker blinker = this.blinker;
            blinker.handler.removeCallbacks(blinker.task);
            blinker.running = false;
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Both indicators are painted from the stored preferences, with playlist or service values
     * used only as fallbacks.
     */
    private void updateModeIndicators() {
        this.updateShuffleIndicator(this.getShuffleMode());
        this.updateRepeatIndicator(this.getRepeatMode());
    }

    /**
     * Negative positions, such as a row no longer bound, are ignored.
     */
    @Override
    public final void onTrackClick(int position) {
        if (position < 0) {
            return;
        }
        this.playTrack(position);
        Analytics.logEvent("Audio", "Play", "Audio46884");
    }

    /**
     * Builds the long-press menu. The group id names the action and the item id carries the track
     * position, which onContextItemSelected decodes. Group 6 is track info, and groups 1 to 4 are
     * ringtone, notification, alarm and share.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int position) {
        // Positions outside the playlist leave the menu empty.
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem track = this.playlist.getItem(position);
            if (track != null) {
                menu.setHeaderTitle(track.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a phone radio, matching the check in
            // setAsRingtoneOrSound.
            if (this.showRingtoneItem && this.hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.showNotificationItem) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.showAlarmItem) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.showShareItem) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio46884_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Parent screens are listed in a string-array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Continues the ringtone flow after the write-settings screen, which returns under code 50. If
     * the grant now holds and a request is pending, the storage step runs with the saved code and
     * track position; otherwise the request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingPermissionCode != -1 && this.pendingRingtoneType != -1) {
                    this.requestStoragePermission(this.pendingPermissionCode, this.pendingRingtoneType);
                }
            } else {
                this.pendingPermissionCode = -1;
                this.pendingRingtoneType = -1;
            }
        }
        // Every result is also passed to the superclass.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the transport and mode buttons. Play hands the playlist to the service and starts
     * the current index; pause and stop send service actions. Prev and next go to the service when
     * it is on this playlist and otherwise move the local cursor. Shuffle toggles, and repeat
     * cycles OFF, ONE_TRACK, ALL_TRACKS.
     */
    @Override
    public void onClick(View v) {
        Intent intent;
        if (v != null) {
            switch (v.getId()) {
                case R.id.play:
                    if (this.audioService != null) {
                        this.audioService.setPlaylist(this.playlist);
                        this.audioService.retryCount = 0;
                        intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                        // With no playlist the index is 0.
                        int trackIndex = (this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.mivorio.dev385961.app388877.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.mivorio.dev385961.app388877.extra.PLAYER_TYPE", 0);
                        this.startService(intent);
                        Analytics.logEvent("Audio", "Play", "Audio46884");
                    }
                    break;
                // Pause and stop only send the action; the buttons change when the service
                // broadcasts its new state.
                case R.id.pause:
                    if (this.audioService != null) {
                        intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                        this.startService(intent);
                    }
                    break;
                case R.id.stop:
                    if (this.audioService != null) {
                        intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                        this.startService(intent);
                    }
                    break;
                case R.id.prev:
                    // When the service is on this playlist, the service rewinds and updates the
                    // list through its broadcasts.
                    if (this.isPlayingCurrentPlaylist()) {
                        intent = new Intent(this.audioService.getRewindAction(), null, this, this.audioService.getClass());
                        this.startService(intent);
                    } else if (this.playlist != null) {
                        // Otherwise only the cursor moves, and the list redraw shows the new
                        // selection without playing it.
                        this.playlist.previous();
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.next:
                    if (this.isPlayingCurrentPlaylist()) {
                        intent = new Intent(this.audioService.getSkipAction(), null, this, this.audioService.getClass());
                        this.startService(intent);
                    } else if (this.playlist != null) {
                        this.playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                // The toggle reads the stored mode, so it flips what the preferences hold rather
                // than the playlist's field.
                case R.id.indicator_shuffle:
                    if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                    } else {
                        this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                // Each press moves one step along OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with
                // a toast naming the new mode.
                case R.id.indicator_repeat:
                    Playlist.RepeatMode repeatMode = this.getRepeatMode();
                    switch (repeatMode) {
                        case OFF:
                            this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Dispatches context-menu choices by group id, with the item id as the track position. An item
     * id of -1 or an unknown group goes to the superclass, and every handled group returns true
     * even when its preconditions fail.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        int id = item.getItemId();
        if (id == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        switch (groupId) {
            // Group 6 stores the track and opens the progress dialog, whose preparation starts the
            // lookup.
            case 6:
                if (this.playlist != null) {
                    AudioItem track = this.playlist.getItem(id);
                    if (track != null) {
                        this.pendingTrackItem = track;
                        this.showDialog(3);
                    }
                }
                return true;
            // Groups 1 to 3 start the ringtone flow with the matching code and the position: the
            // storage step directly when settings may be written, otherwise the write-settings
            // step first.
            case 1:
                if (this.showRingtoneItem) {
                    if (this.canWriteSettings()) {
                        this.requestStoragePermission(1, id);
                    } else {
                        this.requestSettingsPermission(1, id);
                    }
                }
                return true;
            case 2:
                if (this.showNotificationItem) {
                    if (this.canWriteSettings()) {
                        this.requestStoragePermission(2, id);
                    } else {
                        this.requestSettingsPermission(2, id);
                    }
                }
                return true;
            case 3:
                if (this.showAlarmItem) {
                    if (this.canWriteSettings()) {
                        this.requestStoragePermission(3, id);
                    } else {
                        this.requestSettingsPermission(3, id);
                    }
                }
                return true;
            // Share sends the track's now-playing text as plain text, or the page title line if
            // that text is empty.
            case 4:
                if (this.showShareItem) {
                    Intent shareIntent = null;
                    if (this.playlist != null) {
                        AudioItem track = this.playlist.getItem(id);
                        if (track != null) {
                            String text = this.buildNowPlayingText(track);
                            if (text.length() == 0) {
                                text = this.getString(R.string.listening_to, PageIdResolver.getTitle(this, this.themeColor));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        this.startActivity(shareIntent);
                    }
                }
                return true;
            // Group 11 downloads a track and plays it when the download finishes. The play intent
            // names the track, playlist id, manager prefix and title, and carries a PendingIntent
            // that reloads the playlist file, so the service can rebuild the list if it has lost
            // it.
            case 11:
                if (this.playlist != null) {
                    AudioItem track = this.playlist.getItem(id);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from UniqueIds, so the
                        // platform does not merge it with an earlier one that has different
                        // extras.
                        int notificationId = UniqueIds.next();
                        Playlist currentPlaylist = this.playlist;
                        String title = track.title;
                        Intent playIntent = new Intent("com.mivorio.dev385961.app388877.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev385961.app388877.extra.TRACK_INDEX", id);
                        playIntent.putExtra("com.mivorio.dev385961.app388877.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev385961.app388877.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev385961.app388877.extra.PLAYLIST_MANAGER_PREFIX", Audio46884_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev385961.app388877.extra.TITLE", title);
                        }
                        // The reload intent is itself wrapped in a PendingIntent and stored as an
                        // extra of the play intent.
                        Intent loadIntent = Audio46884_PlaylistManager.createLoadIntent(this, "Audio46884_playlist.json");
                        playIntent.putExtra("com.mivorio.dev385961.app388877.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, UniqueIds.next(), loadIntent, 0));
                        PendingIntent intentOnSuccess = PendingIntent.getService(this, notificationId, playIntent, 0);
                        if (intentOnSuccess != null) {
                            // With the cache service bound the download is started directly;
                            // otherwise a DOWNLOAD intent with autoplay and the play PendingIntent
                            // does the same through a service start.
                            if (this.audioCacheService != null) {
                                this.audioCacheService.startDownload(track.uri, false, true, intentOnSuccess);
                            } else {
                                Intent getIntent = new Intent("com.mivorio.dev385961.app388877.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                getIntent.putExtra("com.mivorio.dev385961.app388877.extra.FROM_URI", track.uri);
                                getIntent.putExtra("com.mivorio.dev385961.app388877.extra.AUTOPLAY", true);
                                getIntent.putExtra("com.mivorio.dev385961.app388877.extra.AUTOPLAY_INTENT", intentOnSuccess);
                                this.startService(getIntent);
                            }
                            Analytics.logEvent("Audio", "Play", "Audio46884");
                            return true;
                        }
                        // Reached only if PendingIntent.getService returned null.
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                return true;
            // Group 12 downloads a track without playing it, directly when bound or through a
            // DOWNLOAD intent with autoplay off.
            case 12:
                if (this.playlist != null) {
                    AudioItem track = this.playlist.getItem(id);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.download(track.uri);
                            return true;
                        }
                        intent = new Intent("com.mivorio.dev385961.app388877.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev385961.app388877.extra.FROM_URI", track.uri);
                        intent.putExtra("com.mivorio.dev385961.app388877.extra.AUTOPLAY", false);
                        this.startService(intent);
                        return true;
                    }
                }
                return true;
            // Group 13 cancels a download, only when the cache lists the uri as QUEUED or
            // DOWNLOADING. The cancel intent goes to FileDownloader with the uri, the current time
            // and the current cache file name.
            case 13:
                if (this.playlist != null && this.audioCacheService != null) {
                    AudioItem track = this.playlist.getItem(id);
                    if (track != null) {
                        AudioCacheService controller = this.audioCacheService;
                        String uri = track.uri;
                        if (controller.cache != null && uri != null && uri.length() > 0) {
                            CacheItem.CacheStatus status = controller.cache.getStatus(uri);
                            if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING) {
                                Intent cancelIntent = new Intent("com.mivorio.dev385961.app388877.FileDownloader.action.CANCEL", null, controller.getApplicationContext(), FileDownloader.class);
                                cancelIntent.putExtra("com.mivorio.dev385961.app388877.extra.FROM_URI", uri);
                                cancelIntent.putExtra("com.mivorio.dev385961.app388877.extra.TIMESTAMP", System.currentTimeMillis());
                                cancelIntent.putExtra("com.mivorio.dev385961.app388877.extra.AUDIO_CACHE_FILENAME", controller.currentFileName);
                                controller.startService(cancelIntent);
                                return true;
                            }
                        }
                    }
                }
                return true;
            // Groups 14 and 15 both just play the track at the position.
            case 14:
            case 15:
                this.playTrack(id);
                Analytics.logEvent("Audio", "Play", "Audio46884");
                return true;
            // Pause and stop act only when the service is on this playlist and the chosen row is
            // its current track.
            case 16:
                if (this.audioService != null && this.playlist != null
                        && this.playlist.sameAs(this.audioService.getPlaylist()) && this.playlist.isCurrent(id)) {
                    this.audioService.retryCount = 0;
                    this.audioService.setAutoPlay(false);
                    intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
                return true;
            case 17:
                if (this.audioService != null && this.playlist != null
                        && this.playlist.sameAs(this.audioService.getPlaylist()) && this.playlist.isCurrent(id)) {
                    this.audioService.retryCount = 0;
                    this.audioService.setAutoPlay(false);
                    intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
                return true;
            // Group 18 restarts a track from 0. For the current track in the service it seeks to 0
            // and clears the stored cache progress; for any other track it only clears the stored
            // progress, and that needs the cache service.
            case 18:
                if (this.audioService != null && this.playlist != null) {
                    boolean changed = false;
                    if (this.playlist.sameAs(this.audioService.getPlaylist()) && this.playlist.isCurrent(id)) {
                        this.audioService.retryCount = 0;
                        this.audioService.setAutoPlay(false);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress(this.playlist.getUri(id), 0);
                        }
                        changed = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setProgress(this.playlist.getUri(id), 0);
                        changed = true;
                    }
                    // The list is redrawn only after something was reset, so row progress
                    // indicators refresh.
                    if (changed) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            // Group 19 deletes the cached file, directly when bound or through a DELETE intent.
            case 19:
                if (this.playlist != null) {
                    AudioItem track = this.playlist.getItem(id);
                    if (track != null) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.deleteCachedFile(track.uri);
                            return true;
                        }
                        intent = new Intent("com.mivorio.dev385961.app388877.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev385961.app388877.extra.FROM_URI", track.uri);
                        this.startService(intent);
                        return true;
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Sets up the screen in order: the controls stub, button listeners, recycler, theme colour,
     * state restored from the bundle, the auto-play extra, then the playlist. If the manager is
     * already loading or expanding, nothing new is started and its broadcast will deliver the
     * list. Expandable playlists load asynchronously, and others are built here from resources.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio46884_activity_title);

        // The controls come from a ViewStub, and a failed inflation hides the stub.
        ViewStub musicControlsStub = this.findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // The inflated layout keeps the id it declares itself.
            musicControlsStub.setInflatedId(View.NO_ID);
            View musicControlsView = musicControlsStub.inflate();
            if (musicControlsView == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }
        // Play and pause are cached in fields because updatePlayPauseButtons toggles them; the
        // other buttons only need listeners.
        if (this.playButton == null) {
            this.playButton = this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // The layout manager is kept so the list position can be saved and restored.
        this.recyclerView = this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        if (this.themeColor == -1) {
            this.themeColor = PageIdResolver.resolve(this);
        }
        // Local flag: true when a details lookup was pending at save time, as opposed to the
        // dialog already showing.
        boolean showingTrackInfo = false;
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A restored pending item means the progress dialog will be prepared again and the
            // lookup restarted.
            showingTrackInfo = (this.pendingTrackItem != null);
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // The saved title text is put back at once, before any service binding.
            if (this.statusText != null) {
                this.setTrackTitleText(this.statusText);
            }
            // Spinner and refresh state come from the bundle, because the menu is rebuilt later.
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = this.getIntent();
        if (intent != null && savedInstanceState == null) {
            // -1 when the intent has no AutoPlayTrack extra, which means no track is auto-played.
            // A recreated screen does not read it again, so the track it started is not restarted.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }
        // Only AutoPlayTrack can start playback on entry; the generic start of track 0 is off
        // here.
        this.autoPlayPending = false;

        // A busy manager means a previous instance already started a load or expand, whose
        // broadcast will arrive.
        if (!Audio46884_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // A restored dialog or pending lookup loads with a maximum age of 0 instead of one
                // day, the same value onRestart uses.
                boolean fromRestoredState = (this.showingTrackInfo || showingTrackInfo);
                long maxAgeMillisecs = fromRestoredState ? 0 : DateUtils.DAY_IN_MILLIS;
                this.loadPlaylist(maxAgeMillisecs);
            } else {
                // Non-expandable path: the playlist is built synchronously from four parallel
                // resource arrays, each index giving one track's file, title, description and
                // type.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio46884/playlist_388877_385961_46884";
                expander.state = Playlist.PlaylistExpander.ExpanderState.RUNNING;
                Resources resources = this.getResources();
                String[] trackFiles = resources.getStringArray(R.array.Audio46884_track_files);
                String[] trackTitles = resources.getStringArray(R.array.Audio46884_track_titles);
                String[] trackDescriptions = resources.getStringArray(R.array.Audio46884_track_descriptions);
                String[] trackTypes = resources.getStringArray(R.array.Audio46884_track_types);

                // items stays null unless all four arrays exist and have equal lengths; for
                // example, 10 files with 9 titles yields no items.
                expander.items = null;
                expander.state = Playlist.PlaylistExpander.ExpanderState.RUNNING;

                boolean cancelled = false;
                if (trackFiles != null && trackTitles != null && trackDescriptions != null && trackTypes != null) {
                    if (trackFiles.length == trackTitles.length && trackFiles.length == trackDescriptions.length && trackFiles.length == trackTypes.length) {
                        expander.items = new ArrayList<AudioItem>(trackFiles.length);
                        int count = trackFiles.length;
                        for (int index = 0; index < count; index += 1) {
                            // The cancel check lets a state change on the expander stop the loop
                            // early.
                            if (expander.state == Playlist.PlaylistExpander.ExpanderState.CANCELLED) {
                                cancelled = true;
                                break;
                            }
                            String fromFile = trackFiles[index];
                            // The type string must match an AudioItem.TrackType name, or valueOf
                            // throws IllegalArgumentException.
                            AudioItem.TrackType trackType = AudioItem.TrackType.valueOf(trackTypes[index]);
                            AudioItem.Builder builder = new AudioItem.Builder();
                            builder.file = fromFile;
                            builder.title = trackTitles[index];
                            builder.description = trackDescriptions[index];
                            builder.type = trackType;
                            AudioItem audioItem = builder.build();
                            expander.items.add(audioItem);
                        }
                    }
                }
                // Only a complete build is time-stamped and marked DONE.
                if (!cancelled) {
                    expander.timestamp = System.currentTimeMillis();
                    expander.state = Playlist.PlaylistExpander.ExpanderState.DONE;
                }
                // Modes come from preferences, and the class name as id keeps this list comparable
                // with lists loaded later.
                expander.refreshMode = Playlist.RefreshMode.AUTOMATIC;
                expander.shuffleMode = this.getShuffleMode();
                expander.repeatMode = this.getRepeatMode();
                expander.id = this.getClass().getName();
                this.playlist = expander.build();
                // The adapter is filled at once; auto-play waits until the service is bound.
                this.refreshTrackList();
            }
        } else {
            // On a fresh start the expandable flags are computed here, while a recreated activity
            // already restored them from the bundle.
            if (savedInstanceState == null) {
                boolean expandable = Playlist.isExpandable(this);
                this.playlistExpandable = expandable;
                this.needRefreshAction = expandable;
            }
            // The spinner is shown only while the manager is expanding, not while it is merely
            // loading.
            if (Audio46884_PlaylistManager.isExpanding(this)) {
                this.showRefreshSpinner();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // The content ad is requested again from onDelayedAdLoad.
        AdManager.loadContentAd(this, this.findViewById(R.id.contentAdLayout), AdSettings.Mode.NONE);
        WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
        // -1 derives the tints from the toolbar theme until onToolbarSwatchReady supplies a
        // colour.
        this.applyThemeColors(-1);
    }

    /**
     * Creates the two managed dialogs: id 2 shows the track details, and id 3 is the progress
     * dialog whose preparation starts a lookup. onPrepareDialog fills both each time they are
     * shown.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog result;
        switch (dialogId) {
            case 2:
            {
                // The content view is kept in a field so onPrepareDialog and onSaveInstanceState
                // can reach its child views.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                result = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Closing by OK or by cancel clears the flag, so a recreated
                                // activity does not show the dialog again.
                                Audio46884.this.showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                Audio46884.this.showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case 3:
            {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(this.getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling stops a running lookup and removes the dialog, so the next request
                // builds a fresh one; with no task running, cancel leaves the dialog registered.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (Audio46884.this.trackInfoTask != null) {
                            Audio46884.this.trackInfoTask.cancel(true);
                            Audio46884.this.trackInfoTask = null;
                            Audio46884.this.pendingTrackItem = null;
                            Audio46884.this.removeDialog(3);
                        }
                    }
                });
                result = dialog;
                break;
            }
            default:
                result = super.onCreateDialog(dialogId);
                break;
        }
        return result;
    }

    /**
     * Inflates the options menu, pins share to the action bar when it is enabled, and keeps
     * refresh only for playlists that need it; a spinner requested before the menu existed is
     * started now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.showShareMenu) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // With share disabled its item is removed entirely rather than hidden.
            menu.removeItem(R.id.share);
        }
        // Only the kept refresh item is stored, so the spinner calls have something to expand.
        if (this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.showRefreshSpinner();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * The content ad is loaded again when the superclass reports a delayed ad load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, this.findViewById(R.id.contentAdLayout), AdSettings.Mode.NONE);
    }

    /**
     * A running lookup is cancelled so its callback does not touch a destroyed activity.
     */
    @Override
    protected void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        // The pending item and service reference are dropped with the activity; the binding itself
        // was already released in onStop.
        this.pendingTrackItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the options menu. The shuffle choices, and the repeat choices when there is no
     * playlist, leave handled false, so the superclass also sees those items.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // This item always answers with the no-current-track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Refresh saves the list position first, so the rebuilt list can scroll back to it.
            case R.id.refresh:
                this.savePlaybackPosition();
                this.expandPlaylist();
                Analytics.logEvent("Audio", "Refresh", "Audio46884");
                Analytics.logEvent("Audio", "Refresh", null);
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            // Share prefers the service's now-playing text and appends the uri of a remote track;
            // without a loaded track it builds the line from the playlist's current item. It falls
            // back to the page title when the text is empty.
            case R.id.share:
            {
                String text = "";
                // The no_track text is not shared, so an idle title never produces a share line.
                if (this.audioService != null && this.audioService.isTrackLoaded()) {
                    String nowPlayingText = this.audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0
                            && !nowPlayingText.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, nowPlayingText);
                    }
                    AudioItem nowPlayingTrack = this.audioService.getCurrentItem();
                    if (nowPlayingTrack != null && nowPlayingTrack.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += nowPlayingTrack.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    // buildNowPlayingText already wraps the detail in the listening_to string.
                    text = this.buildNowPlayingText(this.playlist.getCurrentItem());
                }
                // The final fallback names the screen, using the page title for the theme colour.
                if (text.length() == 0) {
                    text = this.getString(R.string.listening_to, PageIdResolver.getTitle(this, this.themeColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
                handled = true;
                break;
            default:
                break;
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position is saved every time the screen leaves the foreground.
        this.savePlaybackPosition();
        // Cleared here; only onRetainCustomNonConfigurationInstance sets it true.
        this.configChanging = false;
    }

    /**
     * Fills a managed dialog before each showing. For id 2 it writes the stored details into the
     * view, and for id 3 it starts the lookup that matches the pending track's kind.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        switch (dialogId) {
            case 2:
                // The view is filled only while showingTrackInfo is set and the content view
                // exists.
                if (this.showingTrackInfo && this.trackInfoView != null) {
                    TextView view = this.trackInfoView.findViewById(R.id.title_text);
                    if (view != null) {
                        // An empty title shows the track_has_no_title text instead of a blank
                        // line.
                        if (this.trackInfoTitle == null || this.trackInfoTitle.length() == 0) {
                            view.setText(this.getString(R.string.track_has_no_title));
                        } else {
                            view.setText(this.trackInfoTitle);
                        }
                    }
                    View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = this.trackInfoView.findViewById(R.id.artist_text);
                    // Each detail section follows one rule: a non-empty value shows its heading,
                    // divider and text, while null or empty hides all three with GONE so no gap
                    // remains. The album, year, stats and description sections below repeat this
                    // rule.
                    if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(this.trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }
                    View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = this.trackInfoView.findViewById(R.id.album_text);
                    if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(this.trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }
                    View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = this.trackInfoView.findViewById(R.id.year_text);
                    if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(this.trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = this.trackInfoView.findViewById(R.id.shoutcast_text);
                    if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(this.trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = this.trackInfoView.findViewById(R.id.description_text);
                    if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(this.trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = this.trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the description has been
                                // laid out; scrolling earlier would be clamped to the old content
                                // height.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, Audio46884.this.trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3:
            {
                // A null pending item cannot be looked up, so the progress dialog is removed and
                // the case is logged.
                final AudioItem trackItem = this.pendingTrackItem;
                if (trackItem == null) {
                    // The removal is posted so it runs after this preparation has returned.
                    if (this.handler != null) {
                        this.handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                Audio46884.this.removeDialog(3);
                            }
                        });
                    }
                    Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
                    break;
                }
                // Live streams are looked up through the stream's HTML page, unless that uri
                // already failed once.
                if (trackItem.type.isLiveStream()) {
                    if (this.isNewTrackInfoHtml(trackItem.uri)) {
                        // The item stays pending so a save during the lookup can restore it.
                        this.pendingTrackItem = trackItem;
                        HtmlTrackInfoTask.Listener callback = new HtmlTrackInfoTask.Listener() {
                            @Override
                            public final void onShoutcastInfo(ShoutcastInfo info) {
                                if (info == null) {
                                    // A null result marks the uri, so later requests skip straight
                                    // to the empty-details dialog.
                                    Audio46884.this.lastBadHtml = trackItem.uri;
                                }
                                Audio46884.this.showTrackInfoDialog(trackItem, info);
                            }
                        };
                        HtmlTrackInfoTask htmlTask = new HtmlTrackInfoTask(callback);
                        this.trackInfoTask = htmlTask;
                        htmlTask.execute(new String[]{trackItem.uri});
                        break;
                    }
                    // A known-bad uri shows the dialog at once with empty stats, which leaves only
                    // the title and description.
                    this.showTrackInfoDialog(trackItem, ShoutcastInfo.empty());
                    break;
                }
                this.pendingTrackItem = trackItem;
                TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                    @Override
                    public final void onTrackInfo(final String title, final String album, final String artist, final String year) {
                        // The task and pending item are cleared as soon as details arrive, before
                        // the posted dialog update.
                        Audio46884.this.trackInfoTask = null;
                        Audio46884.this.pendingTrackItem = null;
                        if (Audio46884.this.handler != null) {
                            Audio46884.this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Audio46884.this.removeDialog(3);
                                    // When the lookup finds no title, the playlist title is used.
                                    Audio46884.this.trackInfoTitle = title != null && title.length() > 0 ? title : trackItem.title;
                                    Audio46884.this.trackInfoAlbum = album;
                                    Audio46884.this.trackInfoArtist = artist;
                                    Audio46884.this.trackInfoYear = year;
                                    // Stream stats are cleared so a file's details never show a
                                    // previous station's stats.
                                    Audio46884.this.trackInfoShoutcast = "";
                                    Audio46884.this.trackInfoDescription = trackItem.description;
                                    Audio46884.this.trackInfoScrollY = 0;
                                    Audio46884.this.showingTrackInfo = true;
                                    Audio46884.this.showDialog(2);
                                }
                            });
                        }
                    }
                };
                // Bundled asset tracks are read through a file descriptor from the assets, and
                // other tracks through their uri.
                if (trackItem.isAsset()) {
                    AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);
                    this.trackInfoTask = assetTask;
                    try {
                        String pathname = trackItem.uri;
                        // A restored lookup can run before an expandable playlist has loaded.
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        // Folder and name are joined with a slash; for example, folder music and
                        // uri a.mp3 give music/a.mp3, while a null or empty folder gives a.mp3.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + pathname : pathname;
                        // openFd throws FileNotFoundException, an IOException, for a missing or
                        // compressed asset.
                        assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                    } catch (IOException e) {
                        // A failed open clears the lookup and removes the progress dialog, so no
                        // spinner is left waiting.
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.pendingTrackItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Audio46884.this.removeDialog(3);
                                }
                            });
                        }
                    }
                    break;
                }
                StreamTrackInfoTask streamTask = new StreamTrackInfoTask(callback);
                this.trackInfoTask = streamTask;
                streamTask.execute(new String[]{trackItem.uri});
                break;
            }
            default:
                break;
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu shuffleMenuItems = shuffleMenu.getSubMenu();
            if (shuffleMenuItems != null) {
                int menuItemId = R.id.shuffle_mode_on;
                // Any stored mode other than SEQUENTIAL checks the shuffle-on entry.
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    menuItemId = R.id.shuffle_mode_off;
                }
                MenuItem shuffleMenuItem = shuffleMenuItems.findItem(menuItemId);
                if (shuffleMenuItem != null) {
                    shuffleMenuItem.setChecked(true);
                }
            }
        }
        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu repeatMenuItems = repeatMenu.getSubMenu();
            if (repeatMenuItems != null) {
                // Any repeat mode other than ONE_TRACK and ALL_TRACKS checks the off entry.
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                int repeatModeId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatModeId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatModeId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem repeatMenuItem = repeatMenuItems.findItem(repeatModeId);
                if (repeatMenuItem != null) {
                    repeatMenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Finishes the storage step for codes 1 to 3. Here pendingRingtoneType holds the track
     * position stored by requestStoragePermission, and a refusal does nothing; the pending pair is
     * cleared whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // An empty result array, as after an interrupted request, counts as refused.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtoneOrSound(this.pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtoneOrSound(this.pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtoneOrSound(this.pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Clearing here keeps a later settings result from repeating this request.
        this.pendingPermissionCode = -1;
        this.pendingRingtoneType = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // The list is refreshed only for expandable playlists. An EXPANDED status rebuilds it, and
        // a SAVED status reloads it with a maximum age of one day.
        if (this.playlistExpandable) {
            // The ad loader is reset before the playlist is reconsidered.
            AdLoader.reset();
            PlaylistStatus status = Audio46884_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks a configuration change in progress until the next onPause clears it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the lookup and dialog state together with the title text and spinner and refresh
     * flags, which onCreate reads back under the same keys.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // GettingTrackInfo is written only while a lookup runs, so its absence on restore means
        // nothing to resume.
        if (this.pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live dialog only while it shows; otherwise no offset
        // is saved and restore uses 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        // All detail strings are saved even when the dialog is closed, so a pending lookup or a
        // reopen has them.
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds the player and cache services and registers the player, ringtone and playlist
     * receivers on the local broadcast manager, each only if not already done, then refreshes the
     * controls. Every step is undone in onStop.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // The playback mode is reloaded on each start, so a change made elsewhere takes effect.
        this.playbackMode = PodcastPreferences.getPlaybackMode(this);
        // bindRequested blocks a second bind while the first is still connecting.
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            // The START action with player type 0 is sent as the bind intent, and BIND_AUTO_CREATE
            // creates the service if it is not running.
            Intent intent = new Intent("com.mivorio.dev385961.app388877.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev385961.app388877.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.cacheBound) {
            // bindService returns false if the service cannot be bound, and then onStop does not
            // unbind.
            this.cacheBound = this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Player broadcasts cover state, now-playing text, position, track changes and errors.
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev385961.app388877.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev385961.app388877.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev385961.app388877.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev385961.app388877.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev385961.app388877.broadcast.ERROR");
            // The default category is added because these filters match only intents that carry
            // it.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }
        // The ringtone receiver listens for the outcome of SetRingtoneService.
        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev385961.app388877.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev385961.app388877.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }
        // The playlist receiver gets loaded, not loaded, saved, expanded and error results from
        // the manager.
        if (this.playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev385961.app388877.Audio46884.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev385961.app388877.Audio46884.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev385961.app388877.Audio46884.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev385961.app388877.Audio46884.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev385961.app388877.Audio46884.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }
        // Before the service connection arrives this shows the idle state, and the connection
        // refreshes again.
        this.refreshSeekBarAndControls();
    }

    /**
     * Undoes onStart in reverse: saves an expandable playlist unless the manager is already saving
     * or expanding, cancels the cache task, unbinds both services and unregisters the receivers.
     * Cached views are dropped and the spinner is hidden.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // The manager is skipped while busy, since a running expand already saves its result.
        if (this.playlistExpandable && !Audio46884_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylistToFile();
        }
        if (this.cacheStatusTask != null) {
            this.cacheStatusTask.cancel(true);
            this.cacheStatusTask = null;
        }
        // Unbinding also covers a bind that was requested but has not yet connected.
        if (this.serviceBound || this.bindRequested) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        if (this.cacheBound) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
        }
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // Dropped views are looked up again on next use, and the seek bar is also re-found by
        // refreshSeekBarAndControls.
        this.trackTitleView = null;
        this.seekBar = null;
        this.hideRefreshSpinner();
    }

    /**
     * Receives colours taken from the toolbar: a background other than -1 recolours the controls
     * bar, and the foreground becomes the control tint, where -1 again means theme-derived.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            LinearLayout controls = this.findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyThemeColors(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The screen's layout, which holds the controls stub and the recycler.
     */
    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev385961.app388877.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev385961.app388877.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies manager results. LOADED and EXPANDED adopt the manager's current playlist with the
     * stored modes, sync it to the service and refresh the list. NOT_LOADED starts an expand, and
     * an expand error hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean loaded = "com.mivorio.dev385961.app388877.Audio46884.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
            boolean updateService = true;
            // The hand-over decision is made against the old playlist, before it is replaced: no
            // service, or a service holding a different non-null list, means the new list is not
            // pushed. For example, while another screen's list plays, the loaded list stays local.
            if (loaded) {
                if (Audio46884.this.audioService == null
                        || Audio46884.this.audioService.getPlaylist() != null
                        && !Audio46884.this.audioService.getPlaylist().sameAs(Audio46884.this.playlist)) {
                    updateService = false;
                }
                // Stored modes override whatever modes the file or manager held.
                Playlist.RepeatMode repeatMode = Audio46884.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio46884.this.getShuffleMode();
                Playlist loadedPlaylist = Audio46884_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Audio46884.this.playlist = loadedPlaylist;
                    Audio46884.this.playlist.repeatMode = repeatMode;
                    Audio46884.this.playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist keeps the playing track selected; it returns without
                    // handing anything over when the service's list is a different playlist.
                    Audio46884.this.syncServicePlaylist(Audio46884.this.playlist);
                    Audio46884.this.refreshTrackList();
                    Audio46884.this.updateModeIndicators();
                    // The adopted list is written back to the file right after loading.
                    Audio46884.this.savePlaylistToFile();
                    // updateService is true only with a bound service, so this call is never made
                    // on a null service.
                    if (updateService) {
                        Audio46884.this.audioService.setPlaylist(Audio46884.this.playlist);
                        Audio46884.this.audioService.retryCount = 0;
                    }
                    // Controls are refreshed after the list changes, and blinking resumes if the
                    // service is paused on this list.
                    Audio46884.this.refreshSeekBarAndControls();
                    if (Audio46884.this.audioService != null && Audio46884.this.isPlayingCurrentPlaylist()
                            && Audio46884.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Audio46884.this.startBlinking();
                    }
                }
                return;
            }
            // No usable file means the list is rebuilt from resources.
            if ("com.mivorio.dev385961.app388877.Audio46884.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio46884.this.expandPlaylist();
                return;
            }
            // Same adoption as LOADED, but without saving, because the expand was asked to save
            // its own result, and the spinner is hidden even when no playlist came back.
            if ("com.mivorio.dev385961.app388877.Audio46884.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Audio46884.this.audioService == null
                        || Audio46884.this.audioService.getPlaylist() != null
                        && !Audio46884.this.audioService.getPlaylist().sameAs(Audio46884.this.playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = Audio46884.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio46884.this.getShuffleMode();
                Playlist expandedPlaylist = Audio46884_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    Audio46884.this.playlist = expandedPlaylist;
                    Audio46884.this.playlist.repeatMode = repeatMode;
                    Audio46884.this.playlist.shuffleMode = shuffleMode;
                    Audio46884.this.syncServicePlaylist(Audio46884.this.playlist);
                    Audio46884.this.refreshTrackList();
                    Audio46884.this.updateModeIndicators();
                    if (updateService) {
                        Audio46884.this.audioService.setPlaylist(Audio46884.this.playlist);
                        Audio46884.this.audioService.retryCount = 0;
                    }
                }
                Audio46884.this.hideRefreshSpinner();
                return;
            }
            // Only the ERROR action reads a status; among the status values only ERROR_EXPANDING
            // has an effect, hiding the spinner. An unknown status name makes valueOf throw
            // IllegalArgumentException.
            if (!"com.mivorio.dev385961.app388877.Audio46884.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev385961.app388877.Audio46884.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusExtra = intent.getStringExtra("com.mivorio.dev385961.app388877.PlaylistManager.extra.STATUS");
                if (statusExtra != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Audio46884.this.hideRefreshSpinner();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies player broadcasts to the controls, ignoring them unless the service's playlist is
     * this screen's list, so another list's playback leaves this screen alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Audio46884.this.isPlayingCurrentPlaylist()) {
                return;
            }
            // The state extra must hold a PlaybackState name; null or unknown text makes valueOf
            // throw.
            if ("com.mivorio.dev385961.app388877.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev385961.app388877.extra.STATE");
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the new title and the pause button, stops blinking and
                    // zeroes the position before playback begins.
                    case Preparing:
                        if (Audio46884.this.audioService != null) {
                            Audio46884.this.setTrackTitleText(Audio46884.this.audioService.getNowPlayingText());
                        }
                        Audio46884.this.updatePlayPauseButtons(true);
                        Audio46884.this.stopBlinking();
                        if (Audio46884.this.seekBar != null) {
                            Audio46884.this.seekBar.setProgress(0);
                        }
                        Audio46884.this.setCurrentTimeText("0:00");
                        break;
                    // Stopped resets the position, shows play and blanks a real title, while a
                    // no_track title is left as it is.
                    case Stopped:
                        Audio46884.this.resetSeekBar();
                        Audio46884.this.updatePlayPauseButtons(false);
                        Audio46884.this.stopBlinking();
                        if (Audio46884.this.statusText != null
                                && !Audio46884.this.statusText.equals(Audio46884.this.getString(R.string.no_track))) {
                            Audio46884.this.setTrackTitleText("");
                        }
                        break;
                    // Playing does a full refresh, which also restarts the once-a-second progress
                    // updates.
                    case Playing:
                        Audio46884.this.refreshSeekBarAndControls();
                        Audio46884.this.updatePlayPauseButtons(true);
                        Audio46884.this.stopBlinking();
                        break;
                    // Paused keeps the position and blinks the time label.
                    case Paused:
                        Audio46884.this.updatePlayPauseButtons(false);
                        Audio46884.this.startBlinking();
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change so the playing mark follows the
                // service.
                RecyclerView.Adapter adapter = Audio46884.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // Position updates come from the service, for example after a seek, with 0 when the
            // extra is missing.
            if ("com.mivorio.dev385961.app388877.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio46884.this.seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev385961.app388877.extra.SEEK_POSITION", 0);
                    Audio46884.this.seekBar.setProgress(position);
                    Audio46884.this.setCurrentTimeText(TimeFormatter.format(position));
                }
                return;
            }
            // Empty now-playing text shows no_track. While the service is stopped, a real title is
            // blanked instead of replaced, so a stopped player shows no stale name.
            if ("com.mivorio.dev385961.app388877.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev385961.app388877.extra.NOW_PLAYING_TEXT");
                if (text != null && text.length() != 0) {
                    if (Audio46884.this.audioService != null
                            && Audio46884.this.audioService.getState() == AudioService.PlaybackState.Stopped
                            && Audio46884.this.statusText != null
                            && !Audio46884.this.statusText.equals(Audio46884.this.getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = Audio46884.this.getString(R.string.no_track);
                }
                Audio46884.this.setTrackTitleText(text);
                return;
            }
            // TRACK_CHANGED makes no update here, and ERROR shows its message in the title line.
            if (!"com.mivorio.dev385961.app388877.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev385961.app388877.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev385961.app388877.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio46884.this.setTrackTitleText(errorMessage);
                }
            }
        }
    }

    // brings the cache states of the playlist's tracks in line with the files on disk and the player
    final class CacheStatusTask extends AsyncTask {
        /**
         * Set before execute; doInBackground reads the playlist and both services through it.
         */
        Audio46884 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist list = activity.playlist;
            boolean changed = false;
            if (list != null && activity.audioCacheService != null) {
                String externalStorageState = Environment.getExternalStorageState();
                // A read-only mount still counts, because the files only need to exist.
                boolean storageAvailable = Environment.MEDIA_MOUNTED.equals(externalStorageState) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(externalStorageState);
                // Queued downloads are started only when DownloadPolicy allows it.
                boolean downloadAllowed = DownloadPolicy.isAllowed();
                if (activity.audioService != null) {
                    boolean playingThisList = activity.playlist.sameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    // The current item counts only when the service is playing this playlist.
                    if (playingThisList) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        // The status update for the current track also needs playingThisList, so
                        // this placeholder only affects the PLAYING and STREAMING reset.
                        currentItem = AudioItem.empty();
                    }
                    int count = activity.playlist.size();
                    changed = false;
                    // Cancellation is checked before each track, so cancel(true) stops the walk
                    // between items.
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem track = activity.playlist.getItem(index);
                        if (track != null) {
                            String uri = track.uri;
                            boolean isCurrent;
                            // Uris are normalised and compared ignoring case, so two spellings of
                            // the same track uri still match.
                            if (currentItem != null && track.uri != null && currentItem.uri != null) {
                                isCurrent = AudioItem.normalizeUri(track.uri).equalsIgnoreCase(AudioItem.normalizeUri(currentItem.uri));
                            } else {
                                isCurrent = false;
                            }
                            // Tracks the cache has never seen are skipped by the corrections and
                            // can only get a play status.
                            if (activity.audioCacheService.contains(uri)) {
                                CacheItem cached = activity.audioCacheService.getItem(uri);
                                if (cached.downloaded) {
                                    if (!(storageAvailable && activity.isCachedFileOnDisk(cached.filePath))) {
                                        activity.audioCacheService.setCachedFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cached.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    // A finished download without the flag gets the flag if its
                                    // file is there, and otherwise goes back to NONE.
                                    if (storageAvailable && activity.isCachedFileOnDisk(cached.filePath)) {
                                        activity.audioCacheService.setCachedFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheStatus status = cached.status;
                                // Only downloadable, non-live tracks are queued for real download.
                                if (downloadAllowed && status == CacheItem.CacheStatus.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isLiveStream()) {
                                        activity.audioCacheService.download(track.uri);
                                    }
                                } else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING)
                                        && (!playingThisList || !isCurrent)) {
                                    // PLAYING or STREAMING is left over from earlier playback and
                                    // becomes STOPPED once the track is no longer current.
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track gets STREAMING or PLAYING from the service while
                            // playing, and PAUSED while paused.
                            if (playingThisList && isCurrent) {
                                CacheItem.CacheStatus newStatus;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newStatus = CacheItem.CacheStatus.STREAMING;
                                    } else {
                                        newStatus = CacheItem.CacheStatus.PLAYING;
                                    }
                                } else {
                                    // A current track whose player is neither playing nor paused
                                    // keeps its status.
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newStatus = CacheItem.CacheStatus.PAUSED;
                                }
                                activity.audioCacheService.setStatus(uri, newStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a bound player only the downloaded-flag and file corrections run.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem track = activity.playlist.getItem(index);
                        if (track != null) {
                            String uri = track.uri;
                            if (activity.audioCacheService.contains(uri)) {
                                CacheItem cached = activity.audioCacheService.getItem(uri);
                                // An entry whose file is still there needs no change and does not
                                // mark the pass as changed.
                                if (cached.downloaded) {
                                    if (storageAvailable && activity.isCachedFileOnDisk(cached.filePath)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setCachedFlag(uri, false);
                                } else {
                                    // Entries that are neither flagged nor DOWNLOADED are left
                                    // alone.
                                    if (cached.status != CacheItem.CacheStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.isCachedFileOnDisk(cached.filePath)) {
                                        activity.audioCacheService.setCachedFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // Returned as a Boolean, which onPostExecute unboxes.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the list only when the pass changed something and was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
