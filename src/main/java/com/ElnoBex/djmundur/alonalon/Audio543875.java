/*
 * Shows a playlist of audio tracks in a RecyclerView and drives playback through a bound
 * AudioService, caching through a bound AudioCacheService, and loading, expansion and saving
 * through Audio543875_PlaylistManager. onStart binds both services and registers four local
 * broadcast receivers, and onStop undoes this; the receivers and ServiceConnections keep the
 * playlist field, seek bar, buttons and rows in step with the services. Shuffle and repeat modes
 * live in shared preferences and are pushed into the playlists. Track info runs from dialog 3,
 * whose preparation starts a loader, to showTrackInfo, which fills the trackInfo fields and shows
 * dialog 2.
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
import android.content.res.AssetFileDescriptor;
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

public class Audio543875 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextMenuListener  {

	// ############################################################################
	// ########## Classes
	// ############################################################################

	/**
	 * Keeps the player UI in sync with the broadcasts sent by the AudioService.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		
		public AudioServiceReceiver() {
			super();
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Every broadcast is dropped unless the service is playing this activity's playlist,
			// so playback of another playlist never moves this seek bar, title or button state.
			if (!isPlayingPlaylist()) return;

			// state changed - player is either preparing, playing, paused or stopped
			if ("com.ElnoBex.djmundur.alonalon.broadcast.STATE_CHANGED".equals(action)) {
				// The STATE extra must hold the name of a PlaybackState constant, because valueOf
				// maps it back to the enum below; the player type is read but not used for the
				// switch.
				String stateValue = intent.getStringExtra("com.ElnoBex.djmundur.alonalon.extra.STATE");
				int playerType = intent.getIntExtra("com.ElnoBex.djmundur.alonalon.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(stateValue)) {
                    // A new track is starting: the title is taken from the service, pause is
                    // shown, and the seek bar and current time restart at zero before any position
                    // broadcast arrives.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // Pause shows the play button and starts the blinker, which keeps toggling the
                    // current time's visibility until stopBlinking ends it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    case Stopped:
                        // clear screen
                        if (seekBar == null) {
                            // seekBar may have been nulled by onStop, so it is looked up again
                            // before it is reset to zero.
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        // show play symbol
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // clear now-playing text
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            // A title that already shows the no-track text is left as it is; any
                            // other title is cleared when playback stops.
                            setTrackTitle("");
                        }
                        break;
                }
				
				// Every row is redrawn after any state change, whatever the new state is.
				RecyclerView.Adapter adapter = recycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			// playback position changed
			} else if ("com.ElnoBex.djmundur.alonalon.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The SEEK_POSITION extra goes straight to setProgress and to TimeFormat; a
					// missing extra counts as 0 and shows the start of the track.
					int position = intent.getIntExtra("com.ElnoBex.djmundur.alonalon.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormat.format(position));
				}

			// now playing text changed
			} else if ("com.ElnoBex.djmundur.alonalon.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String trackTitle = intent.getStringExtra("com.ElnoBex.djmundur.alonalon.extra.NOW_PLAYING_TEXT");
				// Empty or missing text becomes the no-track text. While the service is stopped,
				// new text is replaced by an empty string when the current title is non-null and
				// not the no-track text; otherwise the new text is shown.
				if (trackTitle == null || trackTitle.length() == 0) {
					trackTitle = getString(R.string.no_track);

				} else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
					if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
						trackTitle = "";
					}
				}
				setTrackTitle(trackTitle);

			// the actual track changed
			} else if ("com.ElnoBex.djmundur.alonalon.broadcast.TRACK_CHANGED".equals(action)) {
				// handled as part of the normal state changed broadcast

			// player reported error - display it in now-playing text
			} else if ("com.ElnoBex.djmundur.alonalon.broadcast.ERROR".equals(action)) {
				// An error message replaces the title; a broadcast without a message leaves the
				// title unchanged.
				String errorMessage = intent.getStringExtra("com.ElnoBex.djmundur.alonalon.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}

			}
		}
	}

	/**
	 * An asynchronous task to synchronize the playlist and cache.
	 */
	final class CacheSyncTask extends AsyncTask {
		
		// ############################################################################
		// ########## Properties
		// ############################################################################

		// input
		Audio543875 activity;
			
		// ############################################################################
		// ########## AsyncTask overrides
		// ############################################################################

		@Override
		protected final Object doInBackground(Object[] params) {
			// Set whenever a cache record is changed, so onPostExecute redraws the rows only when
			// something moved.
			boolean needUiUpdate = false;
			Playlist playlist = activity.playlist;
			// Without a playlist or a bound cache service nothing is checked and false is
			// returned.
			if ((playlist != null) && (activity.cacheService != null)) {
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();
				
				// With the audio service present the loop also aligns the play marks with the
				// service; the else branch below runs only the downloaded-file check.
				if (activity.audioService != null) {
					boolean playingPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// currentTrack only matters together with playingPlaylist, so when the service
					// plays another playlist no track here is treated as current.
					AudioItem currentItem = playingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int count = activity.playlist.size();
					// isCancelled is checked before each track, so a cancel from onStop ends the
					// scan between tracks rather than after the whole list.
					for (int trackIndex = 0; (trackIndex < count) && !isCancelled(); trackIndex++) {
						AudioItem item = activity.playlist.getItem(trackIndex);
						if (item != null) {
							String key = item.uri;
							boolean currentTrack = item.isSameAs(currentItem);
							if (activity.cacheService.isCached(key)) {
								// update our copy of the result
								CacheItem result = activity.cacheService.getCacheItem(key);
								// A record marked downloaded keeps that flag only while caching is
								// enabled and its file exists; for example, after the cached file
								// is deleted or caching is switched off, the flag is cleared.
								if (result.downloaded) {
									if (!(cacheEnabled && activity.cachedFileExists(result.fileName))) {
										activity.cacheService.setItemFlag(key, false);
										needUiUpdate = true;
									}
								} else if (result.state == CacheItem.CacheState.DOWNLOADED){
									if (cacheEnabled && activity.cachedFileExists(result.fileName)) {
										activity.cacheService.setItemFlag(key, true);
									} else {
										activity.cacheService.setItemStatus(key, CacheItem.CacheState.NONE);
									}
									needUiUpdate = true;
								}
								
								CacheItem.CacheState state = result.state;
								
								// With auto-download on, queued tracks start downloading, except
								// live streams and items that report they cannot be downloaded.
								if (autoDownloadEnabled && (state == CacheItem.CacheState.QUEUED)) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.cacheService.download(item.uri);
									}
	
								} else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
									if (!playingPlaylist || !currentTrack) {
										activity.cacheService.setItemStatus(key, CacheItem.CacheState.STOPPED);
										needUiUpdate = true;
									}
								}
							}
							
							// The current track's mark follows the service: STREAMING or PLAYING
							// while it plays, PAUSED while paused; in any other service state the
							// mark is left unchanged.
							if (playingPlaylist && currentTrack) {
								if (activity.audioService.isPlaying()) { 
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setItemStatus(key, CacheItem.CacheState.STREAMING);
										needUiUpdate = true;
									} else {
										activity.cacheService.setItemStatus(key, CacheItem.CacheState.PLAYING);
										needUiUpdate = true;
									}
		
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setItemStatus(key, CacheItem.CacheState.PAUSED);
									needUiUpdate = true;
								}
							}
						}
					}
				} else {
					// Without the audio service only the downloaded-file check runs, so play marks
					// are left as they were.
					int count = activity.playlist.size();
					for (int trackIndex = 0; (trackIndex < count) && !isCancelled(); trackIndex++) {
						AudioItem item = activity.playlist.getItem(trackIndex);
						if (item != null) {
							String key = item.uri;
							if (activity.cacheService.isCached(key)) {
								// update our copy of the result
								CacheItem result = activity.cacheService.getCacheItem(key);
								if (result.downloaded) {
									if (!(cacheEnabled && activity.cachedFileExists(result.fileName))) {
										activity.cacheService.setItemFlag(key, false);
										needUiUpdate = true;
									}
								} else if (result.state == CacheItem.CacheState.DOWNLOADED){
									if (cacheEnabled && activity.cachedFileExists(result.fileName)) {
										activity.cacheService.setItemFlag(key, true);
									} else {
										activity.cacheService.setItemStatus(key, CacheItem.CacheState.NONE);
									}
									needUiUpdate = true;
								}
							}
						}
					}
				}
			} else if (activity.playlist != null){
				AudioCacheService cacheService = activity.cacheService;
			}			
			return new Boolean(needUiUpdate);
		}
		
		@Override
		protected final void onCancelled() {
		}
		
		@Override
		protected final void onPostExecute(Object param) {
			// The Boolean from doInBackground arrives here; the rows are redrawn only when a
			// record changed and the recycler exists.
			boolean needUiUpdate = ((Boolean) param).booleanValue();
			if (!isCancelled() && needUiUpdate && (activity.recycler != null)) {
				RecyclerView.Adapter adapter = activity.recycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Receives broadcasts from the AudioCacheService and redraws the rows, so their cache marks follow the cache.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		
		public AudioCacheServiceReceiver() {
			super();
		}
		
		@Override
		public void onReceive(Context context, Intent intent) {
			// Any of the four cache broadcasts redraws every row; the intent's action and extras
			// are not read.
			RecyclerView.Adapter adapter = recycler.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Receives broadcasts from the service that sets media playback files as ringtones on behalf of the activity.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Both ringtone actions are received and neither leads to any change here.
			String action = intent.getAction();

            //noinspection StatementWithEmptyBody
            if ("com.ElnoBex.djmundur.alonalon.SetRingtoneService.RINGTONE_SET".equals(action)) {
			// file was set as ringtone - nothing to do
			} else if ("com.ElnoBex.djmundur.alonalon.SetRingtoneService.ERROR".equals(action)) {
			// an error occurred - nothing to do
			}
		}
	}
	
	/**
	 * Receives updates from the PlaylistManager service.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		public PlaylistManagerReceiver() {
			super();
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// the playlist for this activity has been loaded
			if ("com.ElnoBex.djmundur.alonalon.Audio543875.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before playlist is replaced: true when the service has no playlist or
				// one that isSamePlaylist with the playlist held so far, and then the received
				// copy is handed to the service below.
				boolean playingPlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
				
				// The saved modes are read before the swap and override whatever repeat and
				// shuffle modes the loaded playlist carried.
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				Playlist.PlaylistOrder shuffleMode = getSavedShuffleMode();
				Playlist receivedPlaylist = Audio543875_PlaylistManager.getCurrentPlaylist();
				if (receivedPlaylist != null) {
					playlist = receivedPlaylist;
					
					// use values from preferences for repeat and shuffle modes
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// playlist already refers to the received copy here, which
					// setPlaylistIfChanged relies on; the adapter and both indicators then follow
					// it.
					setPlaylistIfChanged(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getSavedShuffleMode());
					updateRepeatIndicator(getSavedRepeatMode());
					// The received playlist is written back through the PlaylistManager at once.
					savePlaylist();
					
					if (playingPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
					}

					// The player UI is refreshed after the hand-off so the seek bar and title
					// match the new playlist; if the service is paused on it, the blinker restarts
					// below.
					updatePlayerUi();
	
					// reflect changes
					if ((audioService != null) && isPlayingPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}

			// the playlist could not be loaded - create a new one from scratch
			} else if ("com.ElnoBex.djmundur.alonalon.Audio543875.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A failed load falls back to a fresh expansion from the track resources, whose
				// result arrives later as PLAYLIST_EXPANDED.
				expandPlaylist();

			// this activity started the expansion of the playlist and it has completed
			} else if ("com.ElnoBex.djmundur.alonalon.Audio543875.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same hand-off as for a loaded playlist, but without a save here, since
				// expandPlaylist asked the manager to save after expanding.
				boolean playingPlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				Playlist.PlaylistOrder shuffleMode = getSavedShuffleMode();
				Playlist receivedPlaylist = Audio543875_PlaylistManager.getCurrentPlaylist();
				if (receivedPlaylist != null) {
					playlist = receivedPlaylist;
					
					// use values from preferences for repeat and shuffle modes
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					setPlaylistIfChanged(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getSavedShuffleMode());
					updateRepeatIndicator(getSavedRepeatMode());

					if (playingPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
					}
				}
				
				// The refresh spinner is hidden even when no playlist was received.
				hideRefreshing();

			// the playlist was saved
			} else if ("com.ElnoBex.djmundur.alonalon.Audio543875.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// do nothing

			// an error occurred in the PlaylistManager service
			} else if ("com.ElnoBex.djmundur.alonalon.Audio543875.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING has
				// an effect, hiding the spinner that expandPlaylist showed.
				String errorName = intent.getStringExtra("com.ElnoBex.djmundur.alonalon.PlaylistManager.extra.STATUS");
				if (errorName != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(errorName);
					switch (status) {
					case ERROR_SAVING:
						break;
					case ERROR_LOADING:
						break;
					case ERROR_EXPANDING:
						hideRefreshing();
						break;
					}
				}
				
			}
		}
	}

	// ############################################################################
	// ########## Static fields
	// ############################################################################
	
	private static boolean enabledByDefault = true;
	/**
	 * Shared by every instance and used only to ask whether the parent screen is reachable.
	 */
	private static NavigationHelper navigationHelper = new NavigationHelper();
	
	// ############################################################################
	// ########## Properties
	// ############################################################################

	// activity state
	private int toolbarColor;
	/**
	 * The text last passed to setTrackTitle, kept even when the title view is missing; it is saved
	 * as StatusText and compared with the no-track text to decide whether a title may be replaced.
	 */
	private String statusText;
	
	// clients
	private AudioService audioService;
	private AudioCacheService cacheService;
	private LocalBroadcastManager broadcastManager;
	private boolean cacheBound;
	/**
	 * The latest CacheSyncTask; each cache connection and each refreshPlaylistView call starts a
	 * new one and overwrites this reference, and onStop cancels the one held.
	 */
	private CacheSyncTask syncTask;

	// receivers
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	
	// track info dialog
	private View trackInfoView = null;
	/**
	 * Vertical scroll of the track info text, saved and restored over recreation and reset to 0
	 * whenever a newly fetched track is shown.
	 */
	int trackInfoScrollY;

	// track info
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	// track info
	AudioItem pendingItem;
	/**
	 * The loader started by dialog 3 for pendingItem, the track whose info is being fetched;
	 * dialog cancel, a loader failure, showTrackInfo and onDestroy clear them, and pendingItem is
	 * saved as GettingTrackInfo.
	 */
	TrackInfoLoader pendingTask;
	/**
	 * The uri of the last live stream whose metadata fetch failed; isDifferentFromLastHtml
	 * compares against it so that stream is not fetched again. volatile makes a write on one
	 * thread visible to reads on another.
	 */
	volatile String lastBadHtml;

	// playlist state
	private boolean playlistExpandable;
	/**
	 * When set and no auto-play track is pending, track 0 starts once the service connects or the
	 * playlist view is refreshed; both paths clear it after use.
	 */
	private boolean reloadPending;
	
	// UI
	private Toast toast = null;
    private boolean retainingInstance;
    protected RecyclerView recycler;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshItem;
	/**
	 * refreshPending remembers a spinner request made before the options menu existed; needRefresh
	 * decides whether the refresh item is kept in the menu. Both survive recreation.
	 */
	private boolean refreshPending;
	private boolean needRefresh;
	private int displayRotationValue = -1;
	/**
	 * -1 until onCreate reads the theme color; it feeds the app label used as the share text
	 * fallback.
	 */
	int themeColor = -1;

	// context menu and share options
	private boolean ringtoneEnabled = true;
	/**
	 * Each of the ringtone, notification, alarm and share flags gates both adding its context menu
	 * entry and acting on the chosen entry.
	 */
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuVisible = true;
	
	// track info dialog
	boolean showingTrackInfo;
	
	// playlist
	private Playlist playlist;
	private AudioCacheControl pendingLoad;

	// audio player UI
	private TextView trackTitleText;
	/**
	 * Nulled in onStop and looked up again by updatePlayerUi on each call, so it never refers to a
	 * view from before a stop.
	 */
	private SeekBar seekBar;
	private TextView currentTimeText;
	private TextView totalTimeText;
    private ImageButton playButton;
    private ImageButton pauseButton;

    // default to theme-defined color unless overridden programmatically
	private int accentColor = 0xdfffffff;
	private int iconColor = 0xdfffffff; 

	// service state
	private boolean serviceBound = false;
	/**
	 * Set when a bind is requested and left set after the connection succeeds; onStart checks it
	 * to avoid a second bind, and onStop uses it to decide whether to unbind.
	 */
	private boolean serviceBinding = false;
	private ServiceConnection serviceConnection = new ServiceConnection() {
		
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// The binder hands the service out through serviceReference; its get() may give null,
			// so each later step checks audioService.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;

			updatePlayerUi();

			// start blinker if media player is in paused state
			if (audioService != null && isPlayingPlaylist()) {
				if (audioService.getState() == AudioService.PlaybackState.Paused) {
					if (blinker != null) {
						blinker.start();
					}
				}
			}
			
			// if we already have a playlist, set it into the service
			if ((playlist != null) && (audioService != null)) {
				// A service without a playlist, or with an empty one, gets ours. A service holding
				// the same playlist keeps its copy, which replaces ours so its current index and
				// state show in the adapter. A different non-empty playlist in the service is left
				// alone.
				Playlist playlistCopy = audioService.getPlaylist();
				if ((playlistCopy == null) || (playlistCopy.size() == 0)) {
					audioService.setPlaylist(playlist);
					audioService.errorCount = 0;
					audioService.setAutoResume(false);
				} else if (playlist.isSamePlaylist(playlistCopy)) {
					// use the version in the service if it is the same playlist
					playlist = playlistCopy;
					audioService.errorCount = 0;
					audioService.setAutoResume(false);
					PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(playlistCopy);
					}
				}
				
				// A track requested by the launching intent takes priority over reloadPending;
				// both are consumed once, so a later reconnect does not restart playback.
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					reloadPending = false;
					
				} else if (reloadPending) {
					playTrackAt(0);
					reloadPending = false;
				}
				
			}
			
			// shuffle and repeat modes
			updateShuffleIndicator(getSavedShuffleMode());
			updateRepeatIndicator(getSavedRepeatMode());
		}
		
		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag changes; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};
	private ServiceConnection cacheConnection = new ServiceConnection() {
		
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;
			
			// The shared cache file is set first, then the per-activity file name is passed to
			// mergeAndDelete; the sync task starts only after both calls.
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.mergeAndDelete("Audio543875_cache.dat");
			syncTask = new CacheSyncTask();
			syncTask.activity = Audio543875.this;
			syncTask.execute();
		}
		
		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			pendingLoad = null;
		}
	};
	/**
	 * Each tick flips currentTimeText between visible and invisible, with blinkOn holding the next
	 * visibility. It is started while playback is paused and stopBlinking ends it with the text
	 * visible.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeText != null) {
				if (blinkOn) {
					currentTimeText.setVisibility(TextView.VISIBLE);
				} else {
					currentTimeText.setVisibility(TextView.INVISIBLE);
				}
				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * Polls the service once per second while it is playing, reposting itself on the seek bar;
	 * once the service stops playing the chain ends, and updatePlayerUi starts a new one.
	 */
	private Runnable progressUpdater = new Runnable() {
		public void run() {
			if (audioService == null || seekBar == null) return;

			int seekBarPosition = audioService.getCurrentPosition();
			// A position of -1 shows 0:00 instead of a formatted time.
			if (seekBarPosition != -1) {
				seekBar.setProgress(seekBarPosition);
				setCurrentTimeText(TimeFormat.format(seekBarPosition));
			} else {
				seekBar.setProgress(seekBarPosition);
				setCurrentTimeText("0:00");
			}
			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	};

	// blinker
	private boolean blinkOn = false;
	
	private final Handler handler = new Handler();
	
	// properties from hosting activity's intent
	private int autoPlayTrack = -1;

	/**
	 * The ringtone request in progress while permissions are asked, type 1 ringtone, 2
	 * notification or 3 alarm, with its track index; both are -1 when no request is waiting.
	 */
	private int pendingRequestType = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Read from PodcastPreferences on each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	// ############################################################################
	// ########## Public methods
	// ############################################################################

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

    }

	@Override
	public void onTrackClick(int position) {
		// Negative positions are ignored, so no track is played and no analytics call happens.
		if (position < 0) return;

		playTrackAt(position);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int position) {
		// just use the position as the index

		if ((playlist == null) || !playlist.isValidIndex(position)) return;
		
		// Every entry uses the playlist position as its item id and its action as group id, which
		// onContextItemSelected decodes: 1 ringtone, 2 notification, 3 alarm, 4 share, 6 track
		// info.
		AudioItem item = playlist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// The ringtone entry also needs a phone radio, as reported by hasPhoneService;
		// notification and alarm entries do not.
		if (ringtoneEnabled && hasPhoneService()) {
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		}

		if (notificationEnabled) {
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		}

		if (alarmEnabled) {
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		}

		if (shareEnabled) {
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}

		// The cache items (11, 12, 13, 19) by the track's cache state, and the player items (14 to 18) by its play state.
		if ((item != null) && item.isDownloadable() && !item.type.isLiveStream()) {
			CacheItem cacheItem = (cacheService != null) ? cacheService.getCacheItem(item.uri) : CacheItem.empty();
			if (cacheItem.downloaded) {
				menu.add(19, position, 0, R.string.audio_context_menu_remove_from_cache);
			} else if ((cacheItem.state == CacheItem.CacheState.QUEUED) || (cacheItem.state == CacheItem.CacheState.DOWNLOADING)) {
				menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
			} else {
				menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
				menu.add(12, position, 0, R.string.audio_context_menu_download);
			}
		}
		// Only the service's current track in this playlist reports its real state; every other
		// track counts as Stopped and gets only Play. For example, when track 2 is paused, its
		// menu offers Resume, Stop and Restart.
		AudioService.PlaybackState state = (isPlayingPlaylist() && playlist.isCurrentIndex(position)) ? audioService.getState() : AudioService.PlaybackState.Stopped;
		if (state == AudioService.PlaybackState.Stopped) {
			menu.add(14, position, 0, R.string.audio_context_menu_play);
		} else {
			if (state == AudioService.PlaybackState.Paused) {
				menu.add(15, position, 0, R.string.audio_context_menu_resume);
			} else {
				menu.add(16, position, 0, R.string.audio_context_menu_pause);
			}
			menu.add(17, position, 0, R.string.audio_context_menu_stop);
			menu.add(18, position, 0, R.string.audio_context_menu_restart);
		}
	}

	// ############################################################################
	// ########## AndromoActivity methods
	// ############################################################################

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio543875_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
    	return false;
	}

    @Override
    protected boolean isDetailActivity() {
		return false;	
	}

    @Override
	protected boolean isParentReachable() {
		return navigationHelper.isParentReachable(this, "material");
	}

    @Override
    protected boolean isToolbarEnabled() {
		return true;
	}

    @Override
	protected void setContentView() {
        setContentView(R.layout.audio_main);
	}

    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) { 
		// Request code 50 comes back from the write-settings screen opened by
		// handleWriteSettingsPermission; if writing is now allowed, the stored request continues
		// to the storage permission step, otherwise it is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if ((pendingRequestType != -1) && (pendingTrackIndex != -1)) {
					handleStoragePermission(pendingRequestType, pendingTrackIndex);
				}
			} else {
				pendingRequestType = -1;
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
	public void onClick(View v) {		
		if (v == null) return;

		int buttonId = v.getId();
        // Play hands the activity's playlist to the service, replacing whatever it held, and
        // starts the playlist's current index, or 0 when there is no playlist.
        if (buttonId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.errorCount = 0;
                Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                startIntent.putExtra("com.ElnoBex.djmundur.alonalon.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                startIntent.putExtra("com.ElnoBex.djmundur.alonalon.extra.PLAYER_TYPE", 0);
                startService(startIntent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (buttonId == R.id.pause) {
            if (audioService != null) {
                Intent startIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                startService(startIntent);
            }
        } else if (buttonId == R.id.stop) {
            if (audioService != null) {
                Intent startIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(startIntent);

            }
        } else if (buttonId == R.id.prev) {
            // When the service plays this playlist, previous goes through the service; otherwise
            // only the local current index moves and the rows are redrawn, with nothing played.
            if (isPlayingPlaylist()) {
                Intent startIntent = new Intent(audioService.getPreviousAction(), null, Audio543875.this, audioService.getClass());
                startService(startIntent);

            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else {

                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (buttonId == R.id.next) {
            // Next follows the same split as previous, moving the local index with a MANUAL
            // advance reason when the service plays something else.
            if (isPlayingPlaylist()) {
                Intent startIntent = new Intent(audioService.getNextAction(), null, Audio543875.this, audioService.getClass());
                startService(startIntent);

            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (buttonId == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE based on the mode saved in
            // preferences, not on the playlist's field.
            Playlist.PlaylistOrder shuffleMode = getSavedShuffleMode();
            if (shuffleMode == Playlist.PlaylistOrder.SEQUENTIAL) {
                setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (buttonId == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, showing a toast for each
            // new mode.
            Playlist.RepeatMode repeatMode = getSavedRepeatMode();
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

	@Override
     public boolean onContextItemSelected(MenuItem item) {
         // Each item id is the playlist position set in onCreateTrackContextMenu; -1 means the item
         // did not come from that menu.
         int playlistIndex = item.getItemId();

          if (playlistIndex == -1) {
         	return super.onContextItemSelected(item);
         }

        // Groups 1 to 3 need write-settings permission first and storage permission after it; a
        // disabled option, like any case that does not return early, ends at the final return
        // true.
        int categoryId = item.getGroupId();
        if (categoryId == 1) {// ringtone - include a check that it was enabled

            if (ringtoneEnabled) {
            	
            	if (canWriteSettings()) {
            		handleStoragePermission(1, playlistIndex);

            	} else {
            		handleWriteSettingsPermission(1, playlistIndex);
            	}
            	
            	return true;
             }
         } else if (categoryId == 2) {// notification sound - include a check that it was enabled
             if (notificationEnabled) {
            	 
            	if (canWriteSettings()) {
            		 handleStoragePermission(2, playlistIndex);
            	} else {
            		handleWriteSettingsPermission(2, playlistIndex);
            	}

                return true;
             }
         } else if (categoryId == 3) {// alarm sound - include a check that it was enabled
             if (alarmEnabled) {
             	
            	if (canWriteSettings()) {
            		 handleStoragePermission(3, playlistIndex);
            		 
            	} else {
            		handleWriteSettingsPermission(3, playlistIndex);
            	}

                 return true;
             }
         } else if (categoryId == 4) {// share - include a check that it was enabled
             if (shareEnabled) {
                 Intent intent = null;
                 if (playlist != null) {
                     AudioItem activeTrack = playlist.getItem(playlistIndex);
                     if (activeTrack != null) {
                         String trackDescription;
                         trackDescription = buildTrackDescription(activeTrack);
                         // An empty description falls back to the listening-to text with
                         // ColorUtils.getLabel for themeColor, so the share text is never empty.
                         if (trackDescription.length() == 0) {
                             trackDescription = getString(R.string.listening_to, ColorUtils.getLabel(this, themeColor));
                         }
                         intent = new Intent(Intent.ACTION_SEND);
                         intent.setType("text/plain");
                         intent.putExtra(Intent.EXTRA_TEXT, trackDescription);
                     } else {
                         Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                     }
                 } else {
                     Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                 }
                 if (intent != null) {
                     startActivity(intent);
                     return true;
                 }
             }
         } else if (categoryId == 6) {// metadata
             if (playlist != null) {
                 AudioItem activeTrack = playlist.getItem(playlistIndex);
                 if (activeTrack != null) {
                     boolean shoutcast = activeTrack.type.isLiveStream();
                     // Only pendingItem is set here; showing dialog 3 makes onPrepareDialog start
                     // the loader for it.
                     pendingItem = activeTrack;
                     showDialog(3);
                 }
             }
             return true;
         } else {
         switch (categoryId) {
             case 16:
                 // Pause and stop act only on the service's current track of this playlist; for
                 // any other track they fall out of the switch and still return true.
                 if ((audioService != null) && (playlist != null)) {
                     if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(playlistIndex)) {
                         audioService.errorCount = 0;
                         audioService.setAutoResume(false);
                         Intent startIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                         startService(startIntent);
                         return true;
                     }
                 }
                 break;
             case 17:
                 if ((audioService != null) && (playlist != null)) {
                     if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(playlistIndex)) {

                         audioService.errorCount = 0;
                         audioService.setAutoResume(false);

                         Intent startIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                         startService(startIntent);
                         return true;
                     }
                 }
                 break;
             case 18:
                 if ((audioService != null) && (playlist != null)) {
                     // For the current track the service seeks to 0 and the cached progress is
                     // reset to 0; for any other track only the cached progress is reset. Rows are
                     // redrawn when either happened.
                     boolean needRefresh = false;
                     if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(playlistIndex)) {
                         audioService.errorCount = 0;
                         audioService.setAutoResume(false);
                         audioService.seekTo(0);
                         needRefresh = true;
                         if (cacheService != null) {
                             cacheService.setItemProgress(playlist.getUri(playlistIndex), 0);
                         }
                     } else if (cacheService != null) {
                         cacheService.setItemProgress(playlist.getUri(playlistIndex), 0);
                         needRefresh = true;
                     }
                     if (needRefresh) {
                         RecyclerView.Adapter adapter = recycler.getAdapter();
                         if (adapter != null) {
                             adapter.notifyDataSetChanged();
                         }
                     }
                 }
                 break;

             case 14:// playing
             case 15:
                 playTrackAt(playlistIndex);
                 getAnalyticsEventName();
                 getActivityTitleForAnalytics();
                 break;

             case 11:
                 if (playlist != null) {
                     AudioItem activeTrack = playlist.getItem(playlistIndex);
                     if ((activeTrack != null) && (activeTrack.isDownloadable() && !activeTrack.type.isLiveStream())) {
                         // if successfully downloaded, start player service
                         int pendingIntentId = IdGenerator.nextId();
                         String title = activeTrack.title;
                         Intent autoplayIntent = new Intent("com.ElnoBex.djmundur.alonalon.audio.action.PLAY", null, this, AudioService.class);
                         autoplayIntent.putExtra("com.ElnoBex.djmundur.alonalon.extra.TRACK_INDEX", playlistIndex);
                         autoplayIntent.putExtra("com.ElnoBex.djmundur.alonalon.extra.PLAYER_TYPE", 0);
                         if (playlist != null) {
                             autoplayIntent.putExtra("com.ElnoBex.djmundur.alonalon.extra.PLAYLIST_ID", playlist.id);
                         }
                         autoplayIntent.putExtra("com.ElnoBex.djmundur.alonalon.extra.PLAYLIST_MANAGER_PREFIX", Audio543875_PlaylistManager.getActionPrefix());
                         if ((title != null) && !title.isEmpty()) {
                             autoplayIntent.putExtra("com.ElnoBex.djmundur.alonalon.extra.TITLE", title);
                         }
                         // The nested PendingIntent wraps the manager's load intent for the saved
                         // playlist file and travels inside the autoplay intent.
                         Intent requestIntent = Audio543875_PlaylistManager.createLoadIntent(this, "Audio543875_playlist.json");
                         autoplayIntent.putExtra("com.ElnoBex.djmundur.alonalon.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), requestIntent, 0));
                         PendingIntent autoplayPendingIntent = PendingIntent.getService(this, pendingIntentId, autoplayIntent, 0);
                         if (autoplayPendingIntent != null) {
                             // With a bound cache service the download is asked for directly;
                             // otherwise a DOWNLOAD intent starts the service with the same uri,
                             // autoplay flag and PendingIntent.
                             if (cacheService != null) {
                                 cacheService.downloadFile(activeTrack.uri, false, true, autoplayPendingIntent);
                                 getAnalyticsEventName();
                                 getActivityTitleForAnalytics();
                                 return true;

                             } else {
                                 Intent intent = new Intent("com.ElnoBex.djmundur.alonalon.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                 intent.putExtra("com.ElnoBex.djmundur.alonalon.extra.FROM_URI", activeTrack.uri);
                                 intent.putExtra("com.ElnoBex.djmundur.alonalon.extra.AUTOPLAY", true);
                                 intent.putExtra("com.ElnoBex.djmundur.alonalon.extra.AUTOPLAY_INTENT", autoplayPendingIntent);
                                 startService(intent);
                                 getAnalyticsEventName();
                                 getActivityTitleForAnalytics();
                                 return true;
                             }

                         } else {
                             Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                             return true;
                         }
                     }

                 }
                 break;

             case 12:// cache manually
                 if (playlist != null) {
                     AudioItem audioItem = playlist.getItem(playlistIndex);
                     if ((audioItem != null) && (audioItem.isDownloadable() && !audioItem.type.isLiveStream())) {
                         if (cacheService != null) {
                             cacheService.download(audioItem.uri);
                             return true;

                         } else {
                             Intent intent = new Intent("com.ElnoBex.djmundur.alonalon.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                             intent.putExtra("com.ElnoBex.djmundur.alonalon.extra.FROM_URI", audioItem.uri);
                             intent.putExtra("com.ElnoBex.djmundur.alonalon.extra.AUTOPLAY", false);
                             startService(intent);
                             return true;
                         }
                     }
                 }
                 break;

             case 13:// cancel download
                 // Cancelling needs the bound service; with none, the switch falls through to
                 // return true without any action.
                 if ((playlist != null) && (cacheService != null)) {
                     AudioItem audioItem = playlist.getItem(playlistIndex);
                     if (audioItem != null) {
                         cacheService.cancelDownload(audioItem.uri);
                         return true;
                     }
                 }
                 break;

             case 19:// remove from cache
                 if (playlist != null) {
                     AudioItem audioItem = playlist.getItem(playlistIndex);
                     if (audioItem != null) {
                         if (cacheService != null) {
                             cacheService.deleteCachedFile(audioItem.uri);
                             return true;

                         } else {
                             Intent intent = new Intent("com.ElnoBex.djmundur.alonalon.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                             intent.putExtra("com.ElnoBex.djmundur.alonalon.extra.FROM_URI", audioItem.uri);
                             startService(intent);
                             return true;
                         }
                     }
                 }
                 break;

             default:
                 // Group ids not handled here go to the superclass.
                 return super.onContextItemSelected(item);
         }
         }

     	return true;
     }

    @Override
     public void onCreate(Bundle savedInstanceState) {
         super.onCreate(savedInstanceState);

         broadcastManager = LocalBroadcastManager.getInstance(this);
         setToolbarTitle(R.string.Audio543875_activity_title);

         // initialize media control layout
         ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
         if (controls != null) {
             // View.NO_ID lets the inflated view keep the id from its own layout instead of taking
             // one from the stub.
             controls.setLayoutResource(R.layout.music_controls);
             controls.setInflatedId(View.NO_ID);

             if (controls.inflate() == null) {
                 controls.setVisibility(ViewStub.GONE);
             }
         }

         // initialize media controls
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
         ImageButton ibtn = (ImageButton) findViewById(R.id.prev);
         if (ibtn != null) {
             ibtn.setOnClickListener(this);
         }
         ibtn = (ImageButton) findViewById(R.id.next);
         if (ibtn != null) {
             ibtn.setOnClickListener(this);
         }

         // initialize shuffle and repeat media control indicators
         ibtn = (ImageButton) findViewById(R.id.indicator_shuffle);
         if (ibtn != null) {
             ibtn.setOnClickListener(this);
         }
         ibtn = (ImageButton) findViewById(R.id.indicator_repeat);
         if (ibtn != null) {
             ibtn.setOnClickListener(this);
         }

         // initialize playlist recycler
         recycler = (RecyclerView) findViewById(R.id.recycler);
         // setHasFixedSize lets the recycler skip measuring itself again when the adapter's
         // contents change.
         recycler.setHasFixedSize(true);
         layoutManager = new LinearLayoutManager(this);
         recycler.setLayoutManager(layoutManager);

         // get theme color
         if (themeColor == -1) {
             themeColor = ColorUtils.getThemeColor(this);
         }

         boolean gettingTrackInfo;
         if (savedInstanceState != null) {
             // A restored pendingItem also sets gettingTrackInfo, so a fetch that was under way
             // counts like a shown dialog when the playlist load age is chosen below.
             gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
             showingTrackInfo = gettingTrackInfo;
             lastBadHtml = savedInstanceState.getString("LastBad7Html");
             pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
             if (pendingItem != null) {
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
             // The restored status text is applied to the title view at once.
             if (statusText != null) {
                 setTrackTitle(statusText);
             }
             refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
             needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
             playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
         } else {
             gettingTrackInfo = false;
         }

         Intent intent = getIntent();
         if (intent != null) {
             // -1 means no track is played automatically.
             autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

             intent.getBooleanExtra("fromNotification", false);
         }

         reloadPending = false;
         if (!Audio543875_PlaylistManager.isLoading(this)) {
             // Expandable track resources go through the PlaylistManager, which answers with
             // broadcasts; other resources are built into a playlist here from the four resource
             // arrays.
             playlistExpandable = Playlist.isExpandable(this, R.array.Audio543875_track_types, R.array.Audio543875_track_files);

             if (playlistExpandable) {
                 // enable refresh button
                 needRefresh = true;

                 // maximum age of the saved playlist; zero while track info is shown or being fetched
                 long maxExpandedAge;
                 if (showingTrackInfo || gettingTrackInfo) {
                     maxExpandedAge = 0;
                 } else {
                     // one day
                     maxExpandedAge = DateUtils.DAY_IN_MILLIS;
                 }

                 startPlaylistLoad(maxExpandedAge);

                 // the PlaylistManager broadcasts if the playlist could not be loaded or expanded
             } else {

                 Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                 // Uses the same path, saved modes and owner class as expandPlaylist, with
                 // AUTOMATIC expansion.
                 builder.path = "Audio543875" + "/playlist_985371_417767_543875";
                 Playlist.PlaylistExpander tracksBuilder = builder.addTracks(this,
                         R.array.Audio543875_track_files,
                         R.array.Audio543875_track_titles,
                         R.array.Audio543875_track_descriptions,
                         R.array.Audio543875_track_types
                 );
                 tracksBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                 tracksBuilder.shuffleMode = getSavedShuffleMode();
                 tracksBuilder.repeatMode = getSavedRepeatMode();
                 tracksBuilder.ownerClassName = getClass().getName();
                 playlist = tracksBuilder.build();

                 refreshPlaylistView();
             }
         } else {// if a playlist is already loading, don't try to create a playlist of our own
             // Only on a fresh start are the expandable and refresh flags computed; after
             // recreation the restored values stand.
             if (savedInstanceState == null) {
                 playlistExpandable = Playlist.isExpandable(this, R.array.Audio543875_track_types, R.array.Audio543875_track_files);
                 needRefresh = playlistExpandable;
             }
             if (Audio543875_PlaylistManager.isExpanding(this)) {
                 showRefreshing();
             }
         }

         setVolumeControlStream(AudioManager.STREAM_MUSIC);
         AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

         Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
         if (display != null) {
             displayRotationValue = display.getRotation();
         }

         // -1 asks applyToolbarColors to take the accent from the toolbar theme.
         applyToolbarColors(-1);
     }

    @Override
     protected Dialog onCreateDialog(int id) {
         switch(id) {
             case 2:
                 LayoutInflater inflater = LayoutInflater.from(this);
                 // The inflated view is kept in trackInfoView, where onPrepareDialog fills it and
                 // onSaveInstanceState reads its scroll position.
                 trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                 return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                     @Override
                     public final void onClick(DialogInterface dialog, int which) {
                         // Both OK and cancel clear showingTrackInfo, so later saves record the
                         // dialog as closed and onPrepareDialog stops filling it.
                         showingTrackInfo = false;
                     }

                 }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                     @Override
                     public final void onCancel(DialogInterface dialog) {
                         showingTrackInfo = false;
                     }

                 }).create();

             case 3:
                 ProgressDialog pd = new ProgressDialog(this);
                 pd.setMessage(getString(R.string.getting_track_info));
                 pd.setIndeterminate(true);
                 pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                     @Override
                     public final void onCancel(DialogInterface dialog) {
                         // Cancelling the progress dialog cancels the running loader and forgets
                         // its item; with no loader only the normal dismiss on cancel happens.
                         if (pendingTask != null) {
                             pendingTask.cancel(true);
                             pendingTask = null;
                             pendingItem = null;
                             removeDialog(3);
                         }
                     }
                 });

                 return pd;
         }
         return super.onCreateDialog(id);
     }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuVisible) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);

            }
		} else {
			menu.removeItem(R.id.share);
		}
		
		// The refresh item exists only when needRefresh is set; a spinner asked for before the
		// menu was built is shown now.
		if (needRefresh) {
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshPending) {
				showRefreshing();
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
		// A running loader is cancelled and both track-info references are dropped before the
		// superclass tears the activity down.
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;

		// A blinker left running by a pause would tick on and hold this activity.
		blinker.stop();

		audioService = null;
		
		super.onDestroy();
		
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean itemHandled = true;
		
		int itemId = item.getItemId();
        if (itemId == R.id.share) {
            String trackDescription = "";
            // While the service has a prepared track, the share text comes from its now-playing
            // text, skipping empty text and the no-track text, with a link item's uri appended
            // after a space. Otherwise the playlist's current item is described.
            if ((audioService != null) && audioService.isPrepared()) {
                String trackTitle = audioService.getNowPlayingText();
                if ((trackTitle != null) && (trackTitle.length() > 0) && !trackTitle.equals(getString(R.string.no_track))) {
                    trackDescription = getString(R.string.listening_to, trackTitle);
                }
                AudioItem trackItem = audioService.getCurrentItem();
                if ((trackItem != null) && trackItem.isLink()) {
                    if (trackDescription.length() > 0) {
                        trackDescription += " ";
                    }
                    trackDescription += trackItem.uri;
                }
            } else {
                if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    trackDescription = buildTrackDescription(playlist.getCurrentItem());
                }
            }
            // With nothing to describe, the share text falls back to the listening-to text with
            // the app label for themeColor.
            if (trackDescription.length() == 0) {
                trackDescription = getString(R.string.listening_to, ColorUtils.getLabel(this, themeColor));
            }
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, trackDescription);
            startActivity(shareIntent);

        } else if (itemId == R.id.refresh) {
            // save position before the playlist is expanded again
            savePlaybackPosition();
            expandPlaylist();
            getAnalyticsEventName();
            getActivityTitleForAnalytics();

        } else if (itemId == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

        } else if (itemId == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }

        } else if (itemId == R.id.shuffle_mode_off) {
            // Shuffle submenu items return unhandled, so the superclass also sees them and its
            // answer is returned.
            setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, null);
            itemHandled = false;

        } else if (itemId == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, null);
            itemHandled = false;

        } else if (itemId == R.id.repeat_mode_off) {
            // Repeat items are handled only with a playlist; without one they go to the
            // superclass.
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            } else {
                itemHandled = false;
            }

        } else if (itemId == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            } else {
                itemHandled = false;
            }

        } else if (itemId == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            } else {
                itemHandled = false;
            }

        } else {
			itemHandled = false;
			
		}
		if ((itemHandled == false) && super.onOptionsItemSelected(item)) {
			return true;
		}
		return itemHandled;
	}

	@Override
	protected void onPause() {
		super.onPause();

		// The list position and playlist state are saved on every pause, so refreshPlaylistView
		// can scroll back to that row.
		savePlaybackPosition();
		
		// retainingInstance is set only in onRetainCustomNonConfigurationInstance, during a configuration
		// change, and cleared on every pause.
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		if (id == 2) {
			// Dialog 2 is filled only while showingTrackInfo is set and its view exists; otherwise
			// it shows whatever its views held.
			if (showingTrackInfo && (trackInfoView != null)) {
				// title
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					// An empty or null title shows the no-title string instead of being hidden.
					titleText.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0)
							? trackInfoTitle : getString(R.string.track_has_no_title));
				}
				
				// artist
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				// Artist, album, year, stream and description follow one rule: a non-empty value
				// makes heading, line and text visible and sets the text; otherwise all three are
				// GONE, so no empty row is left.
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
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
				
				// album
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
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
				
				// year
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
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
				
				// shoutcast information
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				// Non-empty only after showTrackInfo received a stream result.
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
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
				
				// description
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						// restore the dialog's scroll position
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted to the view's queue so it runs after the
							// current pass, once the new text is in place, and applies
							// trackInfoScrollY to it.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY); 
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
			
		} else if (id == 3) {
			// Dialog 3 starts the fetch for pendingItem; previousItem is final so the callbacks
			// below can use it after pendingItem is cleared.
			final AudioItem previousItem = pendingItem;
			if (previousItem != null) {
				if (previousItem.type.isLiveStream()) {
					// A stream whose uri matches lastBadHtml is not fetched again and shows the
					// dialog with an empty result; any other stream uri gets a ShoutcastInfoTask.
					if (isDifferentFromLastHtml(previousItem.uri)) {
						pendingItem = previousItem;
						
						// get metadata from the stream
						LoadCallback callback = new LoadCallback() {
							@Override
							public void onLoaded(final ItemResult result) {
								// showTrackInfo posts its dialog work to the handler, so it can be
								// called from the loader's callback thread.
								showTrackInfo(previousItem, result);
							}
							@Override
							public void onFailed(final Exception e) {
								// Failure clears the pending fetch and marks the uri bad, so it is
								// not asked again. Removing the dialog is posted to the handler so
								// it runs on the UI thread that created the handler.
								if (e != null) {
									e.printStackTrace();
								}
								lastBadHtml = previousItem.uri;
								pendingTask = null;
								pendingItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(3);
										}
									});
								}
							}
						};
						ShoutcastInfoTask task = new ShoutcastInfoTask(callback);
						pendingTask = task;
						task.execute(previousItem.uri);
						
					} else { 
						showTrackInfo(previousItem, ItemResult.empty());
					}
					
				} else {
					pendingItem = previousItem;

					LoadCallback callback = new LoadCallback() {
						@Override
						public void onLoaded(final ItemResult result) {
							showTrackInfo(previousItem, result);
						}
						@Override
						public void onFailed(final Exception e) {
							if (e != null) {
								e.printStackTrace();
							}
							pendingTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(3);
									}
								});
							}
						}
					};
					
					// Assets are opened as an AssetFileDescriptor inside the playlist's folder
					// when it has one; for example, folder "tracks" and uri "a.mp3" open
					// "tracks/a.mp3". Other uris go to FileInfoTask as they are.
					if (previousItem.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(callback);
						pendingTask = task;

						try {
							// the asset is found in the playlist's folder, if it has one; a dialog
							// restored before the playlist is loaded has none
							String copiedUri = previousItem.uri;
							String activeFolderName = (playlist != null) ? playlist.folder : null;
							if (activeFolderName != null && !"".equals(activeFolderName)) {
								copiedUri = activeFolderName + "/" + copiedUri;
							}
							AssetFileDescriptor trackFd = getAssets().openFd(copiedUri);
							task.execute(trackFd);
							
						} catch (IOException e) {
							// openFd throws IOException when the asset cannot be opened; the fetch
							// is then dropped and dialog 3 removed through the handler.
							e.printStackTrace();
							pendingTask = null;
							pendingItem = null;

							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(3);
									}
								});
							}
						}
						
					} else {
						FileInfoTask task = new FileInfoTask(callback);
						pendingTask = task;

						task.execute(previousItem.uri);
					}
				}
				
			} else {
				// With no pendingItem to fetch, dialog 3 is removed again through the handler
				// right after this pass.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(3); 
						}
					});
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
				// The radio checks follow the modes saved in preferences, not the playlist fields.
				Playlist.PlaylistOrder shuffleMode = getSavedShuffleMode();
				int shuffleModeId = (shuffleMode == Playlist.PlaylistOrder.SEQUENTIAL)
						? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				item = subMenu.findItem(shuffleModeId);
				if (item != null) {
					item.setChecked(true);
				}
            }
        }
        
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
        	SubMenu subMenu = item.getSubMenu();
        	if (subMenu != null) {
        		Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        		int repeatModeId = R.id.repeat_mode_off;
        		switch (repeatMode) {
        		case ONE_TRACK:
        			repeatModeId = R.id.repeat_mode_single;
        			break;
        		case OFF:
        			repeatModeId = R.id.repeat_mode_off;
        			break;
        		case ALL_TRACKS:
        			repeatModeId = R.id.repeat_mode_all;
        			break;
        		}
        		item = subMenu.findItem(repeatModeId);
        		if (item != null) {
        			item.setChecked(true);
        		}
        	}
        }

        return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 1:
				// Request codes 1 to 3 are the pendingRequestType passed by
				// handleStoragePermission; a grant sends the stored track to setAsRingtoneOrSound
				// with the matching RingtoneManager type.
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// The stored request is cleared after any result, granted or not, including codes handled
		// by the superclass.
		pendingRequestType = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// reload up-to-date copy of the playlist and re-expand it as necessary
		if (playlistExpandable) {
			AdHelper.refresh();
			
			// Status EXPANDED expands again from the resources, and SAVED loads the saved file
			// with a one-day maximum age; any other status leaves the playlist as it is.
			PlaylistStatus status = Audio543875_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();

			} else if (status == PlaylistStatus.SAVED) {
				startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		
		return super.onRetainCustomNonConfigurationInstance();
	}

    @Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		
		// These keys mirror the ones read in onCreate; renaming a key on only one side loses that
		// value after recreation.
		if (pendingItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && (trackInfoView != null)) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				// The scroll is read from the live view only while dialog 2 is shown; otherwise
				// the key is absent and onCreate restores 0.
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshPending);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// serviceBinding prevents a second bind while one is still in progress. It is cleared in
		// onStop, which undoes the bind whether or not it had completed.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			// The bind intent carries the START action and player type 0; playTrackAt binds the
			// same connection with a play intent when no service is bound.
			Intent startIntent = new Intent("com.ElnoBex.djmundur.alonalon.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.ElnoBex.djmundur.alonalon.extra.PLAYER_TYPE", 0);
			bindService(startIntent, serviceConnection, BIND_AUTO_CREATE);
		}
		// The cache service is bound on every start and unbound on every stop, so the two calls
		// stay paired.
		bindService(new Intent("com.ElnoBex.djmundur.alonalon.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);

		// create and register a receiver for various broadcasts from the AudioService.
		if (audioServiceReceiver == null) {
			// Each receiver is created and registered only when its field is null; onStop
			// unregisters and nulls all four, so each start registers them afresh.
			IntentFilter filter = new IntentFilter("com.ElnoBex.djmundur.alonalon.broadcast.STATE_CHANGED");
			filter.addAction("com.ElnoBex.djmundur.alonalon.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.ElnoBex.djmundur.alonalon.broadcast.POSITION_CHANGED");
			filter.addAction("com.ElnoBex.djmundur.alonalon.broadcast.TRACK_CHANGED");
			filter.addAction("com.ElnoBex.djmundur.alonalon.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		// create and register a receiver for the broadcasts from the AudioCacheService.
		if (cacheReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ElnoBex.djmundur.alonalon.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.ElnoBex.djmundur.alonalon.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.ElnoBex.djmundur.alonalon.AudioCache.broadcast.DELETED");
			filter.addAction("com.ElnoBex.djmundur.alonalon.AudioCache.broadcast.LOADED");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			broadcastManager.registerReceiver(cacheReceiver, filter);
		}

		// create and register a receiver for various broadcasts from the SetRingtoneService.
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ElnoBex.djmundur.alonalon.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.ElnoBex.djmundur.alonalon.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		// create and register a receiver for various broadcasts from the Audio543875_PlaylistManager running on the activity's behalf.
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ElnoBex.djmundur.alonalon.Audio543875.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.ElnoBex.djmundur.alonalon.Audio543875.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.ElnoBex.djmundur.alonalon.Audio543875.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.ElnoBex.djmundur.alonalon.Audio543875.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.ElnoBex.djmundur.alonalon.Audio543875.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		
		updatePlayerUi();
	}

	@Override
	protected void onStop() {
		super.onStop();
		
		// Expandable playlists are saved unless the PlaylistManager is already saving.
		if (playlistExpandable) {
			if (!Audio543875_PlaylistManager.isSaving(this)) {
				savePlaylist();
			}
		}
		
		// Cancelling the sync task stops its loop between tracks, and no redraw follows.
		if (syncTask != null) {
			syncTask.cancel(true);
			syncTask = null;
		}
		
		// unbindService is called only while serviceBinding is set, since onServiceConnected
		// leaves the flag set; unbinding a connection that was never bound throws
		// IllegalArgumentException.
		if (serviceBinding) {
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		unbindService(cacheConnection);
		cacheBound = false;

		// unregister all receivers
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
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// The views are dropped so they are looked up again after the next start.
		trackTitleText = null;
		seekBar = null;

		hideRefreshing();

	}

	@Override
	protected void onToolbarSwatchReady(int primaryColor, int secondaryColor) {
		// -1 means no primary color: the control bar keeps its background and only the accent and
		// icon colors are worked out again.
		if (primaryColor != -1) {
			toolbarColor = primaryColor;
			
			LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlLayout != null)
			{
				controlLayout.setBackgroundColor(toolbarColor);
			}
		}
		
		applyToolbarColors(secondaryColor);
	}
	
	@Override
	protected void onUserLeaveHint() {
	}

	// ############################################################################
	// ########## Private methods
	// ############################################################################

	/** Forgets the pending track info lookup and its item. */
	static void clearTrackInfoLoading(Audio543875 activity) {
		// The parameter is an Audio543873, so these static methods change that activity's fields,
		// not this one's.
		activity.pendingTask = null;
		activity.pendingItem = null;
	}

	/** Makes the track info dialog show its text from the top. */
	static void refreshTrackInfo(Audio543875 activity) {
		activity.trackInfoScrollY = 0;
	}

	/** Dialog 2 needs no preparing before its fields are set; onPrepareDialog fills its views. */
	static void prepareTrackInfoDialog(Audio543875 activity) {
	}

	/**
	 * Fills the track info fields from the specified {@link AudioItem} and {@link ItemResult},
	 * then closes the progress dialog and displays the track info dialog.
	 * @param item an {@link AudioItem} describing the track.
	 * @param result an {@link ItemResult} containing the track's stream metadata
	 */
	void showTrackInfo(final AudioItem item, final ItemResult result) {
		// The pending fetch is forgotten on the calling thread; the dialog work is posted to the
		// handler, which runs it on the thread that created it.
		pendingTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// close the progress dialog
					removeDialog(3);
					
					String title;
					String shoutcastText;
					// Only a live stream's status page (isStream) carries stream data.
					if ((result == null) || !result.isStream()) {
						title = item.title;
						shoutcastText = "";

					} else {
						// For example, item title "Radio" with song title "Tune" gives "Radio", a
						// blank line and "Tune"; an empty song title leaves just "Radio".
						String separator = System.getProperty("line.separator");
						if (result.getSongTitle().length() > 0) {
							title = item.title + separator + separator + result.getSongTitle();
						} else {
							title = item.title;
						}
						// A status of 0 counts as offline and any other value as online; current
						// and unique listeners, peak listeners, maximum listeners and bitrate
						// follow on separate lines.
						String shoutcastStatus = getString(result.status != 0
								? R.string.metadata_status_online : R.string.metadata_status_offline);
						shoutcastText = shoutcastStatus + separator
								+ getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + separator
								+ getString(R.string.metadata_peak_listeners, result.peakListeners) + separator
								+ getString(R.string.metadata_max_listeners, result.maxListeners) + separator
								+ getString(R.string.metadata_bitrate, result.bitrate);
					}

					trackInfoTitle = title;
					// This path leaves artist, album and year blank for every loader, including
					// the asset and file loaders whose callbacks also end here.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoShoutcast = shoutcastText;
					trackInfoDescription = item.description;
					// ensure whole description will be visible
					trackInfoScrollY = 0;

					showingTrackInfo = true;

					// display the information we have collected
					showDialog(2);

					isDifferentFromLastHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Hands the specified playlist to the audio service. If the service plays a playlist with the same id,
	 * the specified playlist takes over its current track and player state.
	 * @param newPlaylist the playlist to hand to the service
	 */
	private void setPlaylistIfChanged(Playlist newPlaylist) {
		// Both callers assign newPlaylist to the playlist field first, so the matches check below
		// compares the service's playlist with newPlaylist itself.
		if ((audioService != null) && (newPlaylist != null)) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (!servicePlaylist.matches(playlist)) {
					// A service playlist that is not the same playlist as newPlaylist is left in
					// place, and nothing is handed over.
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service's index is kept when it still points at the service's current
					// item; otherwise the item is looked up in newPlaylist, first as an item and
					// then by uri. For example, if the playing track moved from index 3 to 5 in
					// the expanded list, index 5 is set; an item not found sets nothing.
					int trackIndex = servicePlaylist.getCurrentIndex();
					if ((trackIndex == -1) || !AudioItem.areEqual(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							trackIndex = newPlaylist.indexOf(currentItem);
							if (trackIndex == -1) {
								trackIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							trackIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				// The new playlist takes over the service's player state whether or not an index
				// was carried over.
				newPlaylist.playerState = audioService.getState();
			}
			// When the service had no playlist, the new one is handed over without these checks.
			audioService.setPlaylist(newPlaylist);
			audioService.errorCount = 0;
		}
	}

	/**
	 * Determines whether the cache holds an existing file for the specified cache file name.
	 * @param fileName the file name recorded for a cache entry
	 * @return true if the cache service is bound and the file exists
	 */
	private boolean cachedFileExists(String fileName) {
		// Null or empty names are never looked up on disk.
		return (cacheService != null) && (fileName != null) && (fileName.length() > 0)
				&& new File(cacheService.getCachePath(fileName)).exists();
	}

	/**
	 * Updates the playlists and the UI for a new shuffle mode, saves the mode in the activity's
	 * {@link SharedPreferences} and optionally displays the specified message in a toast.
	 * @param shuffleMode the new shuffle mode
	 * @param message an optional message to display to the user
	 */
	private void setShuffleMode(Playlist.PlaylistOrder shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			// Switching to SHUFFLE reshuffles the local playlist; SEQUENTIAL only changes the
			// field.
			if (shuffleMode == Playlist.PlaylistOrder.SHUFFLE) {
				playlist.shuffle();
			}		
		}

		Playlist playlistCopy = null;
		if (audioService != null) {
			playlistCopy = audioService.getPlaylist();
		}
		if (playlistCopy != null) {
			playlistCopy.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.PlaylistOrder.SHUFFLE) {
				// The service's copy is reshuffled only when its shuffle differs from the local
				// playlist's, so a shared shuffle order is kept.
				if ((playlist == null) || !playlistCopy.hasSameShuffle(playlist)) {
					playlistCopy.shuffle();
				}
			}		
		}
		
		updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
				// The mode is stored by enum name and read back with valueOf by
				// getSavedShuffleMode.
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
            }
        }
        
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
	}

	/**
	 * Updates the repeat indicator button to show either Off, All Tracks or Current Track, depending on the specified value of <code>repeatMode</code>.
	 * @param repeatMode the repeat mode to show
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView button = (ImageView) findViewById(R.id.indicator_repeat);
		if (button != null) {

            int buttonColor;
            // OFF uses the icon color; ONE_TRACK swaps in the repeat-one icon and ALL_TRACKS the
            // plain repeat icon, both tinted with the accent color by the final setColorFilter.
            switch(repeatMode) {
                case  OFF:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    buttonColor = iconColor;
                    break;
                case ONE_TRACK:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    buttonColor = accentColor;
                    break;
                case ALL_TRACKS:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    buttonColor = accentColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(iconColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    // default sets its own tint and returns, skipping the final filter.
                    return;
            }
            button.setColorFilter(buttonColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Tells the audio service and the playlist about a new repeat mode, updates the UI, saves the mode
	 * in the activity's {@link SharedPreferences} and optionally displays the specified message in a toast.
	 * @param repeatMode the new repeat mode
	 * @param message an optional message to display to the user
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			// The service is told first and the local playlist second, then the indicator and
			// preferences follow.
			audioService.setRepeatMode(repeatMode);
		}
		
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		
		updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
            }
        }
        
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
	}

	/**
	 * Displays a dialog that explains the permission that is about to be requested.
	 * @param description the explanation to display
	 * @param onClickListener handles the dialog's buttons
	 * @param onCancelListener handles cancelling the dialog
	 */
	private void showPermissionDialog(String description, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
		// OK and Cancel share one listener, which tells them apart by the which argument.
		new android.support.v7.app.AlertDialog.Builder(Audio543875.this).setMessage(description)
				.setPositiveButton(android.R.string.ok, onClickListener)
				.setNegativeButton(android.R.string.cancel, onClickListener)
				.setOnCancelListener(onCancelListener).create().show();
	}

    /**
     * Shows the pause button and hides the play button if <code>isPlaying</code> is true and the service
     * plays this activity's playlist, otherwise shows the play button and hides the pause button.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
    	// Pause shows only when playing and the service plays this playlist; for example, playback
    	// of another playlist leaves play visible here.
    	boolean playing = (isPlaying && isPlayingPlaylist());
    	
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
	 * Determines whether the specified value is different from the last bad html, which is saved
	 * and restored over configuration changes.
	 * @param html the value to compare
	 * @return true if the value is not null and differs from the last bad html
	 */
	private boolean isDifferentFromLastHtml(String html) {
		return (html != null) && !html.equals(lastBadHtml);
	}

    private void handleWriteSettingsPermission(int requestType, int trackIndex) {
    	// The request is stored before the dialog opens; Cancel, other buttons and dismissal clear
    	// it, and OK opens the system write-settings screen with request code 50, answered in
    	// onActivityResult.
    	pendingRequestType = requestType;
		pendingTrackIndex = trackIndex;

		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							// user clicked Cancel
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequestType = -1;
								pendingTrackIndex = -1;
								break;
							// user clicked OK
							case DialogInterface.BUTTON_POSITIVE:
						        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
						        intent.setData(Uri.parse("package:com."+"K"+"erj"+"oMb"+"uri.d"+"jmun"+"dur.a"+"lo"+"nal"+"on"));
						        startActivityForResult(intent, 50);
						        break;
							default:
								pendingRequestType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestType = -1;
						pendingTrackIndex = -1;
					}
				});
    }

	private void setCurrentTimeText(String timeText) {
		// Looked up on first use and cached in the field; a missing view makes the call do
		// nothing.
		if (currentTimeText == null) {
			currentTimeText = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeText != null) {
			currentTimeText.setText(timeText);
		}
	}

    private void setTotalTimeText(String timeText) {
        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(timeText);
        }
    }

    private void setAsRingtoneOrSound(int trackIndex, int ringtoneType) {
		// Checks run in order: external storage mounted, a playlist, a valid item, not a live
		// stream, and a phone radio for the ringtone type only; each failure shows its own toast.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
			AudioItem item = null;
			if (playlist.isValidIndex(trackIndex)) {
				item = playlist.getItem(trackIndex);
			}
			if (item != null) {
				// can't set live streams as ringtones
				if (!item.type.isLiveStream()) {
					// see if there is a phone network
					boolean hasPhoneService = hasPhoneService();
					
					if (hasPhoneService || (ringtoneType != RingtoneManager.TYPE_RINGTONE)) {
						// The item, the playlist folder and the RingtoneManager type go to
						// SetRingtoneService, whose broadcasts SetRingtoneReceiver receives.
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.ElnoBex.djmundur.alonalon.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.ElnoBex.djmundur.alonalon.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.ElnoBex.djmundur.alonalon.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
	
						startService(intent);
					
					// a ringtone can't be set without a phone network
					} else {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					
				} else {
		    		Toast.makeText(this,
		    				getString(R.string.unable_to_set_live_stream, getSetTypeLabel(ringtoneType)),
		    				Toast.LENGTH_LONG).show();
				}
	
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
			
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		
		} else {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, getSetTypeLabel(ringtoneType)),
					Toast.LENGTH_LONG).show();
		}
    }

    /**
	 * Updates the UI for a new shuffle mode. This method does NOT tell the audio service or update the playlists' properties.
	 * @param mode the shuffle mode to show
	 */
	private void updateShuffleIndicator(Playlist.PlaylistOrder mode) {
		ImageView button = (ImageView) findViewById(R.id.indicator_shuffle);
		if (button != null) {

			int buttonColor;
			switch(mode) {
            case  SEQUENTIAL:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                buttonColor = iconColor;
                break;
            // SHUFFLE keeps the current image and only changes the tint to the accent color.
            case SHUFFLE:
                buttonColor = accentColor;
                break;
            default:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				button.setColorFilter(iconColor, android.graphics.PorterDuff.Mode.SRC_IN);
				return;
            }
            button.setColorFilter(buttonColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
	}

	private void playTrackAt(int trackIndex) {
		if (playlist != null) {
			// The local current index changes first, even when no service is bound or the adapter
			// has no item there.
			playlist.setCurrentIndex(trackIndex);
		}
		
		// get selected item
		AudioItem item = null;
		// The item comes from the adapter, not the playlist; no item at trackIndex means nothing
		// is played.
		PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
		if (adapter != null) {
			item = (AudioItem) adapter.getItem(trackIndex);
		}
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.errorCount = 0;
				audioService.setAutoResume(false);

				Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				startIntent.putExtra("com.ElnoBex.djmundur.alonalon.extra.TRACK_INDEX", trackIndex);
				startService(startIntent);
				
				// the track title view is looked up again when it is next updated
				trackTitleText = null;

				// Without a bound service, the same play intent is also used to bind;
				// onServiceConnected then calls updatePlayerUi.
				if (!serviceBound) {
					serviceBinding = true;
					bindService(startIntent, serviceConnection, BIND_AUTO_CREATE);
				} else {
					updatePlayerUi();
				}
			}
		}
	}

	/**
	 * Returns the analytics event name, <code>"audio_event"</code>.
	 * @return the analytics event name
	 */
	private static String getAnalyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	private String getSetTypeLabel(int ringtoneType) {
		int messageResId = R.string.ringtone;
		// Any type other than ringtone, notification or alarm throws IllegalArgumentException.
		switch(ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			messageResId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			messageResId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			messageResId = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(messageResId);
	}

	private void setTrackTitle(String trackTitle) {
		// statusText is set even when the view is missing, so the text still reaches
		// onSaveInstanceState.
		statusText = trackTitle;
		
		if (trackTitleText == null) {
			trackTitleText = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleText != null) {
			trackTitleText.setText(trackTitle);
		}
	}

	/**
	 * Hands a new playlist to the PlaylistManager and starts the expansion of the playlist from the track resources.
	 */
	private void expandPlaylist() {
    	Intent intent = new Intent("com.ElnoBex.djmundur.alonalon.Audio543875.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio543875_PlaylistManager.class);

    	// The manager gets a playlist built from path, modes and owner class alone; no tracks are
    	// added here. The service fills it from the four resource arrays named in the intent,
    	// saves it to the JSON file, and answers with PLAYLIST_EXPANDED or ERROR.
    	Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
    	builder.path = "Audio543875" + "/playlist_985371_417767_543875";
    	builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
    	builder.shuffleMode = getSavedShuffleMode();
    	builder.repeatMode = getSavedRepeatMode();
    	builder.ownerClassName = getClass().getName();
    	Audio543875_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.ElnoBex.djmundur.alonalon.PlaylistManager.extra.FILES_RES_ID", R.array.Audio543875_track_files);
		intent.putExtra("com.ElnoBex.djmundur.alonalon.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio543875_track_titles);
		intent.putExtra("com.ElnoBex.djmundur.alonalon.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio543875_track_descriptions);
		intent.putExtra("com.ElnoBex.djmundur.alonalon.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio543875_track_types);
		intent.putExtra("com.ElnoBex.djmundur.alonalon.PlaylistManager.extra.FILENAME", "Audio543875_playlist.json");
		// save the playlist after expansion
		intent.putExtra("com.ElnoBex.djmundur.alonalon.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);		

		showRefreshing();
	}

	/**
	 * Shows the current playlist in the recycler, restores the saved list position and starts any pending playback.
	 */
	private void refreshPlaylistView() {
		if (recycler == null) {
			return;
		}

		// set playlist adapter
		if (recycler.getAdapter() == null) {
			// The adapter is created on the first call and reused after that, receiving each new
			// playlist.
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio543875);
			recycler.setAdapter(adapter);
			
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		
		// Each refresh starts a new CacheSyncTask so the cache marks match the playlist now shown.
		syncTask = new CacheSyncTask();
		syncTask.activity = this;
		syncTask.execute();

		// scroll to the list position saved when the activity was paused
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			// listIndex comes from the activity's own preferences, written by
			// savePlaybackPosition, and is 0 when never saved.
			int position = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(position);
			}
		}
		

		if (playlist != null) {
			if (audioService != null) {
				if (autoPlayTrack >= 0) {
					boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					// Auto-play starts only when the service is stopped or is paused on another
					// playlist; for example, a service that is playing leaves its track playing.
					// The request is consumed either way.
					if (audioService.isStopped()	|| (audioService.isPaused() && !playingPlaylist)) {
						playTrackAt(autoPlayTrack);
					}
					autoPlayTrack = -1;
					reloadPending = false;
					
				} else if (reloadPending) {
					boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					if (audioService.isStopped()	|| (audioService.isPaused() && !playingPlaylist)) {
						playTrackAt(0);
					}
					reloadPending = false;
					
				}
			}
		}
	}

	/**
	 * Returns the {@link SharedPreferences} file that holds the shuffle and repeat modes.
	 * @return a {@link SharedPreferences} instance.
	 */
	private SharedPreferences getPrefs() {
        // A named preferences file holding REPEAT_MODE and PLAYLIST_MODE; the list position lives
        // in the separate getPreferences file.
        return getSharedPreferences("com.ElnoBex.djmundur.alonalon.AudioActivity", Context.MODE_PRIVATE);
	}
	
	private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode savedValue = null;
        if (prefs != null) {
        	// A missing key reads as OFF, and valueOf never returns null, so the fallback chain
        	// below runs only when getPrefs returns null; a stored name matching no constant makes
        	// valueOf throw.
        	savedValue = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (savedValue == null) {
        	if (playlist != null) {
        		savedValue = playlist.repeatMode;
        	} else if (audioService != null) {
				savedValue = audioService.getRepeatMode();
			} else {
        		savedValue = Playlist.RepeatMode.OFF;
        	}
        }
		return savedValue;
	}

	private Playlist.PlaylistOrder getSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.PlaylistOrder savedValue = null;
        if (prefs != null) {
        	// Same scheme as the repeat mode, with SEQUENTIAL as the value for a missing key.
        	savedValue = Playlist.PlaylistOrder.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlaylistOrder.SEQUENTIAL.name()));
        }
        if (savedValue == null) {
        	if (playlist != null) {
        		savedValue = playlist.shuffleMode;
        	} else if (audioService != null) {
				savedValue = audioService.getShuffleMode();
			} else {
        		savedValue = Playlist.PlaylistOrder.SEQUENTIAL;
        	}
        }
		return savedValue;
	}

	/**
	 * save the current list position and playlist state
	 */
	private void savePlaybackPosition() {
		// Nothing is saved until the layout manager exists; the player state and current index are
		// stored beside the list position only when there is a playlist.
		if (layoutManager != null) {
	        int listPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
	        if (listPosition == -1) {// occurs when no item is completely visible
	        	listPosition = 0;
	        }
	    	SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
	    	if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", listPosition);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
	    	}
		}
	}

	/**
	 * Determines whether the audio service is currently playing the playlist.
	 * @return true if the service's playlist is the same as the current playlist, false in all other cases
	 */
	private boolean isPlayingPlaylist() {
		return ((audioService != null) && (playlist != null)) && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Determines whether the device has a phone radio.
	 * @return true if the phone type is known and not none, or if no TelephonyManager is available
	 */
	private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}
	
	private boolean canWriteSettings() {
		// Below API level 23 there is no canWrite check and true is returned.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else return true;	
	}

	/**
	 * Shows the refreshing state of the refresh item, or remembers to do so once the item exists.
	 */
	private void showRefreshing() {
		// Without the menu item the request is kept in refreshPending, which onCreateOptionsMenu
		// applies once the item exists.
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
			refreshPending = false;
		} else {
			refreshPending = true;
		}
	}

	/**
	 * Ensures the standard image is shown.
	 */
	private void hideRefreshing() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
		}
		// refreshPending is cleared even without an item, so a later menu build shows no spinner.
		refreshPending = false;
	}

	/**
	 * Displays the specified message in a short toast, reusing the same toast.
	 * @param message a String containing the message to display
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			// One Toast is made on first use and reused, so a quick series of messages replaces
			// its text instead of queueing new toasts.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Updates the UI to reflect the current track and playback position.
	 * Shows pause instead of play if the device is playing.
	 */
	@SuppressWarnings("deprecation")
	private void updatePlayerUi() {
		// The seek bar is looked up on every call, which restores it after onStop nulls the field.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if ((audioService != null) && isPlayingPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());

					// The title is taken from the service only when no view is cached, no text was
					// set or the no-track text shows, so a status such as an error message stays.
					if ((trackTitleText == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					
					int seekBarPosition = audioService.getCurrentPosition();
					if (seekBarPosition != -1) {
						seekBar.setProgress(seekBarPosition);
						setCurrentTimeText(TimeFormat.format(seekBarPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					int totalTime = audioService.getDuration();
					String totalTimeText = "0:00";
					if (totalTime != -1) {
						totalTimeText = TimeFormat.format(totalTime);
					}
					setTotalTimeText(totalTimeText);
	
					// Starts the once-per-second progress chain only while the service is playing.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
					
				} else {
					seekBar.setProgress(0);
				}

				// A new listener is set on each call; only user drags seek, and only while the
				// service still plays this playlist, but the time text follows the drag either
				// way.
				seekBar.setOnSeekBarChangeListener(
					new SeekBar.OnSeekBarChangeListener() {
						@Override
						public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
							if (fromUser && (audioService != null)) {
								// make sure we're still playing this playlist
								if (isPlayingPlaylist()) {
									audioService.seekTo(progress);
								}
								setCurrentTimeText(TimeFormat.format(progress));
							}
						}
						@Override
						public void onStartTrackingTouch(SeekBar seekBar) {
						}
						@Override
						public void onStopTrackingTouch(SeekBar seekBar) {
						}
					});

				updatePlayPauseButtons(audioService.isPlaying());
	
			} else {
				// Not playing this playlist: the bar is disabled and reset, both times show 0:00,
				// the title shows the no-track text, blinking stops and every row is redrawn.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				
				// show play symbol
				updatePlayPauseButtons(false);
				// clear current time
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
	
				stopBlinking();
				
				RecyclerView.Adapter adapter = recycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
	
	/**
	 * Hands the current playlist to the PlaylistManager and starts saving it.
	 */
	private void savePlaylist() {
    	Intent intent = new Intent("com.ElnoBex.djmundur.alonalon.Audio543875.PlaylistManager.action.SAVE", null, this, Audio543875_PlaylistManager.class);
    	intent.putExtra("com.ElnoBex.djmundur.alonalon.PlaylistManager.extra.FILENAME", "Audio543875_playlist.json");

    	// The intent carries only the file name, so the playlist reaches the service through
    	// setCurrentPlaylist, set before the service starts.
    	Audio543875_PlaylistManager.setCurrentPlaylist(playlist);
    	startService(intent);
	}

	/**
	 * Builds a textual description of the track from the {@link AudioItem AudioItem's} title and,
	 * if available, album, artist and year fields.
	 * @param item the track whose description should be built
	 * @return the "listening to" text for the item, or "" when it has neither title nor uri
	 */
	private String buildTrackDescription(AudioItem item) {
		// The title is followed by whichever of album, artist and year exist. For example, title
		// "Song", album "Hits" and year "1999" give "Song (Hits, 1999)". Links append the uri
		// after a space. With no title only the uri is used. A non-empty result is wrapped in the
		// "listening to" text; an empty one stays empty, so the caller falls back to the app label.
		String trackDescription = "";
		if (item != null) {
			String title = item.title;
			if ((title != null) && (title.length() > 0)) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasAlbum || hasArtist || hasYear) {
					String metadata = title + " ("; 
					if (hasAlbum) {
						metadata += album;
						if (hasArtist) {
							metadata += ", " + artist;
						}
						if (hasYear) {
							metadata += ", " + year;
						}
						
					} else if (hasArtist) {
						metadata += artist;
						if (hasYear) {
							metadata += ", " + year;
						}
						
					} else if (hasYear) {
						metadata += year;
					}
					title = metadata + ")"; 
				}
				
				if (item.isLink()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item.uri; 
				}
				
				
				trackDescription = title;
				
			} else {
				String url = item.uri;
				if ((url != null) && (url.length() > 0)) {
					trackDescription = item.uri;
				}
			}
		}
		
		if (trackDescription.length() > 0) {
			trackDescription = getString(R.string.listening_to, trackDescription);
		}
		
		return trackDescription;
	}

	private void stopBlinking() {
		// Nothing happens until currentTimeText has been looked up; stopping leaves the time
		// visible whatever phase the blink was in.
		if ((blinker != null) && (currentTimeText != null)) {
			blinker.stop();
			currentTimeText.setVisibility(TextView.VISIBLE);
		}
	}

	private void handleStoragePermission(int requestType, int trackIndex) {
		// The request is stored first so onRequestPermissionsResult can finish it; the request
		// type also serves as the permission request code.
		pendingRequestType = requestType;
		pendingTrackIndex = trackIndex;

		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// When Android asks for a rationale, the explanation dialog comes first and its OK
			// requests the permission; otherwise the permission is requested at once.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									// user clicked Cancel
									case DialogInterface.BUTTON_NEGATIVE:
										pendingRequestType = -1;
										pendingTrackIndex = -1;
										break;
									// user clicked OK
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Audio543875.this,	new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestType);
										break;
									default:
										pendingRequestType = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestType = -1;
								pendingTrackIndex = -1;
							}
						});

			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
			}

		} else {
			// Already granted: the sound is set now and the stored request cleared.
			switch (requestType) {
				case 1:
					setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRequestType = -1;
			pendingTrackIndex = -1;
		}

	}

    /**
     * Starts the PlaylistManager service on the activity's behalf to load the saved playlist.
     * @param maxSavedAge a long value specifying the maximum length of time
     * 		 after which the saved playlist should be treated as stale
     */
    private void startPlaylistLoad(long maxSavedAge) {
	    // The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, handled by
	    // PlaylistManagerReceiver.
	    Intent intent = new Intent("com.ElnoBex.djmundur.alonalon.Audio543875.PlaylistManager.action.LOAD", null, this, Audio543875_PlaylistManager.class);
	    intent.putExtra("com.ElnoBex.djmundur.alonalon.PlaylistManager.extra.FILENAME", "Audio543875_playlist.json");
	    intent.putExtra("com.ElnoBex.djmundur.alonalon.PlaylistManager.extra.MAX_AGE_MILLISECS", maxSavedAge);
	    startService(intent);
	}
    
    private void applyToolbarColors(int secondaryColor) {
    	// remember explicitly-set colors
    	if (secondaryColor == -1) {
			// -1 takes the accent from the primary color of the toolbar theme when the theme
			// attribute resolves; otherwise the accent keeps its last value. Any other value is
			// used directly.
			int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (resId != 0) {
	    		accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, resId));
			}
    	} else {
    		accentColor = secondaryColor;
    	}
	    // iconColor starts as the accent and is replaced by the theme's secondary color, with the
	    // accent given as its fallback, when the toolbar theme resolves.
	    iconColor = accentColor;

		int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (resId != 0) {
	    	iconColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, resId), accentColor);
		}
		
    	// Play, pause, previous and next and the title and time texts use the accent; the shuffle
    	// and repeat indicators use iconColor.
    	ImageView image = (ImageView) findViewById(R.id.play);
    	if (image != null) {
    		image.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
    	}
    	image = (ImageView) findViewById(R.id.pause);
    	if (image != null) {
    		image.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
    	}

    	TextView textView = (TextView) findViewById(R.id.track_title);
    	if (textView != null) {
    		textView.setTextColor(accentColor);
    	}
    	textView = (TextView) findViewById(R.id.time_current);
    	if (textView != null) {
    		textView.setTextColor(accentColor);
    	}
    	
    	image = (ImageView) findViewById(R.id.prev);
    	if (image != null) {
    		image.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
    	}
    	image = (ImageView) findViewById(R.id.next);
    	if (image != null) {
    		image.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
    	}
    	
        ImageView indicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            indicator.setColorFilter(iconColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            indicator.setColorFilter(iconColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

    	textView = (TextView) findViewById(R.id.time_total);
    	if (textView != null) {
    		textView.setTextColor(accentColor);
    	}

    }
}
