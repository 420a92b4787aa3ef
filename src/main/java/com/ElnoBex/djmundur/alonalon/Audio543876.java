/*
 * Shows one playlist with player controls and keeps the screen in step with a playback service and
 * a download cache service. onStart binds both services and registers local receivers for the
 * player, the cache, the ringtone service and Audio543876_PlaylistManager; onStop saves, cancels
 * the cache sync and undoes all of it. The playlist is either built at once from resource arrays
 * or loaded and expanded by the playlist manager, which hands the finished list back through its
 * static cached playlist and a broadcast. Shuffle and repeat modes live in shared preferences, and
 * ringtone requests pass through the write-settings and storage permission steps by way of the
 * pending type and index fields.
 */
package com.ElnoBex.djmundur.alonalon;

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

/**
 * Acts as the click listener for the control buttons, and as the track click and context menu
 * listener that refreshAdapter hands to PlaylistAdapter.
 */
public class Audio543876 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextMenuListener {
    /**
     * Brings the cache states of the playlist's tracks in line with the player and the stored files.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Has to be set before execute; both places that create the task assign it at once, and
         * doInBackground reads the activity's playlist and services through it from a worker
         * thread.
         */
        Audio543876 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            // With no playlist or no bound cache service nothing is checked and the result is
            // false.
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // When caching is off, every file check below counts as missing, so
                // saved entries are marked not downloaded.
                boolean checkCacheFiles = CacheSettings.isCacheEnabled();
                // With auto-download on, entries still QUEUED are started by this pass rather than
                // waiting for the user.
                boolean manageCacheQueue = CacheSettings.isAutoDownloadEnabled();
                // With the player bound, the loop also copies the player's play state onto the
                // current track's entry; without it, only the file checks below are done.
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the player holds another playlist, AudioItem.empty() is taken as the
                    // current track, and the checks below also test isCurrentPlaylist before any
                    // play state is written.
                    AudioItem currentTrack = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // Stops early once cancelled, as onStop does; changes made before that still
                    // count toward the result.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem localAudioItem = activity.playlist.getItem(i);
                        if (localAudioItem == null) {
                            continue;
                        }
                        String uri = localAudioItem.uri;
                        boolean isCurrentTrack = localAudioItem.isSameAs(currentTrack);
                        // Only tracks the cache service already knows are examined; other tracks
                        // keep whatever the adapter shows.
                        if (activity.audioCacheService.isCached(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                            if (cacheItem.downloaded) {
                                // A track marked downloaded whose file is gone, or any downloaded
                                // track when caching is off, loses its downloaded flag. For
                                // fileName "a" with no file at getCachePath("a"), setItemFlag(uri,
                                // false) runs and the pass reports a change.
                                if (!(checkCacheFiles && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                    activity.audioCacheService.setItemFlag(uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (checkCacheFiles && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    activity.audioCacheService.setItemFlag(uri, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.CacheState localCacheState = cacheItem.state;
                            // Queued entries are handed to download only when the track can be
                            // downloaded and is not a live stream; starting a download is not
                            // counted as a change here, since the cache service broadcasts its own
                            // updates.
                            if (manageCacheQueue && localCacheState == CacheItem.CacheState.QUEUED) {
                                if (localAudioItem.isDownloadable() && !localAudioItem.type.isLiveStream()) {
                                    activity.audioCacheService.download(localAudioItem.uri);
                                }
                            } else if ((localCacheState == CacheItem.CacheState.PLAYING
                                    || localCacheState == CacheItem.CacheState.STREAMING)
                                    && (!isCurrentPlaylist || !isCurrentTrack)) {
                                activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        // The remaining steps concern only the track the player is on, and only
                        // when this screen shows the player's playlist.
                        if (!isCurrentPlaylist || !isCurrentTrack) {
                            continue;
                        }
                        // While playing, the entry is marked STREAMING when the player streams and
                        // PLAYING otherwise; this write counts as a change on every pass, so the
                        // list is redrawn each time a pass runs during playback.
                        if (activity.audioService.isPlaying()) {
                            CacheItem.CacheState cacheState = CacheItem.CacheState.PLAYING;
                            if (activity.audioService.isStreaming()) {
                                cacheState = CacheItem.CacheState.STREAMING;
                            }
                            activity.audioCacheService.setItemStatus(uri, cacheState);
                            changed = true;
                        } else {
                            // A player that is neither playing nor paused, such as stopped or
                            // preparing, leaves the entry as it is.
                            if (!activity.audioService.isPaused()) {
                                continue;
                            }
                            activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                            changed = true;
                        }
                    }
                } else {
                    // Without the player only the file checks are made, with the same outcomes as
                    // in the loop above.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem localAudioItem = activity.playlist.getItem(i);
                        if (localAudioItem == null) {
                            continue;
                        }
                        String uri = localAudioItem.uri;
                        if (!activity.audioCacheService.isCached(uri)) {
                            continue;
                        }
                        CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                        if (cacheItem.downloaded) {
                            if (checkCacheFiles && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                continue;
                            }
                            activity.audioCacheService.setItemFlag(uri, false);
                        } else {
                            if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                continue;
                            }
                            if (checkCacheFiles && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                activity.audioCacheService.setItemFlag(uri, true);
                            } else {
                                activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                            }
                        }
                        changed = true;
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService localAudioCacheService = activity.audioCacheService;
            }
            // Boxed because the raw AsyncTask passes results as Object; onPostExecute casts it
            // back.
            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object paramObject) {
            Boolean paramBoolean = (Boolean) paramObject;
            // No redraw after a cancel, when nothing changed, or when the list view is gone.
            if ((!isCancelled()) && (paramBoolean.booleanValue()) && (activity.playlistView != null)) {
                RecyclerView.Adapter localAdapter = activity.playlistView.getAdapter();
                if (localAdapter != null) {
                    localAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Redraws the rows on the cache service's broadcasts, so their cache marks follow the cache.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any of the four cache actions registered in onStart causes a full redraw; the
            // intent's content is not read.
            RecyclerView.Adapter adapter = playlistView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Turns the player's broadcasts into updates of the title, seek bar, time texts, play and
     * pause buttons and list rows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored while the player holds a different playlist, so another
            // screen's playback never drives these controls.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.ElnoBex.djmundur.alonalon.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.ElnoBex.djmundur.alonalon.extra.STATE");
                intent.getIntExtra("com.ElnoBex.djmundur.alonalon.extra.PLAYER_TYPE", 0);
                // The STATE extra has to hold a PlaybackState name; valueOf throws on a null or
                // unknown value.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        // Preparing shows the player's now-playing text, shows the pause button as
                        // if playing, stops any blinking and puts the time back to zero.
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        showNowPlaying();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        showNowPlaying();
                        // Stopped clears the title unless it already shows the no-track text. With
                        // statusText "Song" the title becomes ""; with statusText equal to
                        // R.string.no_track it stays.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;
                    case Playing:
                        // Playing runs the full UI refresh, which also sets the seek bar range and
                        // starts the once-a-second progress updater.
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        showNowPlaying();
                        break;
                    case Paused:
                        // Paused shows the play button and starts the time text blinking until the
                        // next showNowPlaying call stops it.
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // After any state change the rows are redrawn so the current row's play mark
                // follows the player.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.ElnoBex.djmundur.alonalon.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position is in the seek bar's own units, the same as getCurrentPosition
                    // and getDuration, and the time text is formatted from the same value.
                    int seekPosition = intent.getIntExtra("com.ElnoBex.djmundur.alonalon.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormat.format(seekPosition));
                }
                return;
            }
            if ("com.ElnoBex.djmundur.alonalon.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.ElnoBex.djmundur.alonalon.extra.NOW_PLAYING_TEXT");
                // A null or empty text is shown as the no-track string. A non-empty text is
                // blanked when the player is stopped and the title does not already read no-track,
                // matching the Stopped case above.
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitleText(nowPlayingText);
                return;
            }
            // Only ERROR acts here, putting the error message in the title when there is one;
            // TRACK_CHANGED and anything else end without a change.
            if (!"com.ElnoBex.djmundur.alonalon.broadcast.TRACK_CHANGED".equals(action)
                    && "com.ElnoBex.djmundur.alonalon.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.ElnoBex.djmundur.alonalon.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitleText(error);
                }
            }
        }
    }

    /**
     * Takes the playlist manager's results: a loaded or expanded list replaces the current one, a
     * failed load starts an expansion, and expansion errors stop the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Tells whether the new list is also given to the player; it stays true when the
            // player holds no playlist at all.
            boolean updateService = true;
            if ("com.ElnoBex.djmundur.alonalon.Audio543876.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // False when the player is not bound, or when it holds a different playlist, so a
                // load here never takes over another screen's playback.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }
                // The stored modes are read before the list is replaced and written onto the new
                // one, so a loaded list always takes the user's current shuffle and repeat choice.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistOrder shuffleMode = getShuffleMode();
                // The manager hands the list through its static cache rather than the intent; a
                // null here leaves the current list in place.
                Playlist newPlaylist = Audio543876_PlaylistManager.getCachedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Lines up the new list's current index and player state with the player
                    // before the adapter and the player see it.
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateModeIndicators();
                    // Writes the loaded list back through the manager, with the modes just
                    // applied.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                    updatePlayerUi();
                    // A player already paused on this list gets the blinking time text back after
                    // the refresh.
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
                return;
            }
            if ("com.ElnoBex.djmundur.alonalon.Audio543876.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be used, so the list is built again from the resource
                // arrays.
                expandPlaylist();
                return;
            }
            // Handled like PLAYLIST_LOADED, except that nothing is saved here, since
            // expandPlaylist asks the manager to save after expanding, and the player controls are
            // not refreshed.
            if ("com.ElnoBex.djmundur.alonalon.Audio543876.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistOrder shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio543876_PlaylistManager.getCachedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateModeIndicators();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }
                // The spinner is stopped even when no list came back.
                hideRefreshItem();
                return;
            }
            // PLAYLIST_SAVED needs no action. For ERROR the STATUS extra has to be a
            // PlaylistStatus name or valueOf throws; only ERROR_EXPANDING changes the screen, by
            // stopping the spinner.
            if (!"com.ElnoBex.djmundur.alonalon.Audio543876.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.ElnoBex.djmundur.alonalon.Audio543876.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.ElnoBex.djmundur.alonalon.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ElnoBex.djmundur.alonalon.SetRingtoneService.RINGTONE_SET".equals(action)) {
                return;
            }
            if ("com.ElnoBex.djmundur.alonalon.SetRingtoneService.ERROR".equals(action)) {
                return;
            }
        }
    }

    /**
     * The four receivers are non-null only between onStart and onStop, and that null check is what
     * prevents registering or unregistering twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private static boolean ready = true;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    /**
     * Every receiver here is registered with this local manager, so only broadcasts sent inside
     * the app reach them.
     */
    private LocalBroadcastManager broadcastManager;

    private int toolbarColor;
    /**
     * The last text passed to setTrackTitleText, kept even when the title view is missing; it
     * survives recreation and is compared with the no-track string to decide whether a title may
     * be overwritten.
     */
    private String statusText;
    /**
     * Uri of the live stream whose last info lookup failed; isNewHtml refuses a new lookup for it.
     * Saved under the key "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * Null until built from resources or loaded by the manager; it may be replaced by the player's
     * own list object when both are the same playlist.
     */
    private Playlist playlist;

    /**
     * The cache sync pass in flight, if any; onStop cancels it.
     */
    private CacheSyncTask cacheTask;
    /**
     * Set when the player connects and cleared only in onDestroy, so it can outlive a disconnect;
     * most uses check it for null first.
     */
    private AudioService audioService;
    /**
     * Static, so every instance shares one helper.
     */
    private static AndromoActivity.NavigationHelper helper
            = new AndromoActivity.NavigationHelper();
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView trackTitleView;
    private View trackInfoView;

    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Type 1, 2 or 3 for ringtone, notification or alarm, with -1 meaning no request; kept across
     * the permission screens and cleared when the request ends in any way.
     */
    private int pendingRingtoneType = -1;
    /**
     * Track index that goes with pendingRingtoneType, -1 when nothing is pending.
     */
    private int pendingTrackIndex = -1;
    /**
     * Reread from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Tint for the control buttons and texts; applyThemeColors replaces the start value from the
     * toolbar theme or the swatch.
     */
    private int activeColor = 0xdfffffff;
    /**
     * True while the player connection is live; bindRequested records that bindService was called
     * and not yet undone.
     */
    private boolean serviceBound = false;
    /**
     * Whether the options menu keeps its refresh item; true for lists that the manager expands,
     * and saved across recreation.
     */
    private boolean needRefreshAction;

    /**
     * Set when the spinner is asked for before the menu exists; onCreateOptionsMenu then shows it
     * and showRefreshItem clears the flag.
     */
    private boolean actionPending;
    /**
     * True while the track info dialog is shown; cleared by its OK button or by cancelling it.
     */
    boolean showingTrackInfo;
    /**
     * Item whose info is being fetched for the progress dialog; restored from the saved state so a
     * lookup can resume after recreation.
     */
    AudioItem trackInfoItem;
    /**
     * Scroll offset of the info dialog's text, saved so the dialog opens at the same place after
     * recreation.
     */
    int trackInfoScrollY;
    /**
     * The track info fields hold the texts the info dialog shows; fillTrackInfo sets them, and an
     * empty one hides its section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The lookup in progress for dialog 3; the dialog's cancel, onDestroy and showTrackInfo all
     * clear it.
     */
    TrackInfoLoader trackInfoTask;

    /**
     * Refresh menu item found in onCreateOptionsMenu, null when the menu has none.
     */
    private MenuItem refreshItem;
    /**
     * These flags decide which entries the track context menu and the options menu show.
     */
    private boolean showRingtoneItem = true;
    private boolean showNotificationItem = true;
    private boolean showAlarmItem = true;
    private boolean showShareItem = true;
    private boolean showShareMenuItem = true;
    /**
     * Flipped on every blink tick to alternate the time text between shown and hidden.
     */
    private boolean blinkVisible = false;
    /**
     * Bound to the thread that creates the activity, so work posted to it runs on the UI thread.
     */
    private final Handler mainHandler = new Handler();
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    /**
     * -1 means not read yet; onCreate takes the theme color when it is still -1.
     */
    int themeColor = -1;
    /**
     * True when the tracks are expanded and saved by the playlist manager instead of being built
     * straight from resources.
     */
    private boolean playlistExpandable;
    /**
     * When set, the first track starts once the player and the playlist are both ready; both
     * autoplay paths clear it.
     */
    private boolean autoPlayFirst;
    private boolean retainingInstance;
    private int inactiveColor = 0xdfffffff;
    private AudioCacheControl cacheControl;
    /**
     * Track index from the "AutoPlayTrack" intent extra, -1 when none; played once and then reset
     * to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Display rotation read in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Stays true from bindService until onStop unbinds, even before a connection arrives or after
     * the service drops it.
     */
    private boolean bindRequested = false;

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder holds the service behind a reference whose get() can return null; the
            // null checks below cover that.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            updatePlayerUi();
            // Playback already paused on this list gets its blinking time text back at once.
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // When the player holds the same playlist, this screen takes the player's list
                // object so both share one current index; when the player has no tracks, it
                // receives this screen's list instead.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.errorCount = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setAutoResume(false);
                }
                // A track from the intent wins over autoPlayFirst; both are cleared so a later
                // reconnect doesn't start playback again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            // Selects "audio_cache.dat" as the cache file and passes this activity's own file name
            // to mergeAndDelete before any entry is read.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio543876_cache.dat");
            // A sync pass runs on every cache connection, since entries could only be checked once
            // the service is there.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio543876.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // The cache service field is kept; only the flag and cacheControl are reset.
            cacheControl = null;
        }
    };
    // Makes the current time text blink while playback is paused.
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeText != null) {
                // Shows the text when blinkVisible is true, then flips it, so the text goes
                // visible, hidden, visible on successive ticks.
                currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // -1 means the player has no position; the time text then reads 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    @Override
    public final void onTrackClick(int position) {
        // Negative positions, such as -1 for a row with no adapter position, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu contextMenu, int position) {
        int trackIndex = position;
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem currentItem = playlist.getItem(trackIndex);
            if (currentItem != null) {
                contextMenu.setHeaderTitle(currentItem.title);
                // Track info is offered only when the row's item can be read.
                contextMenu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Setting a ringtone is offered only on devices with a phone radio.
            if (showRingtoneItem && isPhoneCapable()) {
                contextMenu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationItem) {
                contextMenu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmItem) {
                contextMenu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareItem) {
                contextMenu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
            // The cache items (11, 12, 13, 19) by the track's cache state, and the player items (14 to 18) by its play state.
            if (currentItem != null && currentItem.isDownloadable() && !currentItem.type.isLiveStream()) {
                CacheItem cacheItem = audioCacheService != null ? audioCacheService.getCacheItem(currentItem.uri) : CacheItem.empty();
                if (cacheItem.downloaded) {
                    contextMenu.add(19, trackIndex, 0, R.string.audio_context_menu_remove_from_cache);
                } else if (cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
                    contextMenu.add(13, trackIndex, 0, R.string.audio_context_menu_cancel_download);
                } else {
                    contextMenu.add(11, trackIndex, 0, R.string.audio_context_menu_download_and_play);
                    contextMenu.add(12, trackIndex, 0, R.string.audio_context_menu_download);
                }
            }
            // The play state comes from the player only when it plays this list and this row is
            // its current index; every other row counts as Stopped and is offered just Play.
            AudioService.PlaybackState state = isPlayingCurrentPlaylist() && playlist.isCurrentIndex(trackIndex) ? audioService.getState() : AudioService.PlaybackState.Stopped;
            if (state == AudioService.PlaybackState.Stopped) {
                contextMenu.add(14, trackIndex, 0, R.string.audio_context_menu_play);
            } else {
                if (state == AudioService.PlaybackState.Paused) {
                    contextMenu.add(15, trackIndex, 0, R.string.audio_context_menu_resume);
                } else {
                    contextMenu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);
                }
                contextMenu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);
                contextMenu.add(18, trackIndex, 0, R.string.audio_context_menu_restart);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio543876_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Uses the static helper shared by all instances, with the "material" name.
        return helper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    private void setRingtoneWithPermission(int type, int trackIndex) {
        // The type and index are stored because a permission answer arrives later, through a
        // dialog or the system callback.
        pendingRingtoneType = type;
        pendingTrackIndex = trackIndex;
        // Without PERMISSION_GRANTED, storage writes still need the user's consent.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // Any button but the positive one, or a cancel, drops the pending
                            // request.
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is the ringtone type itself, which
                                // onRequestPermissionsResult maps back to the ringtone,
                                // notification or alarm type.
                                ActivityCompat.requestPermissions(Audio543876.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
                                return;
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });
                return;
            }
            // With no rationale needed, the system is asked at once, again with the type as
            // request code, and the pending fields stay set for the callback.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            return;
        }
        // Context menu types 1, 2 and 3 map to the ringtone, notification and alarm types, the
        // only values getRingtoneTypeLabel accepts.
        switch (type) {
            case 1:
                setRingtoneOfType(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtoneOfType(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtoneOfType(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        // Once the ringtone call has run, nothing remains pending.
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 comes from the write-settings screen that requestWriteSettings opens.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // If the user allowed writing settings and a request is still pending, the storage
                // permission step follows; a refusal drops the request.
                if (!(pendingRingtoneType == -1 || pendingTrackIndex == -1)) {
                    setRingtoneWithPermission(pendingRingtoneType, pendingTrackIndex);
                }
            } else {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play first hands this screen's list to the player and clears its error
                    // count, then starts the service with the play action.
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;

                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                    // Starts at the list's current index, or at 0 when there is no list. Nothing
                    // happens when the player is not bound.
                    int playTrackIndex = 0;
                    if (playlist != null) {
                        playTrackIndex = playlist.getCurrentIndex();
                    }
                    playIntent.putExtra("com.ElnoBex.djmundur.alonalon.extra.TRACK_INDEX", playTrackIndex);
                    playIntent.putExtra("com.ElnoBex.djmundur.alonalon.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    return;
                }
                return;
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return;
                }
                return;
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return;
                }
                return;
            } else if (id == R.id.prev) {
                // While the player plays this list, it moves to the previous track itself;
                // otherwise only this list's current index moves and the rows are redrawn, without
                // starting playback.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                    return;
                }
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            } else if (id == R.id.next) {
                // Same rule as previous: the player skips when it holds this list, otherwise only
                // the local index moves.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    return;
                }
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            } else if (id == R.id.indicator_shuffle) {
                // Toggles: SEQUENTIAL becomes SHUFFLE, and any other mode becomes SEQUENTIAL, each
                // with a toast.
                if (getShuffleMode() == Playlist.PlaylistOrder.SEQUENTIAL) {
                    setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    return;
                } else {
                    setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    return;
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, announcing each step with a
                // toast.
                switch (getRepeatMode()) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        return;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        return;
                    default:
                        return;
                }
            } else {
                return;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        boolean handled = false;
        // The item id is the track index set by onCreateTrackContextMenu, and the group id picks
        // the action.
        int trackIndex = menuItem.getItemId();
        if (trackIndex != -1) {
            switch (menuItem.getGroupId()) {
                // Ringtone, notification and alarm entries first need permission to write system
                // settings and then the storage permission; each returns true even when its entry
                // is disabled.
                case 1:
                    if (showRingtoneItem) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(1, trackIndex);
                        } else {
                            requestWriteSettings(1, trackIndex);
                        }
                    }
                    return true;
                case 2:
                    if (showNotificationItem) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(2, trackIndex);
                        } else {
                            requestWriteSettings(2, trackIndex);
                        }
                    }
                    return true;
                case 3:
                    if (showAlarmItem) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(3, trackIndex);
                        } else {
                            requestWriteSettings(3, trackIndex);
                        }
                    }
                    return true;
                case 4:
                    if (showShareItem) {
                        Intent shareIntent = null;
                        int toastMessage = -1;
                        if (playlist != null) {
                            AudioItem currentItem = playlist.getItem(trackIndex);
                            if (currentItem != null) {
                                // An item without title or uri gives empty text, which is replaced
                                // by the listening_to string with ColorUtils.getLabel's value for
                                // the theme color.
                                String shareText = buildTrackText(currentItem);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, ColorUtils.getLabel(this, themeColor));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                toastMessage = R.string.error_could_not_get_selected_item;
                            }
                        } else {
                            toastMessage = R.string.error_no_playlist;
                        }
                        if (toastMessage != -1) {
                            Toast.makeText(this, toastMessage, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    return true;
                // Stores the item and opens the progress dialog 3; onPrepareDialog starts the
                // lookup that later replaces it with dialog 2.
                case 6:
                    if (playlist != null) {
                        AudioItem currentItem = playlist.getItem(trackIndex);
                        if (currentItem != null) {
                            currentItem.type.isLiveStream();
                            trackInfoItem = currentItem;
                            showDialog(3);
                        }
                    }
                    return true;
                // Download and play: the cache service gets a PendingIntent that starts the player
                // on this track, carrying the playlist id, the manager's action prefix, the title
                // when known, and a further PendingIntent that loads the saved playlist file.
                case 11:
                    if (playlist != null) {
                        AudioItem currentItem = playlist.getItem(trackIndex);
                        if (!(currentItem == null || !currentItem.isDownloadable() || currentItem.type.isLiveStream())) {
                            // Each PendingIntent gets a fresh request code from IdGenerator, so a
                            // new request never matches and replaces an earlier pending one with
                            // the same action.
                            int requestCode = IdGenerator.nextId();
                            Playlist currentPlaylist = playlist;
                            String title = currentItem.title;
                            Intent playIntent = new Intent("com.ElnoBex.djmundur.alonalon.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.ElnoBex.djmundur.alonalon.extra.TRACK_INDEX", trackIndex);
                            playIntent.putExtra("com.ElnoBex.djmundur.alonalon.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.ElnoBex.djmundur.alonalon.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.ElnoBex.djmundur.alonalon.extra.PLAYLIST_MANAGER_PREFIX", Audio543876_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.ElnoBex.djmundur.alonalon.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio543876_PlaylistManager.loadIntent(this, "Audio543876_playlist.json");
                            playIntent.putExtra("com.ElnoBex.djmundur.alonalon.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                            PendingIntent operation = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (operation == null) {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }
                            // With the cache service bound the download is started directly;
                            // otherwise a DOWNLOAD intent with the same uri and autoplay data
                            // starts the service.
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(currentItem.uri, false, true, operation);
                            } else {
                                Intent downloadIntent = new Intent("com.ElnoBex.djmundur.alonalon.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.ElnoBex.djmundur.alonalon.extra.FROM_URI", currentItem.uri);
                                downloadIntent.putExtra("com.ElnoBex.djmundur.alonalon.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.ElnoBex.djmundur.alonalon.extra.AUTOPLAY_INTENT", operation);
                                startService(downloadIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    return true;
                // Download only: the same two paths as above, with AUTOPLAY false and no play
                // intent.
                case 12:
                    if (playlist != null) {
                        AudioItem currentItem = playlist.getItem(trackIndex);
                        if (!(currentItem == null || !currentItem.isDownloadable() || currentItem.type.isLiveStream())) {
                            if (audioCacheService != null) {
                                audioCacheService.download(currentItem.uri);
                            } else {
                                Intent downloadIntent = new Intent("com.ElnoBex.djmundur.alonalon.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.ElnoBex.djmundur.alonalon.extra.FROM_URI", currentItem.uri);
                                downloadIntent.putExtra("com.ElnoBex.djmundur.alonalon.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    return true;
                // Cancel needs the bound cache service; with it unbound nothing is done.
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem currentItem = playlist.getItem(trackIndex);
                        if (currentItem != null) {
                            audioCacheService.cancelDownload(currentItem.uri);
                        }
                    }
                    return true;
                // Play and Resume both go through playTrack, which sends the player's play action
                // for this index.
                case 14:
                case 15:
                    playTrack(trackIndex);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    return true;
                case 16:
                    // Pause is sent only when this row is the player's current track in this same
                    // playlist; other rows leave the player alone.
                    boolean pauseCurrentItem = false;
                    if (!(audioService == null || playlist == null)) {
                        pauseCurrentItem = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
                    }
                    if (pauseCurrentItem) {
                        audioService.errorCount = 0;
                        audioService.setAutoResume(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    return true;
                case 17:
                    // Stop follows the same rule as pause.
                    boolean stopCurrentItem = false;
                    if (!(audioService == null || playlist == null)) {
                        stopCurrentItem = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
                    }
                    if (stopCurrentItem) {
                        audioService.errorCount = 0;
                        audioService.setAutoResume(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    return true;
                case 18:
                    if (!(audioService == null || playlist == null)) {
                        // Restart seeks the player's current track to 0 and stores a progress of
                        // 0; for any other row only the stored progress is reset, which needs the
                        // cache service. The rows are redrawn when either happened.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.errorCount = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                            }
                            handled = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                            handled = true;
                        }
                        if (handled) {
                            RecyclerView.Adapter adapter = playlistView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    return true;
                // Removes the cached file, directly through the bound service or else by a DELETE
                // intent.
                case 19:
                    if (playlist != null) {
                        AudioItem currentItem = playlist.getItem(trackIndex);
                        if (currentItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(currentItem.uri);
                            } else {
                                Intent deleteIntent = new Intent("com.ElnoBex.djmundur.alonalon.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.ElnoBex.djmundur.alonalon.extra.FROM_URI", currentItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    return true;
                default:
                    return super.onContextItemSelected(menuItem);
            }
        }
        return super.onContextItemSelected(menuItem);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio543876_activity_title);
        // Inflates the music controls in place of the stub; with NO_ID the inflated view keeps the
        // id from its own layout instead of taking one from the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Buttons are looked up only when not yet known, and all six controls route their clicks
        // to onClick.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }
        // The layout has to contain the recycler view, since later code calls
        // playlistView.getAdapter without a null check.
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);
        if (themeColor == -1) {
            themeColor = ColorUtils.getThemeColor(this);
        }
        boolean gettingTrackInfo = false;
        // Restores the fields saved by onSaveInstanceState under the same keys; a saved item means
        // an info lookup was running.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            gettingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitleText(statusText);
            }
            actionPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            // A track index passed by whoever started the screen, -1 when none; it is played once
            // the player connects or the list is ready.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;
        // While the manager is not already loading, an expandable list is requested from the saved
        // file and any other list is built at once from the resource arrays.
        if (!Audio543876_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio543876_track_types, R.array.Audio543876_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A saved list younger than a day is accepted; with track info open, age 0 is
                // passed instead.
                loadPlaylist((!showingTrackInfo && !gettingTrackInfo) ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // The fixed path, resource arrays, stored modes and owner class make up the whole
                // list here, with no service involved.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Audio543876/playlist_985371_417767_543876";
                Playlist.PlaylistExpander loadedBuilder = builder.addTracks(this, R.array.Audio543876_track_files,
                        R.array.Audio543876_track_titles,
                        R.array.Audio543876_track_descriptions,
                        R.array.Audio543876_track_types);
                loadedBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                loadedBuilder.shuffleMode = getShuffleMode();
                loadedBuilder.repeatMode = getRepeatMode();
                loadedBuilder.ownerClassName = getClass().getName();
                playlist = loadedBuilder.build();
                refreshAdapter();
            }
        } else {
            // A load is already running: a fresh start works out the expandable flag again, a
            // recreated screen keeps its saved value, and an expansion in progress shows the
            // spinner.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio543876_track_types, R.array.Audio543876_track_files);
            }
            if (Audio543876_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }
        // The volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 asks applyThemeColors to read the colors from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int dialogId) {
        switch (dialogId) {
            case 2:
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case 3:
                // Progress shown while the info lookup runs; cancelling it stops the task and
                // removes the dialog so the next showDialog(3) builds a new one.
                ProgressDialog trackInfoChecker = new ProgressDialog(this);
                trackInfoChecker.setMessage(getString(R.string.getting_track_info));
                trackInfoChecker.setIndeterminate(true);
                trackInfoChecker.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return trackInfoChecker;
            default:
                return super.onCreateDialog(dialogId);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share entry is forced into the toolbar with its own icon, or removed from the menu.
        if (showShareMenuItem) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh entry stays only for expandable lists; a spinner asked for earlier is
        // applied now that the item exists.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (actionPending) {
                showRefreshItem();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Stops a running info lookup so its callback no longer reaches this activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        // A blinker left running by a pause would tick on and hold this activity.
        progressBlinker.stop();
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // Always answers with the no-current-track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                return true;
            case R.id.repeat_mode_off:
                // Repeat entries act only when a list exists; shuffle entries act without one.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, null);
                break;
            case R.id.share:
                String shareText = "";
                Intent shareIntent;
                // Before the player is prepared the text comes from the list's current item;
                // afterwards from the player's now-playing text, followed by the item's uri when
                // the item is a link.
                if (audioService == null || !audioService.isPrepared()) {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        shareText = buildTrackText(playlist.getCurrentItem());
                    }
                } else {
                    String title = audioService.getNowPlayingText();
                    if (!(title == null || title.length() <= 0 || title.equals(getString(R.string.no_track)))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isLink()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + item2.uri;
                    }
                }
                // Any case that produced no text falls back to the listening_to string with the
                // label.
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, ColorUtils.getLabel(this, themeColor));
                }
                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.refresh:
                // Saves the scroll position and play state before asking the manager to expand
                // again.
                savePlaylistState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                break;
        }
        if (handled) {
            return true;
        }
        // Unhandled entries go to the base activity, and false is returned only when it also
        // declines.
        if (super.onOptionsItemSelected(item)) {
            return true;
        }
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stores the scroll position, player state and current track so refreshAdapter can return
        // to them.
        savePlaylistState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        TextView textView;
        super.onPrepareDialog(dialogId, dialog);
        // Dialog 2 is filled from the track info fields; an empty field hides its heading, line
        // and text together, and an empty title shows the no-title string.
        if (dialogId == 2) {
            TextView descriptionText;
            View heading;
            View line;
            TextView text;
            if (showingTrackInfo && trackInfoView != null) {
                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText((trackInfoTitle == null || trackInfoTitle.length() <= 0) ? getString(R.string.track_has_no_title) : trackInfoTitle);
                }
                heading = trackInfoView.findViewById(R.id.artist_heading);
                line = trackInfoView.findViewById(R.id.artist_line);
                text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                        return;
                    }
                    return;
                }
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (descriptionText != null) {
                    descriptionText.setText(trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // The scroll is posted so it runs after the dialog has laid out its text;
                        // scrolling before that would have no content to move.
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                        return;
                    }
                    return;
                }
                return;
            }
        } else if (dialogId == 3) {
            // Dialog 3 starts the lookup for the stored item. With no item the dialog is removed
            // by a posted call instead of during its own preparation.
            final AudioItem item = trackInfoItem;
            if (item == null) {
                if (mainHandler != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(3);
                        }
                    });
                }
                return;
            }
            // A live stream whose uri failed last time gets empty info at once; any other stream
            // starts a new lookup.
            if (item.type.isLiveStream()) {
                if (isNewHtml(item.uri)) {
                    trackInfoItem = item;
                    LoadCallback streamCallback = new LoadCallback() {
                        @Override
                        public void onLoaded(ItemResult result) {
                            showTrackInfo(item, result);
                        }

                        // A failed lookup marks the uri bad and opens the dialog as below.
                        @Override
                        public void onFailed(Exception e) {
                            lastBadHtml = item.uri;
                            showTrackInfo(item, ItemResult.empty());
                        }
                    };
                    ShoutcastInfoTask task = new ShoutcastInfoTask(streamCallback);
                    trackInfoTask = task;
                    task.execute(item.uri);
                    return;
                }
                showTrackInfo(item, ItemResult.empty());
                return;
            }
            trackInfoItem = item;
            final LoadCallback callback = new LoadCallback() {
                @Override
                public void onLoaded(ItemResult result) {
                    showTrackInfo(item, result);
                }

                // A file that can't be read opens the dialog with an empty result too.
                @Override
                public void onFailed(Exception e) {
                    showTrackInfo(item, ItemResult.empty());
                }
            };
            // Asset tracks are opened from the playlist folder when one is set. Folder "music" and
            // uri "a.mp3" open "music/a.mp3". A dialog restored before the playlist is loaded has
            // no folder.
            if (item.isAsset()) {
                AssetInfoTask task = new AssetInfoTask(callback);
                this.trackInfoTask = task;
                try {
                    String idString = item.uri;
                    String assetRoot = playlist != null ? playlist.folder : null;
                    String path = assetRoot != null && !"".equals(assetRoot) ? assetRoot + "/" + idString : idString;
                    // openFd on a missing asset throws IOException; the catch clears the lookup
                    // and still opens the dialog with empty info.
                    task.execute(getAssets().openFd(path));
                    return;
                } catch (IOException exception) {
                    exception.printStackTrace();
                    trackInfoTask = null;
                    trackInfoItem = null;
                    if (mainHandler != null) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public final void run() {
                                showTrackInfo(item, ItemResult.empty());
                            }
                        });
                    }
                    return;
                }
            }
            // Any track that is not an asset is read from its uri by FileInfoTask.
            FileInfoTask task = new FileInfoTask(callback);
            trackInfoTask = task;
            task.execute(item.uri);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the stored shuffle and repeat modes each time the
        // menu opens.
        MenuItem modeItem = menu.findItem(R.id.shuffle_mode);
        if (modeItem != null) {
            SubMenu submenu = modeItem.getSubMenu();
            if (submenu != null) {
                MenuItem modeItem2 = submenu.findItem(getShuffleMode() == Playlist.PlaylistOrder.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (modeItem2 != null) {
                    modeItem2.setChecked(true);
                }
            }
        }
        modeItem = menu.findItem(R.id.repeat_mode);
        if (modeItem != null) {
            SubMenu submenu = modeItem.getSubMenu();
            if (submenu != null) {
                int itemId;
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem modeItem3 = submenu.findItem(itemId);
                if (modeItem3 != null) {
                    modeItem3.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1, 2 and 3 are the types passed to requestPermissions and map to the ringtone,
     * notification and alarm types. An empty result array counts as denied.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOfType(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOfType(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOfType(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is dropped whatever the answer was.
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists act: an EXPANDED status expands again and a SAVED status reloads a
        // file up to a day old; any other status leaves the list as it is.
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio543876_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is recreating the activity; the next onPause clears
        // it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keys match the ones read in onCreate. The scroll offset is taken from the live view only
        // while the info dialog shows; otherwise the last known value is not written.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", actionPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The player type is reread every start.
        this.playerType = PodcastPreferences.getPlayerType(this);
        // The player is bound once per start cycle; onStop unbinds it and clears both flags.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.ElnoBex.djmundur.alonalon.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.ElnoBex.djmundur.alonalon.extra.PLAYER_TYPE", 0);
            bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start, and each connection runs a new sync pass.
        bindService(new Intent("com.ElnoBex.djmundur.alonalon.AudioCache.action.START", null, this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        // Each receiver is created and registered only when onStop has cleared it, so a start
        // never registers the same receiver twice.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ElnoBex.djmundur.alonalon.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.ElnoBex.djmundur.alonalon.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.ElnoBex.djmundur.alonalon.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.ElnoBex.djmundur.alonalon.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.ElnoBex.djmundur.alonalon.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                broadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (cacheReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ElnoBex.djmundur.alonalon.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.ElnoBex.djmundur.alonalon.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.ElnoBex.djmundur.alonalon.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.ElnoBex.djmundur.alonalon.AudioCache.broadcast.LOADED");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, intentFilter);
        }
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ElnoBex.djmundur.alonalon.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.ElnoBex.djmundur.alonalon.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ElnoBex.djmundur.alonalon.Audio543876.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.ElnoBex.djmundur.alonalon.Audio543876.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.ElnoBex.djmundur.alonalon.Audio543876.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.ElnoBex.djmundur.alonalon.Audio543876.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.ElnoBex.djmundur.alonalon.Audio543876.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        // Shows whatever the bound state allows now; onServiceConnected refreshes again once the
        // player arrives.
        updatePlayerUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Saves an expandable list unless the manager is already saving one.
        if (playlistExpandable && !Audio543876_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // A bind still pending, or one the service dropped, is undone too.
        if (bindRequested) {
            unbindService(this.playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        // The cache connection is always unbound, matching the bindService in every onStart.
        unbindService(this.cacheConnection);
        cacheServiceBound = false;
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // The views are dropped so the next start looks them up again; progressUpdater stops once
        // seekBar is null.
        trackTitleView = null;
        seekBar = null;
        hideRefreshItem();
    }

    @Override
    protected void onToolbarSwatchReady(int bgColor, int textColor) {
        // -1 means the swatch gave no background color, and the controls keep theirs; the text
        // color is applied either way.
        if (bgColor != -1) {
            toolbarColor = bgColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private void savePlaylistState() {
        if (layoutManager != null) {
            // The first fully visible row is stored; when no row is fully visible, -1 is stored as
            // 0.
            int currentListIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (currentListIndex == -1) {
                currentListIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", currentListIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before the screen
                    // goes.
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingCurrentPlaylist() {
        // True whenever the player holds this same playlist, whether it is playing, paused or
        // stopped.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void refreshAdapter() {
        if (this.playlistView != null) {
            // The first call creates the adapter with this activity as click and menu listener;
            // later calls only swap in the current list.
            if (this.playlistView.getAdapter() == null) {
                this.playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio543876));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) this.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            // Every new list gets a fresh cache sync pass, and the list scrolls back to the row
            // stored by savePlaylistState.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = this;
            cacheTask.execute();
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int topRow = prefs.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(topRow);
                }
            }
            if (!(this.playlist == null || this.audioService == null)) {
                // A pending autoplay starts only when the player is stopped, or paused on another
                // playlist, so playback already running is never interrupted. With autoPlayTrack 3
                // and the player paused on another list, track 3 plays; with the player playing,
                // nothing starts and the request is dropped.
                if (this.autoPlayTrack >= 0) {
                    boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                        playTrack(this.autoPlayTrack);
                    }
                    this.autoPlayTrack = -1;
                } else if (!this.autoPlayFirst) {
                    // Nothing is pending, so the autoplay flags stay untouched.
                    return;
                } else {
                    boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                        playTrack(0);
                    }
                }
                this.autoPlayFirst = false;
            }
        }
    }

    private void expandPlaylist() {
        // Seeds the manager's static cache with a list that has only path, modes and owner set;
        // the manager adds the tracks from the resource ids in the intent.
        Intent loadIntent = new Intent("com.ElnoBex.djmundur.alonalon.Audio543876.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio543876_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

        builder.path = "Audio543876/playlist_985371_417767_543876";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio543876_PlaylistManager.setCachedPlaylist(builder.build());
        loadIntent.putExtra("com.ElnoBex.djmundur.alonalon.PlaylistManager.extra.FILES_RES_ID", R.array.Audio543876_track_files);
        loadIntent.putExtra("com.ElnoBex.djmundur.alonalon.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio543876_track_titles);
        loadIntent.putExtra("com.ElnoBex.djmundur.alonalon.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio543876_track_descriptions);
        loadIntent.putExtra("com.ElnoBex.djmundur.alonalon.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio543876_track_types);
        loadIntent.putExtra("com.ElnoBex.djmundur.alonalon.PlaylistManager.extra.FILENAME", "Audio543876_playlist.json");
        // The manager saves the expanded list itself, which is why PLAYLIST_EXPANDED does not save
        // again.
        loadIntent.putExtra("com.ElnoBex.djmundur.alonalon.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(loadIntent);
        // The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
        showRefreshItem();
    }

    private void updatePlayerUi() {
        // Looked up on every call because onStop sets seekBar to null.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // With no player, or with the player on another list, everything is reset to zero, the
            // title reads no-track and the rows are redrawn.
            if (audioService == null || !isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));
                showNowPlaying();
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                    return;
                }
                return;
            }
            seekBar.setEnabled(true);
            // Once prepared, the seek bar range is the duration, and a position or duration of -1
            // reads as 0:00. The title is replaced only when none is set yet or it still reads
            // no-track.
            if (audioService.isPrepared()) {
                int progress;
                String text;
                seekBar.setMax(audioService.getDuration());
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitleText(audioService.getNowPlayingText());
                }
                progress = audioService.getCurrentPosition();
                if (progress != -1) {
                    seekBar.setProgress(progress);
                    text = TimeFormat.format(progress);
                } else {
                    seekBar.setProgress(0);
                    text = "0:00";
                }
                setCurrentTimeText(text);
                progress = audioService.getDuration();
                if (progress != -1) {
                    text = TimeFormat.format(progress);
                } else {
                    text = "0:00";
                }
                setTotalTimeText(text);
                // Starts the progress chain only while playing; progressUpdater keeps itself going
                // from there.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                seekBar.setProgress(0);
            }
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                    // Only a drag by the user seeks, and only when the player holds this list; the
                    // time text follows the drag either way.
                    if (fromUser && audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormat.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar bar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar bar) {
                }
            });
            // The buttons end up matching the player's real state whatever the earlier steps
            // showed.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void setCurrentTimeText(String time) {
        if (this.currentTimeText == null) {
            this.currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeText != null) {
            this.currentTimeText.setText(time);
        }
    }

    private void setTrackTitleText(String trackTitle) {
        // statusText is stored even when the view cannot be found, so the text survives recreation
        // and restores later.
        this.statusText = trackTitle;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(trackTitle);
        }
    }

    private void setTotalTimeText(String time) {
        if (this.totalTimeText == null) {
            this.totalTimeText = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeText != null) {
            this.totalTimeText.setText(time);
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        boolean audioIsActive = false;
        // Exactly one of the two buttons is visible: pause only when playing is true and the
        // player holds this list, play otherwise.
        if (playing && isPlayingCurrentPlaylist()) {
            audioIsActive = true;
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (audioIsActive) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (audioIsActive) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void showNowPlaying() {
        // Stops the blinking and leaves the time text visible; with no time text view nothing
        // happens.
        if (progressBlinker != null && currentTimeText != null) {
            progressBlinker.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (progressBlinker != null) {
            progressBlinker.start();
        }
    }

    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.ElnoBex.djmundur.alonalon.AudioActivity", Context.MODE_PRIVATE);
    }

    private void setShuffleMode(Playlist.PlaylistOrder mode, String message) {
        Playlist serviceList = null;
        if (playlist != null) {
            // The local list is reshuffled every time SHUFFLE is chosen; the player's list is
            // reshuffled only when its order differs from the local one or there is no local list.
            playlist.shuffleMode = mode;
            if (mode == Playlist.PlaylistOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
            if (mode == Playlist.PlaylistOrder.SHUFFLE) {
                if (playlist != null ? !serviceList.hasSameShuffle(playlist) : true) {
                    serviceList.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // The choice is stored under "PLAYLIST_MODE", which getShuffleMode reads back. The
                // toast is skipped for a null or empty message, as the menu path passes null.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            // The player gets the mode through its own setter, the local list by field, and the
            // choice is stored under "REPEAT_MODE".
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private Playlist.PlaylistOrder getShuffleMode() {
        SharedPreferences prefs = getAppPreferences();
        // An empty preference store gives SEQUENTIAL; a stored name that is not a PlaylistOrder
        // makes valueOf throw. The fallbacks below run only when no preferences object is
        // returned.
        Playlist.PlaylistOrder mode = prefs != null ? Playlist.PlaylistOrder.valueOf(prefs.getString("PLAYLIST_MODE",
                Playlist.PlaylistOrder.SEQUENTIAL.name())) : null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.PlaylistOrder.SEQUENTIAL;
            }
        }
        return mode;
    }

    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getAppPreferences();
        // Same scheme as getShuffleMode, with OFF as the default.
        Playlist.RepeatMode mode = prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Accepts only the ringtone, notification and alarm types. Any other type throws.
     */
    private String getRingtoneTypeLabel(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    private boolean canWriteSettings() {
        // Before Android M, writing system settings needs no runtime grant, so the check passes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Builds the "listening to" text. Title T with album A and year Y gives "T (A, Y)". With no
     * title the uri alone is used. A linked item appends its uri. With neither title nor uri the
     * text is empty, so the caller falls back to the app label.
     */
    private String buildTrackText(AudioItem audioItem) {
        String trackText = "";
        if (audioItem != null) {
            String trackTitle = audioItem.title;
            if (trackTitle == null || trackTitle.length() <= 0) {
                String fileName = audioItem.uri;
                if (fileName != null && fileName.length() > 0) {
                    trackText = audioItem.uri;
                }
            } else {
                trackText = trackTitle;
                String trackAlbum = audioItem.album;
                String trackArtist = audioItem.artist;
                String trackYear = audioItem.year;
                boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
                boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
                boolean hasYear = trackYear != null && trackYear.length() > 0;
                // Album, artist and year follow the title in that order, separated by commas.
                // Title "T" with artist "B" and year "Y" gives "T (B, Y)"; with all three it gives
                // "T (A, B, Y)".
                if (hasAlbum || hasArtist || hasYear) {
                    trackText = trackText + " (";
                    if (hasAlbum) {
                        trackText = trackText + trackAlbum;
                        if (hasArtist) {
                            trackText = trackText + ", " + trackArtist;
                        }
                        if (hasYear) {
                            trackText = trackText + ", " + trackYear;
                        }
                    } else if (hasArtist) {
                        trackText = trackText + trackArtist;
                        if (hasYear) {
                            trackText = trackText + ", " + trackYear;
                        }
                    } else if (hasYear) {
                        trackText = trackText + trackYear;
                    }
                    trackText = trackText + ")";
                }
                if (audioItem.isLink()) {
                    if (trackText.length() > 0) {
                        trackText = trackText + " ";
                    }
                    trackText = trackText + audioItem.uri;
                }
            }
        }
        // The result is wrapped in the listening_to string, or stays empty so the callers can
        // choose their fallback.
        return trackText.length() > 0 ? getString(R.string.listening_to, trackText) : "";
    }

    private void requestWriteSettings(int type, int trackIndex) {
        // The pending fields stay set while the settings screen is open; onActivityResult with
        // code 50 picks them up.
        pendingRingtoneType = type;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package uri opens the write-settings page for this app only.
                        intent.setData(Uri.parse("package:com.ElnoBex.djmundur.alonalon"));
                        Audio543876.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    private boolean isNewHtml(String trackUrl) {
        // False for a null uri and for the uri that failed last time; any other uri counts as new.
        return trackUrl != null && !trackUrl.equals(this.lastBadHtml);
    }

    private boolean isCachedFileAvailable(String path) {
        // False without the cache service or for an empty name; otherwise the name is resolved to
        // a path by the cache service and checked on disk.
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getCachePath(path)).exists();
    }

    private static String getAnalyticsEventName() {
        // Gives "audio_event".
        return ("Audio").toLowerCase() + "_event";
    }

    private void showRefreshItem() {
        // With the menu item present the progress view replaces it at once; otherwise the request
        // is kept in actionPending for onCreateOptionsMenu.
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, R.layout.refresh_progress);
            this.actionPending = false;
            return;
        }
        this.actionPending = true;
    }

    private void hideRefreshItem() {
        if (this.refreshItem != null) {
            // Removing the action view brings back the plain refresh icon.
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, (View) null);
        }
        this.actionPending = false;
    }

    private void applyThemeColors(int fgColor) {
        // -1 takes the active color from the toolbar theme's primary color; any other value is
        // used as it is.
        if (fgColor == -1) {
            int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                this.activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
            }
        } else {
            this.activeColor = fgColor;
        }
        // The inactive color starts equal to the active one and becomes the theme's secondary
        // color when a toolbar theme exists; the shuffle and repeat indicators use it, every other
        // control the active color.
        this.inactiveColor = this.activeColor;
        int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            this.inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarThemeId), this.activeColor);
        }
        ImageView button = (ImageView) findViewById(R.id.play);
        if (button != null) {
            button.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.pause);
        if (button != null) {
            button.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(this.activeColor);
        }
        text = (TextView) findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(this.activeColor);
        }
        button = (ImageView) findViewById(R.id.prev);
        if (button != null) {
            button.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.next);
        if (button != null) {
            button.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        text = (TextView) findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(this.activeColor);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView button = (ImageView) findViewById(R.id.indicator_repeat);
        if (button != null) {
            // ONE_TRACK shows the repeat-one icon and ALL_TRACKS the plain icon, both with the
            // active tint; OFF and any other mode use the plain icon with the inactive tint.
            switch (mode) {
                case OFF:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ONE_TRACK:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    button.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ALL_TRACKS:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    button.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    private void updateShuffleIndicator(Playlist.PlaylistOrder mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            // SHUFFLE changes only the tint and keeps the current icon; every other mode sets the
            // shuffle icon with the inactive tint.
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                case SHUFFLE:
                    button.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // One Toast is kept and reused, so each new message replaces the text of the previous
            // one.
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener, which tells them apart by the which value; a cancel
        // goes to the separate cancel listener.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Needs mounted external storage. Live streams are refused, and a ringtone is refused on devices
     * without a phone radio.
     */
    private void setRingtoneOfType(int trackIndex, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                }
                if (audioItem != null) {
                    Intent ringtoneIntent;
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (isPhoneCapable() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                        // SetRingtoneService receives the item, the playlist folder and the type;
                        // its result comes back as a broadcast to SetRingtoneReceiver.
                        ringtoneIntent = new Intent(this, SetRingtoneService.class);
                        ringtoneIntent.putExtra("com.ElnoBex.djmundur.alonalon.SetRingtoneService.AUDIO_ITEM", audioItem);
                        ringtoneIntent.putExtra("com.ElnoBex.djmundur.alonalon.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        ringtoneIntent.putExtra("com.ElnoBex.djmundur.alonalon.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(ringtoneIntent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A missing TelephonyManager counts as phone-capable. PHONE_TYPE_NONE means no radio.
     */
    private boolean isPhoneCapable() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null) {
            return true;
        }
        return telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void playTrack(int trackIndex) {
        // The local current index moves first, and the item is taken from the adapter; with no
        // adapter, no item or no player, only the index changes.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = (AudioItem) adapter.getItem(trackIndex);
        }
        if (!(audioItem == null || audioService == null)) {
            // The player takes this list with a cleared error count and no auto-resume before the
            // play action names the track index.
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.ElnoBex.djmundur.alonalon.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Cleared so the next title update looks the view up again.
            trackTitleView = null;
            // If the player was not bound yet, the same intent binds it and onServiceConnected
            // refreshes the controls; otherwise they are refreshed at once.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlayerUi();
        }
    }

    /**
     * Hands the freshly loaded playlist to the player, keeping the current track where the player already plays it.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the player's list no longer matches the current one but is the same
                // playlist as the new list, the player's current item is looked up in the new
                // list, first as an item and then by uri. An item at index 5 in the old list that
                // sits at index 7 in the new one makes 7 the new current index.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int currentTrackIndex = servicePlaylist.getCurrentIndex();
                    if (currentTrackIndex == -1 || !AudioItem.areEqual(servicePlaylist.getItem(currentTrackIndex), audioService.getCurrentItem())) {
                        AudioItem currentAudioItem = audioService.getCurrentItem();
                        if (currentAudioItem != null) {
                            currentTrackIndex = newPlaylist.indexOf(currentAudioItem);
                            if (currentTrackIndex == -1) {
                                currentTrackIndex = newPlaylist.indexOfUri(currentAudioItem.uri);
                            }
                        } else {
                            currentTrackIndex = -1;
                        }
                    }
                    // An index of -1 or one outside the new list leaves its current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(currentTrackIndex)) {
                        newPlaylist.setCurrentIndex(currentTrackIndex);
                    }
                }
                // The new list takes the player's state whenever the player holds any list, before
                // it is handed over.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.errorCount = 0;
        }
    }

    private void loadPlaylist(long maxAgeMillis) {
        // The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED when the saved
        // file cannot be used within maxAgeMillis.
        Intent loadIntent = new Intent("com.ElnoBex.djmundur.alonalon.Audio543876.PlaylistManager.action.LOAD", null, Audio543876.this, Audio543876_PlaylistManager.class);
        loadIntent.putExtra("com.ElnoBex.djmundur.alonalon.PlaylistManager.extra.FILENAME", "Audio543876_playlist.json");
        loadIntent.putExtra("com.ElnoBex.djmundur.alonalon.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    private void savePlaylist() {
        Intent saveIntent = new Intent("com.ElnoBex.djmundur.alonalon.Audio543876.PlaylistManager.action.SAVE", null, Audio543876.this, Audio543876_PlaylistManager.class);
        saveIntent.putExtra("com.ElnoBex.djmundur.alonalon.PlaylistManager.extra.FILENAME", "Audio543876_playlist.json");
        // The list goes through the manager's static cache, and the intent carries only the file
        // name.
        Audio543876_PlaylistManager.setCachedPlaylist(playlist);
        startService(saveIntent);
    }

    /** Forgets the pending track info lookup and its item. */
    static void clearTrackInfoLoading(Audio543876 activity) {
        activity.trackInfoTask = null;
        activity.trackInfoItem = null;
    }

    /** Makes the track info dialog show its text from the top. */
    static void refreshTrackInfo(Audio543876 activity) {
        activity.trackInfoScrollY = 0;
    }

    /** Dialog 2 needs no preparing before its fields are set; onPrepareDialog fills its views. */
    static void prepareTrackInfoDialog(Audio543876 activity) {
    }

    /**
     * A live stream's result (isStream) adds the song title after a blank line and fills the stream block.
     * "Radio" and song "Tune" give "Radio", blank line, "Tune".
     */
    private void fillTrackInfo(AudioItem item, ItemResult result) {
        String info;
        // A stream result fills the stream block with online status, current and unique listeners,
        // peak, maximum and bitrate, one per line; a status of 0 reads as offline.
        if (result != null && result.isStream()) {
            String lineSep = System.getProperty("line.separator");
            trackInfoTitle = result.getSongTitle().length() > 0
                    ? item.title + lineSep + lineSep + result.getSongTitle() : item.title;
            info = new StringBuilder()
                    .append(getString(result.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSep)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners))).append(lineSep)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners))).append(lineSep)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners))).append(lineSep)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            info = "";
        }
        trackInfoShoutcast = info;
        // Artist, album and year are always cleared, so their sections are hidden and only title,
        // stream block and description show.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    void showTrackInfo(final AudioItem item, final ItemResult result) {
        // The lookup is forgotten at once, and the dialog steps are posted to mainHandler so they
        // run on the UI thread whichever thread the callback came from.
        this.trackInfoTask = null;
        this.trackInfoItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    fillTrackInfo(item, result);
                    // Each newly shown info dialog starts scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }
}
