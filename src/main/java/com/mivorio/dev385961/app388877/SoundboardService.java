/*
 * A playback service for soundboard clips built on AudioService. It supplies its own intent action
 * names, notification id and service type, and asks for transient audio focus under which other
 * apps may duck. Commands arrive as intents in onStartCommand and are routed to the inherited
 * playback methods. The focus methods keep focusState in step with what the shared focusListener
 * reports. Several track and lifecycle hooks are left empty.
 */
package com.mivorio.dev385961.app388877;

import android.content.Intent;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService extends AudioService
{
    /**
     * Built once by buildFocusRequest and then reused, so the request that is abandoned is the
     * same object that was requested, which AudioManager uses to match the two.
     */
    protected AudioFocusRequest focusRequest = null;

    @Override
    public final String getPlayAction()
    {
        return "com.mivorio.dev385961.app388877.soundboard.action.PLAY";
    }

    @Override
    public final String getPauseAction()
    {
        return "com.mivorio.dev385961.app388877.soundboard.action.PAUSE";
    }

    @Override
    public final String getStopAction()
    {
        return "com.mivorio.dev385961.app388877.soundboard.action.STOP";
    }

    @Override
    public final String getSkipAction()
    {
        return "com.mivorio.dev385961.app388877.soundboard.action.SKIP";
    }

    @Override
    public final String getRewindAction()
    {
        return "com.mivorio.dev385961.app388877.soundboard.action.REWIND";
    }

    @Override
    final int getServiceType()
    {
        return 2;
    }

    @Override
    final int getNotificationId()
    {
        return 1;
    }

    @Override
    protected final void onTrackChanged(String trackTitle, long trackIndex)
    {
    }

    @Override
    protected final void onUrlChanged(String url)
    {
    }

    @Override
    final void startPlayback(Intent intent)
    {
        // Starting while already playing restarts the clip from the beginning when the controller
        // can seek. The base startPlayback then runs as usual.
        if ((playbackState == PlaybackState.Playing) && (playerController != null) && (playerController.supportsCommand(PlayerCommands.PlayerCommand.SEEK_TO)))
            playerController.seekTo(0);
        super.startPlayback(intent);
    }

    @Override
    final AudioFocusRequest buildFocusRequest()
    {
        if (focusRequest == null)
        {
            // Asks for transient focus that allows ducking. setWillPauseWhenDucked(true) tells the
            // system not to lower the volume itself but to pass the duck event to focusListener.
            // Delayed focus gains are accepted.
            focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
                    .setAudioAttributes(getAudioAttributes())
                    .setAcceptsDelayedFocusGain(true)
                    .setWillPauseWhenDucked(true)
                    .setOnAudioFocusChangeListener(focusListener)
                    .build();
        }
        return focusRequest;
    }

    @Override
    final void requestFocus()
    {
        // API 26 and later use the AudioFocusRequest; older versions pass the same focus type
        // through the compat call. focusState becomes Focused only when the listener reports
        // success, and a call made while already focused does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            if ((focusState != FocusState.Focused) && (focusListener != null) && (focusListener.requestFocusRequest(buildFocusRequest())))
                focusState = FocusState.Focused;
        }
        else if ((focusState != FocusState.Focused) && (focusListener != null) && (focusListener.requestFocusCompat(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)))
            focusState = FocusState.Focused;
    }

    @Override
    final void abandonFocus()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // Abandons focus with the cached request. The state changes only if focus was held and
            // the listener reports that the release succeeded.
            if ((focusState == FocusState.Focused) && (focusListener != null) && (focusListener.abandonFocusRequest(buildFocusRequest())))
                focusState = FocusState.NoFocusNoDuck;
        } else {
            if ((focusState == FocusState.Focused) && (focusListener != null) && (focusListener.abandonFocusCompat()))
                focusState = FocusState.NoFocusNoDuck;
        }
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return new ServiceBinder<SoundboardService>(this);
    }

    @Override
    protected final void onPreparing()
    {
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer)
    {
        // Once prepared, playback begins: the state becomes Playing and the notification shows the
        // track title followed by the playing string in parentheses.
        setPlaybackState(PlaybackState.Playing);
        updateNotification(getTrackTitle() + " " + "(" + getString(R.string.audio_notification_playing) + ")");
        updateNotificationState();
    }

    @Override
    protected final void onCompletion()
    {
    }

    @Override
    protected final void onError()
    {
    }

    @Override
    protected final void onRelease()
    {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // startId = id of request (1, 2, 3 etc)
        if (intent != null)
        {
            // A null intent from the system is skipped, and an action that matches none of the
            // branches is ignored.
            String action = intent.getAction();

            if (getPlayAction().equals(action))
                startPlayback(intent);
            else if (getPauseAction().equals(action))
                pausePlayback(true);
            else if (getSkipAction().equals(action))
                skipTrack();
            else if (getStopAction().equals(action))
                stopPlayback();
            else if (getRewindAction().equals(action))
                rewindTrack();
            else if ("com.mivorio.dev385961.app388877.soundboard.action.URL".equals(action))
                playUrl(intent);

            else if ("com.mivorio.dev385961.app388877.soundboard.action.PAUSE_IF_PLAYING".equals(action))
                pauseIfPlaying();

            else if ("com.mivorio.dev385961.app388877.soundboard.action.PLAY_IF_PAUSED".equals(action))
                playIfPaused(intent);
        }
        // START_NOT_STICKY means that if the process is killed, the system does not recreate the
        // service until another command is sent.
        return START_NOT_STICKY;
    }
}
