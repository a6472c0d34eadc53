package com.mivorio.dev385961.app388877;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Plays the items of the Playlist it is given with MediaPlayer: assets from the playlist's folder,
 * or a remote URI. Pages bind to it (onBind gives a ServiceBinder) and drive it with its action
 * intents; it tells them what happens through local broadcasts (category DEFAULT). A notification
 * shows while it plays. The on... hooks tell the pages; SoundboardService overrides them.
 */
public class AudioService extends Service
{
	public enum PlaybackState { Preparing, Playing, Paused, Stopped }

	public enum FocusState { Focused, NoFocusNoDuck }

	static final String EXTRA = "com.mivorio.dev385961.app388877.extra.";
	static final String BROADCAST = "com.mivorio.dev385961.app388877.broadcast.";
	private static final String CHANNEL_ID = "audio";

	/** Playlists the playlist manager has loaded, by id, for a PLAY that names one (PLAYLIST_ID). */
	private static final Map<String, Playlist> loadedPlaylists = new HashMap<>();

	/** Failed attempts to play the current track; it is tried again while this is below 2. */
	int retryCount;
	PlaybackState playbackState = PlaybackState.Stopped;
	FocusState focusState = FocusState.NoFocusNoDuck;
	FocusListener focusListener;
	PlayerController playerController;
	private Playlist playlist;
	private AudioItem currentItem;
	private String notificationText;
	private AudioFocusRequest focusRequest;
	private boolean resumeOnFocusGain;
	private boolean autoPlay;
	private Intent pendingPlayIntent;
	private BroadcastReceiver playlistLoadedReceiver;

	/** Called by the playlist manager (on its worker thread) with each playlist it loads. */
	static void onPlaylistLoaded(Playlist playlist)
	{
		synchronized (loadedPlaylists)
		{
			loadedPlaylists.put(playlist.id, playlist);
		}
	}

	/** Called with a new expansion: it replaces a playlist loaded earlier under its id. */
	static void onPlaylistExpanded(Playlist playlist)
	{
		onPlaylistLoaded(playlist);
	}

	/** Asks for and gives up audio focus, and pauses and resumes playback as focus comes and goes. */
	class FocusListener implements AudioManager.OnAudioFocusChangeListener
	{
		private final AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

		boolean requestFocusRequest(AudioFocusRequest request)
		{
			return audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
		}

		boolean requestFocusCompat(int durationHint)
		{
			return audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, durationHint) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
		}

		boolean abandonFocusRequest(AudioFocusRequest request)
		{
			return audioManager.abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
		}

		boolean abandonFocusCompat()
		{
			return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
		}

		@Override
		public void onAudioFocusChange(int focusChange)
		{
			if (focusChange == AudioManager.AUDIOFOCUS_GAIN)
			{
				focusState = FocusState.Focused;
				if (resumeOnFocusGain && (playbackState == PlaybackState.Paused))
					resume();
				resumeOnFocusGain = false;
			}
			else if (focusChange == AudioManager.AUDIOFOCUS_LOSS)
			{
				// Lost for good: pause and give the focus up.
				pausePlayback(true);
				focusState = FocusState.NoFocusNoDuck;
			}
			else if (playbackState == PlaybackState.Playing)
			{
				// Lost for a while (also when asked to duck): pause until it comes back.
				focusState = FocusState.NoFocusNoDuck;
				pausePlayback(false);
				resumeOnFocusGain = true;
			}
		}
	}

	/** The MediaPlayer of the loaded track; it starts the track once prepared. */
	class PlayerController implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
	{
		final MediaPlayer player = new MediaPlayer();
		boolean prepared;

		PlayerController()
		{
			player.setAudioAttributes(getAudioAttributes());
			player.setOnPreparedListener(this);
			player.setOnCompletionListener(this);
			player.setOnErrorListener(this);
		}

		/** Seeking needs a prepared track of known length (not a live stream). */
		boolean supportsCommand(PlayerCommands.PlayerCommand command)
		{
			return prepared && (player.getDuration() > 0);
		}

		void seekTo(int msec)
		{
			if (prepared)
				player.seekTo(msec);
		}

		@Override
		public void onPrepared(MediaPlayer mediaPlayer)
		{
			prepared = true;
			mediaPlayer.start();
			AudioService.this.onPrepared(mediaPlayer);
		}

		@Override
		public void onCompletion(MediaPlayer mediaPlayer)
		{
			AudioService.this.onCompletion();
		}

		@Override
		public boolean onError(MediaPlayer mediaPlayer, int what, int extra)
		{
			AudioService.this.onError();
			return true;
		}
	}

	public String getPlayAction()
	{
		return "com.mivorio.dev385961.app388877.audio.action.PLAY";
	}

	public String getPauseAction()
	{
		return "com.mivorio.dev385961.app388877.audio.action.PAUSE";
	}

	public String getStopAction()
	{
		return "com.mivorio.dev385961.app388877.audio.action.STOP";
	}

	/** Next track. */
	public String getSkipAction()
	{
		return "com.mivorio.dev385961.app388877.audio.action.SKIP";
	}

	/** Previous track. */
	public String getRewindAction()
	{
		return "com.mivorio.dev385961.app388877.audio.action.REWIND";
	}

	/** Sent as PLAYER_TYPE with STATE_CHANGED. */
	int getServiceType()
	{
		return 0;
	}

	int getNotificationId()
	{
		return 2;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		focusListener = new FocusListener();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
		}
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();

			if (getPlayAction().equals(action))
				startPlayback(intent);
			else if (getPauseAction().equals(action))
				pausePlayback(true);
			else if (getStopAction().equals(action))
				stopPlayback();
			else if (getSkipAction().equals(action))
				skipTrack();
			else if (getRewindAction().equals(action))
				rewindTrack();
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy()
	{
		if (playlistLoadedReceiver != null)
			LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistLoadedReceiver);
		releasePlayer();
		abandonFocus();
		super.onDestroy();
	}

	/**
	 * Plays the playlist's track TRACK_INDEX (default: the track loaded, else the current one, else
	 * the first). The track already loaded is resumed rather than started again. A PLAYLIST_ID naming another playlist
	 * takes it from those the manager loaded; when it has not been loaded, PLAYLIST_LOAD_INTENT is
	 * sent and the play waits for the manager's PLAYLIST_LOADED broadcast.
	 */
	void startPlayback(Intent intent)
	{
		String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
		if ((playlistId != null) && ((playlist == null) || !playlistId.equals(playlist.id)))
		{
			Playlist loaded;
			synchronized (loadedPlaylists)
			{
				loaded = loadedPlaylists.get(playlistId);
			}
			if (loaded != null)
				playlist = loaded;
			else
			{
				waitForPlaylist(intent);
				return;
			}
		}
		if (!intent.hasExtra(EXTRA + "TRACK_INDEX") && (playerController != null))
		{
			if (playerController.prepared)
				resume();
			return;
		}
		if (playlist == null)
			return;
		int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", playlist.getCurrentIndex());
		if (index == -1)
			index = 0;
		AudioItem item = playlist.getItem(index);
		if (item == null)
			return;
		playlist.setCurrentIndex(index);
		if ((playerController != null) && (item == currentItem))
		{
			if (playerController.prepared)
				resume();
			return;
		}
		retryCount = 0;
		playItem(item);
	}

	private void waitForPlaylist(Intent intent)
	{
		PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
		String prefix = intent.getStringExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX");
		if ((loadIntent == null) || (prefix == null))
			return;
		pendingPlayIntent = intent;
		autoPlay = true;
		if (playlistLoadedReceiver == null)
		{
			playlistLoadedReceiver = new BroadcastReceiver()
			{
				@Override
				public void onReceive(Context context, Intent loaded)
				{
					// The manager has handed the list to onPlaylistLoaded before telling of it.
					Intent play = pendingPlayIntent;
					boolean ready;
					synchronized (loadedPlaylists)
					{
						ready = (play != null) && loadedPlaylists.containsKey(play.getStringExtra(EXTRA + "PLAYLIST_ID"));
					}
					if (autoPlay && ready)
					{
						autoPlay = false;
						pendingPlayIntent = null;
						startPlayback(play);
					}
				}
			};
			IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			LocalBroadcastManager.getInstance(this).registerReceiver(playlistLoadedReceiver, filter);
		}
		try
		{
			loadIntent.send();
		}
		catch (PendingIntent.CanceledException e)
		{
			autoPlay = false;
		}
	}

	/** Whether a play waiting for its playlist starts once it is loaded; a page handing over a list turns it off. */
	void setAutoPlay(boolean autoPlay)
	{
		this.autoPlay = autoPlay;
	}

	/** Plays a URL (the intent's data) that is not on the playlist. */
	void playUrl(Intent intent)
	{
		AudioItem.Builder builder = new AudioItem.Builder();
		builder.file = intent.getDataString();
		builder.title = intent.getStringExtra(EXTRA + "TITLE");
		builder.type = AudioItem.TrackType.REMOTE;
		if (builder.file == null)
			return;
		onUrlChanged(builder.file);
		retryCount = 0;
		playItem(builder.build());
	}

	private void playItem(AudioItem item)
	{
		releasePlayer();
		currentItem = item;
		playerController = new PlayerController();
		setPlaybackState(PlaybackState.Preparing);
		onTrackChanged(getTrackTitle(), (playlist != null) ? playlist.getCurrentIndex() : -1);
		onPreparing();
		requestFocus();
		try
		{
			if (item.isAsset())
			{
				String folder = (playlist != null) ? playlist.folder : null;
				AssetFileDescriptor fd = getAssets().openFd(((folder != null) && !"".equals(folder)) ? folder + "/" + item.uri : item.uri);
				playerController.player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				fd.close();
			}
			else
				playerController.player.setDataSource(item.uri);
			playerController.player.prepareAsync();
		}
		catch (IOException e)
		{
			onError();
		}
	}

	private void resume()
	{
		requestFocus();
		if (!playerController.player.isPlaying())
			playerController.player.start();
		setPlaybackState(PlaybackState.Playing);
		updateNotificationState();
	}

	/** Pauses; a pause asked for by the user (giveUpFocus) also gives the audio focus up. */
	void pausePlayback(boolean giveUpFocus)
	{
		if ((playerController != null) && (playbackState == PlaybackState.Playing))
		{
			playerController.player.pause();
			setPlaybackState(PlaybackState.Paused);
			updateNotificationState();
		}
		if (giveUpFocus)
		{
			resumeOnFocusGain = false;
			abandonFocus();
		}
	}

	void pauseIfPlaying()
	{
		if (playbackState == PlaybackState.Playing)
			pausePlayback(true);
	}

	void playIfPaused(Intent intent)
	{
		if (playbackState == PlaybackState.Paused)
			startPlayback(intent);
	}

	void stopPlayback()
	{
		releasePlayer();
		abandonFocus();
		setPlaybackState(PlaybackState.Stopped);
		updateNotificationState();
		stopSelf();
	}

	private void releasePlayer()
	{
		if (playerController != null)
		{
			playerController.player.release();
			playerController = null;
			onRelease();
		}
	}

	/** The next track in play order. */
	void skipTrack()
	{
		if ((playlist != null) && playlist.next(Playlist.AdvanceReason.MANUAL))
		{
			retryCount = 0;
			playItem(playlist.getCurrentItem());
		}
	}

	/** The previous track in play order. */
	void rewindTrack()
	{
		if ((playlist != null) && (playlist.size() > 0))
		{
			playlist.previous();
			retryCount = 0;
			playItem(playlist.getCurrentItem());
		}
	}

	public void seekTo(int msec)
	{
		if (playerController != null)
		{
			playerController.seekTo(msec);
			Intent intent = new Intent(BROADCAST + "POSITION_CHANGED");
			intent.putExtra(EXTRA + "SEEK_POSITION", msec);
			broadcast(intent);
		}
	}

	AudioAttributes getAudioAttributes()
	{
		return new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build();
	}

	/** Built once, so that requesting and abandoning pass the same request. */
	AudioFocusRequest buildFocusRequest()
	{
		if (focusRequest == null)
		{
			focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
					.setAudioAttributes(getAudioAttributes())
					.setOnAudioFocusChangeListener(focusListener)
					.build();
		}
		return focusRequest;
	}

	void requestFocus()
	{
		if (focusState == FocusState.Focused)
			return;
		if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ? focusListener.requestFocusRequest(buildFocusRequest()) : focusListener.requestFocusCompat(AudioManager.AUDIOFOCUS_GAIN))
			focusState = FocusState.Focused;
	}

	void abandonFocus()
	{
		if (focusState != FocusState.Focused)
			return;
		if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ? focusListener.abandonFocusRequest(buildFocusRequest()) : focusListener.abandonFocusCompat())
			focusState = FocusState.NoFocusNoDuck;
	}

	void setPlaybackState(PlaybackState state)
	{
		playbackState = state;
		if (playlist != null)
			playlist.playerState = state;
		Intent intent = new Intent(BROADCAST + "STATE_CHANGED");
		intent.putExtra(EXTRA + "STATE", state.name());
		intent.putExtra(EXTRA + "PLAYER_TYPE", getServiceType());
		broadcast(intent);
	}

	private void broadcast(Intent intent)
	{
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	private void broadcastNowPlayingText()
	{
		Intent intent = new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED");
		intent.putExtra(EXTRA + "NOW_PLAYING_TEXT", getNowPlayingText());
		broadcast(intent);
	}

	/** Sets the notification's text. */
	void updateNotification(String text)
	{
		notificationText = text;
		updateNotificationState();
	}

	/** Shows the notification (in the foreground) while playing or preparing, keeps it while paused, removes it when stopped. */
	void updateNotificationState()
	{
		if (playbackState == PlaybackState.Stopped)
		{
			stopForeground(true);
			return;
		}
		boolean playing = playbackState != PlaybackState.Paused;
		android.app.Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
				.setSmallIcon(playing ? android.R.drawable.ic_media_play : android.R.drawable.ic_media_pause)
				.setContentTitle(getString(R.string.app_name))
				.setContentText(notificationText)
				.setOngoing(playing)
				.build();
		if (playing)
			startForeground(getNotificationId(), notification);
		else
		{
			stopForeground(false);
			((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(getNotificationId(), notification);
		}
	}

	/** Hook: the track to play has changed. Tells the pages. */
	protected void onTrackChanged(String trackTitle, long trackIndex)
	{
		Intent intent = new Intent(BROADCAST + "TRACK_CHANGED");
		intent.putExtra(EXTRA + "TRACK_INDEX", (int) trackIndex);
		broadcast(intent);
	}

	/** Hook: a URL off the playlist is about to play. */
	protected void onUrlChanged(String url)
	{
		Intent intent = new Intent(BROADCAST + "TRACK_CHANGED");
		intent.putExtra(EXTRA + "URL", url);
		broadcast(intent);
	}

	/** Hook: the track is being prepared. Shows its title. */
	protected void onPreparing()
	{
		updateNotification(getNowPlayingText());
		broadcastNowPlayingText();
	}

	/** Hook: the track is prepared and has started. */
	public void onPrepared(MediaPlayer mediaPlayer)
	{
		setPlaybackState(PlaybackState.Playing);
		updateNotification(getNowPlayingText());
		broadcastNowPlayingText();
	}

	/** Hook: the track has ended. Goes on as the repeat and shuffle modes say, or stops. */
	protected void onCompletion()
	{
		if ((playlist != null) && playlist.next(Playlist.AdvanceReason.COMPLETED))
			playItem(playlist.getCurrentItem());
		else
			stopPlayback();
	}

	/** Hook: the track could not be played. Tries it again, then stops and tells the pages. */
	protected void onError()
	{
		if ((retryCount < 2) && (currentItem != null))
		{
			retryCount++;
			playItem(currentItem);
			return;
		}
		stopPlayback();
		Intent intent = new Intent(BROADCAST + "ERROR");
		intent.putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.audio_error_playing, getTrackTitle()));
		broadcast(intent);
	}

	/** Hook: the player has been released. The position is back at 0. */
	protected void onRelease()
	{
		Intent intent = new Intent(BROADCAST + "POSITION_CHANGED");
		intent.putExtra(EXTRA + "SEEK_POSITION", 0);
		broadcast(intent);
	}

	public PlaybackState getState()
	{
		return playbackState;
	}

	public Playlist getPlaylist()
	{
		return playlist;
	}

	/** Keeps the given instance: the pages change its modes and order in place. */
	public void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode)
	{
		if (playlist != null)
			playlist.repeatMode = repeatMode;
	}

	public Playlist.RepeatMode getRepeatMode()
	{
		return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public Playlist.ShuffleMode getShuffleMode()
	{
		return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	/** Milliseconds, or -1 when no track is ready. */
	public int getPosition()
	{
		return ((playerController != null) && playerController.prepared) ? playerController.player.getCurrentPosition() : -1;
	}

	/** Milliseconds, or -1 when unknown. */
	public int getDuration()
	{
		return ((playerController != null) && playerController.prepared) ? playerController.player.getDuration() : -1;
	}

	public boolean isPlaying()
	{
		return playbackState == PlaybackState.Playing;
	}

	public boolean isPaused()
	{
		return playbackState == PlaybackState.Paused;
	}

	public boolean isStopped()
	{
		return playbackState == PlaybackState.Stopped;
	}

	/** Playing from the network rather than from the app's assets. */
	public boolean isStreaming()
	{
		return (currentItem != null) && currentItem.isRemote();
	}

	public boolean isTrackLoaded()
	{
		return playerController != null;
	}

	public AudioItem getCurrentItem()
	{
		return currentItem;
	}

	String getTrackTitle()
	{
		if (currentItem == null)
			return "";
		return ((currentItem.title != null) && (currentItem.title.length() > 0)) ? currentItem.title : currentItem.uri;
	}

	public String getNowPlayingText()
	{
		return (currentItem != null) ? getTrackTitle() : getString(R.string.no_track);
	}
}
