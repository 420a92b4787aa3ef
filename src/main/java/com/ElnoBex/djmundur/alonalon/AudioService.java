package com.ElnoBex.djmundur.alonalon;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of one playlist on a MediaPlayer. The sections bind it with the START action
 * and start it with the PLAY, PAUSE, STOP, NEXT and PREVIOUS actions; it tells them what it does
 * in local broadcasts. While it has a track it runs in the foreground with a notification that
 * opens the section owning the playlist.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, AudioManager.OnAudioFocusChangeListener {

    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String ACTION_PLAY = "com.ElnoBex.djmundur.alonalon.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.ElnoBex.djmundur.alonalon.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.ElnoBex.djmundur.alonalon.audio.action.STOP";
    private static final String ACTION_NEXT = "com.ElnoBex.djmundur.alonalon.audio.action.NEXT";
    private static final String ACTION_PREVIOUS = "com.ElnoBex.djmundur.alonalon.audio.action.PREVIOUS";
    private static final String EXTRA = "com.ElnoBex.djmundur.alonalon.extra.";
    private static final String BROADCAST = "com.ElnoBex.djmundur.alonalon.broadcast.";
    private static final String CHANNEL = "audio_playback";
    private static final int NOTIFICATION_ID = 1;

    /** The running service, read and written on the main thread only. */
    private static AudioService running;
    /** The playlist a manager loaded last; its PLAYLIST_LOADED broadcast follows. */
    private static volatile Playlist loadedPlaylist;

    /**
     * Consecutive playback errors. A track that cannot be played is skipped while this is below the
     * playlist size; then the player stops. A track that plays and the listener's actions reset it.
     */
    public int errorCount;

    private Playlist playlist;
    /** The track given to the player. */
    private AudioItem currentItem;
    /** The offline cache's file of the current track, which plays instead of its URL; null for none. */
    private String cachedCopy;
    private String nowPlayingText = "";
    private PlaybackState state = PlaybackState.Stopped;
    private int playerType;
    /** Resume when the audio focus comes back after a transient loss paused the player. */
    private boolean autoResume;
    private MediaPlayer player;
    private NotificationCompat.Builder notification;
    private LocalBroadcastManager broadcastManager;
    private AudioManager audioManager;
    /** Waits for the playlist an autoplay request had loaded. */
    private BroadcastReceiver loadReceiver;

    @Override
    public void onCreate() {
        super.onCreate();
        running = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(CHANNEL, getString(R.string.audio_playback_channel), NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
        stopWaiting();
        if (ACTION_PLAY.equals(action) && (playlistId != null) && ((playlist == null) || !playlistId.equals(playlist.id))) {
            waitForPlaylist(intent, playlistId);
        } else if (playlist == null) {
            stopSelf();
        } else if (ACTION_PLAY.equals(action)) {
            playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
            play(intent.getIntExtra(EXTRA + "TRACK_INDEX", playlist.getCurrentIndex()));
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist.next(Playlist.AdvanceReason.MANUAL)) {
                playCurrent();
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            playlist.previous();
            playCurrent();
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        stopWaiting();
        releasePlayer();
        audioManager.abandonAudioFocus(this);
        running = null;
        super.onDestroy();
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** A null playlist is ignored: the service goes on with the one it has. */
    public void setPlaylist(Playlist playlist) {
        if (playlist != null) {
            playlist.playerState = state;
            this.playlist = playlist;
        }
    }

    /** The track given to the player, null before the first. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** The player holds a prepared track, playing or paused. */
    public boolean isPrepared() {
        return isPlaying() || isPaused();
    }

    /** The track comes over the network, not from its downloaded copy. */
    public boolean isStreaming() {
        return (currentItem != null) && currentItem.isLink() && (cachedCopy == null);
    }

    /** The title of the track (its uri when it has none), empty when stopped. */
    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /** The position in milliseconds, -1 without a prepared track. */
    public int getCurrentPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    /** The length in milliseconds, -1 without a prepared track. */
    public int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    public void seekTo(int position) {
        if (isPrepared()) {
            player.seekTo(position);
            send(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", position));
        }
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.PlaylistOrder getShuffleMode() {
        return (playlist != null) ? playlist.shuffleMode : Playlist.PlaylistOrder.SEQUENTIAL;
    }

    /** False drops a pending resume after a transient loss of the audio focus. */
    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    /** Called by a playlist manager on its worker thread when it has loaded a playlist. */
    static void onPlaylistLoaded(Playlist playlist) {
        loadedPlaylist = playlist;
        keepInStep(playlist);
    }

    /** Called by a playlist manager on its worker thread when it has expanded a playlist. */
    static void onPlaylistExpanded(Playlist playlist) {
        keepInStep(playlist);
    }

    /**
     * On the main thread, the running service takes a new copy of the playlist it plays, with its
     * current track, modes and state.
     */
    private static void keepInStep(final Playlist copy) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = running;
                if ((service == null) || (copy == service.playlist) || !copy.isSamePlaylist(service.playlist)) {
                    return;
                }
                AudioItem item = service.currentItem;
                int index = (item != null) ? copy.indexOf(item) : -1;
                if ((index == -1) && (item != null)) {
                    index = copy.indexOfUri(item.uri);
                }
                if (copy.isValidIndex(index)) {
                    copy.setCurrentIndex(index);
                }
                copy.repeatMode = service.playlist.repeatMode;
                copy.shuffleMode = service.playlist.shuffleMode;
                service.setPlaylist(copy);
            }
        });
    }

    /**
     * An autoplay request for a playlist the service does not hold: the manager loads it and the
     * track plays once the manager says it has.
     */
    private void waitForPlaylist(Intent intent, final String playlistId) {
        final int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", 0);
        final String loaded = intent.getStringExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX") + "broadcast.PLAYLIST_LOADED";
        loadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent result) {
                stopWaiting();
                Playlist p = loadedPlaylist;
                if (loaded.equals(result.getAction()) && (p != null) && playlistId.equals(p.id)) {
                    setPlaylist(p);
                    errorCount = 0;
                    play(index);
                }
            }
        };
        IntentFilter filter = new IntentFilter(loaded);
        filter.addAction(loaded.replace("PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED"));
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(loadReceiver, filter);
        try {
            ((PendingIntent) intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT")).send();
        } catch (PendingIntent.CanceledException e) {
            stopWaiting();
        }
    }

    private void stopWaiting() {
        if (loadReceiver != null) {
            broadcastManager.unregisterReceiver(loadReceiver);
            loadReceiver = null;
        }
    }

    /** Plays the track at index (without one, the current or first track); resumes it when paused. */
    private void play(int index) {
        if (!isStopped() && (index == playlist.getCurrentIndex()) && AudioItem.areEqual(playlist.getItem(index), currentItem)) {
            if (isPaused()) {
                startPlayer();
            }
            return;
        }
        if (playlist.isValidIndex(index)) {
            playlist.setCurrentIndex(index);
        } else if (playlist.getCurrentItem() == null) {
            playlist.next(Playlist.AdvanceReason.MANUAL);
        }
        playCurrent();
    }

    /** Prepares the playlist's current track: an asset of the playlist's folder, a file or a URL. */
    private void playCurrent() {
        releasePlayer();
        currentItem = playlist.getCurrentItem();
        if (currentItem == null) {
            stop();
            return;
        }
        nowPlayingText = TextUtils.isEmpty(currentItem.title) ? currentItem.uri : currentItem.title;
        Intent owner = new Intent().setClassName(this, playlist.ownerClassName).putExtra("fromNotification", true)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        notification = new NotificationCompat.Builder(this, CHANNEL).setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(nowPlayingText).setOngoing(true)
                .setContentIntent(PendingIntent.getActivity(this, 0, owner, PendingIntent.FLAG_UPDATE_CURRENT));
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        send(new Intent(BROADCAST + "TRACK_CHANGED"));
        send(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", nowPlayingText));
        AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
        cachedCopy = (cache != null) && cache.isDownloaded(currentItem.uri) && new File(cache.getPath(currentItem.uri)).exists()
                ? cache.getPath(currentItem.uri) : null;
        setState(PlaybackState.Preparing);
        try {
            if (currentItem.isAsset()) {
                AssetFileDescriptor fd = getAssets().openFd(playlist.folder + "/" + currentItem.uri);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    player.setDataSource(fd);
                } else {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                }
                fd.close();
            } else {
                player.setDataSource((cachedCopy != null) ? cachedCopy : currentItem.uri);
            }
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    private void startPlayer() {
        audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        autoResume = false;
        player.start();
        setState(PlaybackState.Playing);
    }

    private void pause() {
        if (isPlaying()) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        nowPlayingText = "";
        audioManager.abandonAudioFocus(this);
        setState(PlaybackState.Stopped);
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /** Mirrors the state in the playlist, tells the sections and shows the notification while there is a track. */
    private void setState(PlaybackState newState) {
        state = newState;
        playlist.playerState = newState;
        if (newState == PlaybackState.Stopped) {
            stopForeground(true);
        } else {
            startForeground(NOTIFICATION_ID, notification.build());
        }
        send(new Intent(BROADCAST + "STATE_CHANGED").putExtra(EXTRA + "STATE", newState.name())
                .putExtra(EXTRA + "PLAYER_TYPE", playerType));
    }

    private void send(Intent intent) {
        broadcastManager.sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        errorCount = 0;
        startPlayer();
    }

    /** The track has ended: the playlist's repeat mode and order say what plays next. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (playlist.next(Playlist.AdvanceReason.AUTOMATIC)) {
            playCurrent();
        } else {
            stop();
        }
    }

    /** Tells the sections, then skips to the next track, or stops once every track has failed. */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        String message = getString(R.string.audio_cannot_play, nowPlayingText);
        boolean skip = (++errorCount < playlist.size()) && playlist.next(Playlist.AdvanceReason.MANUAL);
        if (!skip) {
            stop();
        }
        send(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", message));
        if (skip) {
            playCurrent();
        }
        return true;
    }

    /** A transient loss pauses the player until the focus comes back; a lasting loss just pauses it. */
    @Override
    public void onAudioFocusChange(int focusChange) {
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            if (autoResume && isPaused()) {
                startPlayer();
            }
        } else if (isPlaying()) {
            pause();
            autoResume = (focusChange != AudioManager.AUDIOFOCUS_LOSS);
        }
    }
}
