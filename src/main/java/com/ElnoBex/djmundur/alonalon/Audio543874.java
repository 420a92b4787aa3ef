/*
 * Shows a playlist of audio tracks in a RecyclerView above a bar of playback controls. Playback is
 * driven through a bound AudioService, downloads through AudioCacheService, and playlist loading,
 * expanding and saving through the Audio543874_PlaylistManager service; every service is commanded
 * with start intents and answers through local broadcasts. onCreate wires the controls and builds
 * the playlist, or asks the manager to load it. onStart binds to the audio service and registers
 * three receivers, and onStop undoes both. The activity's playlist and the service's playlist are
 * reconciled on connect and on every load, and the UI follows the service only while
 * isPlayingPlaylist holds. Shuffle and repeat modes live in app-wide preferences, and the scroll
 * index lives in per-activity preferences.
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
import java.lang.ref.WeakReference;

/**
 * Audio543874 Activity:
 *   Code for an audio player.
 */
@SuppressWarnings("unchecked")
public class Audio543874 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextMenuListener
{
	/** Identifier for showing dialog - track info. */
	private static final int DIALOG_TRACK_INFO = 2;
	/** Identifier for showing dialog - loading track info. */
	private static final int DIALOG_LOADING_TRACK_INFO = 3;

	/** Key for the flag whether the track info dialog is showing. */
	private static final String DIALOG_KEY_TRACK_INFO = "ShowingTrackInfo";
	/** Key for loading track info dialog. */
	private static final String DIALOG_KEY_LOADING_TRACK_INFO = "GettingTrackInfo";

	/** Context menu group: set as ringtone. */
	private static final int RINGTONE_CONTEXT_ITEM = 1;
	/** Context menu group: set as notification sound. */
	private static final int NOTIFICATION_SOUND_CONTEXT_ITEM = 2;
	/** Context menu group: set as alarm sound. */
	private static final int ALARM_SOUND_CONTEXT_ITEM = 3;
	/** Context menu group: share selected item. */
	private static final int SHARE_AUDIO_CONTEXT_ITEM = 4;
	/** Context menu group: show track info. */
	private static final int TRACK_INFO_CONTEXT_ITEM = 6;
	/** Context menu group: download the item and play it when done. */
	private static final int PLAY_CACHED_CONTEXT_ITEM = 11;
	/** Context menu group: download the item. */
	private static final int DOWNLOAD_CONTEXT_ITEM = 12;
	/** Context menu group: cancel the item's download. */
	private static final int CANCEL_DOWNLOAD_CONTEXT_ITEM = 13;
	/** Context menu group: start playing a track. */
	private static final int START_TRACK_CONTEXT_ITEM = 14;
	/** Context menu group: start playing a stream. */
	private static final int START_STREAM_CONTEXT_ITEM = 15;
	/** Context menu group: pause the current item. */
	private static final int PAUSE_CONTEXT_ITEM = 16;
	/** Context menu group: stop the current item. */
	private static final int STOP_CONTEXT_ITEM = 17;
	/** Context menu group: restart the item from the beginning. */
	private static final int RESTART_CONTEXT_ITEM = 18;
	/** Context menu group: delete the item's cached file. */
	private static final int DELETE_CACHE_CONTEXT_ITEM = 19;

	private static boolean enabled = true;
	/** Helper for parent navigation. */
	private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

	/** Default theme color. */
	int themeColor = -1;

	/** Flag for whether ringtone option is enabled. */
	private boolean ringtoneEnabled = true;
	/** Flag for whether notification sound option is enabled. */
	private boolean notificationSoundEnabled = true;
	/** Flag for whether alarm sound option is enabled. */
	private boolean alarmSoundEnabled = true;
	/** Flag for whether 'share' option is enabled. */
	private boolean shareEnabled = true;
	/** Flag for whether 'share' option appears on toolbar or overflow menu. */
	private boolean shareInToolbar = true;

	/**
	 * Last text passed to setTrackTitle. It is saved as "StatusText" across recreation and
	 * compared with the no_track string to decide whether a Stopped state or an incoming
	 * now-playing text should blank the title.
	 */
	private String statusText;

	/** Helper for showing toast message. */
	private Toast toast = null;

	/**
	 * Each receiver is created and registered in onStart only while its field is null, and onStop
	 * unregisters it and sets the field back to null. A non-null field therefore means
	 * "registered", which prevents a double registration.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	/**
	 * Obtained at the start of onCreate; onStart and onStop both dereference it, so it must exist
	 * before the first onStart.
	 */
	private LocalBroadcastManager localBroadcastManager;

	/** Holder for toolbar background color (for control panel). */
	private int toolbarColor;

	/** Active color, tries to match toolbar foreground. */
	private int activeColor = 0xdfffffff;
	/** Inactive color, tries to match toolbar foreground. */
	private int inactiveColor = 0xdfffffff;

	/** Interface to service that does the audio. */
	private AudioService audioService;
	/** Flag whether service is bound. */
	private boolean serviceBound = false;
	/** Flag whether service is binding. */
	private boolean serviceBinding = false;

	/**
	 * Set when cacheConnection connects. Context-menu actions that find it null fall back to
	 * starting AudioCacheService with an intent instead.
	 */
	private AudioCacheService cacheService;
	private boolean cacheBound = false;
	/**
	 * Cleared when the cache service disconnects; nothing shown here assigns it otherwise.
	 */
	private AudioCacheControl serviceSession;
	/** Background task that syncs cache states with the playlist. */
	private CacheSyncTask cacheSyncTask;

	/** Connection for binding to audio service. */
	private ServiceConnection serviceConnection = new ServiceConnection()
	{
		// Unwraps the service from the binder's weak reference, then reconciles playlists. If the
		// service already holds this same non-empty playlist (isSamePlaylist), the activity adopts
		// the service's instance so both share one object. If the service holds none, it is given
		// the activity's playlist. A pending auto-play then starts. When playlist is still null
		// because the manager has not replied yet, reconciliation and auto-play are left to
		// PlaylistManagerReceiver and refreshPlaylistView.
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// Called when the connection is made.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			// Set before playTrack can run below, so playTrack takes its updatePlaybackUi branch
			// instead of binding a second time.
			serviceBound = true;

			// Uses the freshly set audioService to fill the seek bar, times and buttons. If the
			// service is playing some other playlist, the controls are reset to the idle state
			// instead.
			updatePlaybackUi();
			// A track of this playlist that is paused is signalled by making the current-time
			// label blink.
			if (audioService != null && isPlayingPlaylist() &&
					audioService.getState() == AudioService.PlaybackState.Paused)
			{
				startBlinking();
			}

			if (playlist != null && audioService != null)
			{
				// If service has a playlist, make sure it matches activity's playlist.
				Playlist audioServicePlaylist = audioService.getPlaylist();
				// An empty service playlist is treated the same as none, so the activity's
				// playlist replaces it in the else branch.
				if (audioServicePlaylist != null && audioServicePlaylist.size() != 0)
				{
					// Service has a playlist, so see if it matches activity's playlist.
					if (playlist.isSamePlaylist(audioServicePlaylist))
					{
						// Use the service's playlist.
						playlist = audioServicePlaylist;
						// Whenever the service's playlist is adopted or replaced, the retry count
						// is zeroed and auto-resume turned off. The same pair of steps precedes
						// the play, pause, stop and restart requests elsewhere in the class.
						audioService.errorCount = 0;
						audioService.setAutoResume(false);

						// Update the adapter's reference
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						// The adapter still points at the activity's previous playlist object. It
						// is repointed so the list rows and the service read one shared instance.
						if (adapter != null)
						{
							adapter.setPlaylist(audioServicePlaylist);
						}
					}
				}
				else
				{
					// Service has no playlist, so give it activity's playlist.
					audioService.setPlaylist(playlist);
					audioService.errorCount = 0;
					audioService.setAutoResume(false);
				}

				// autoPlayTrack comes from the launching intent's "AutoPlayTrack" extra and takes
				// priority over autoPlayPending. Both are cleared so auto-play fires once; for
				// example, an extra of 3 starts track 3, after which autoPlayTrack is -1 and
				// autoPlayPending is false.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					// With no explicit track requested, a pending auto-play starts the first
					// track.
					playTrack(0);
					autoPlayPending = false;
				}
			}

			// Update shuffle and repeat indicators.
			updateModeIndicators();
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Only the bound flag is cleared here; audioService keeps its last reference until
			// onDestroy nulls it.
			serviceBound = false;
		}
	};

	/** Connection for binding to audio cache service. */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		// Points the cache service at "audio_cache.dat", then passes the older per-activity file
		// name to mergeAndDelete so its entries are folded into the shared file.
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// Called when the connection is made.
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;

			// Set the service to use a particular cache file.
			cacheService.setCurrentFile("audio_cache.dat");

			String oldFile = "Audio543874_cache.dat";
			cacheService.mergeAndDelete(oldFile);
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio543874.this;
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Clears the bound flag and serviceSession; the cacheService reference itself is kept.
			cacheBound = false;
			serviceSession = null;
		}
	};

	/** For blinking time while paused. */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		// Each tick toggles the current-time label between visible and invisible, and blinkOn
		// holds the visibility to apply on the next tick. stopBlinking forces the label visible
		// after stopping the timer, so a stop between ticks never leaves the time hidden.
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});
	private boolean blinkOn = false;

	/** Handler for posting UI updates. */
	private final Handler handler = new Handler();

	/** For tracking orientation. */
	private int displayRotation = -1;

	/** Used to start a track immediately after loading a playlist. */
	private int autoPlayTrack = -1;

	/** Flag whether playlist can be expanded or not. */
	private boolean playlistExpandable;
	/** Cached flag for start playing immediately after loading. */
	private boolean autoPlayPending;

	/** Whether the activity instance is being retained across a configuration change. */
	private boolean retainingInstance;

	/* Playlist/RecyclerView-related variables. */
	/** Song list. */
	protected RecyclerView recyclerView;
	/** Layout manager for playlist's RecyclerView. */
	protected LinearLayoutManager layoutManager;
	/** Current playlist. */
	private Playlist playlist;
	/** Menu item for refresh list button. */
	private MenuItem refreshMenuItem;
	/** Flag for if we are waiting for refresh menu item's onCreateOptionsMenu before we can start its animation. */
	private boolean startProgressWhenReady;
	/** Whether to show a refresh list button. */
	private boolean needRefreshAction;

	/** Flag for if we are currently showing a dialog for track info. */
	boolean showingTrackInfo;
	/** Cached TrackInfo variables. */
	int trackInfoScrollY;
	/**
	 * These strings feed onPrepareDialog, where each section of the track-info dialog is hidden
	 * when its string is null or empty. onSaveInstanceState writes them out and onCreate reads
	 * them back, so an open dialog keeps its content across rotation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/** Cached AudioItem to use for showing a dialog for track info. */
	AudioItem trackInfoItem;
	/** AsyncTask to get track info. */
	TrackInfoLoader trackInfoTask;
	/** Cached last bad URL, to avoid retrying it for track info. */
	volatile String lastBadHtml;
	/** View for track info. */
	private View trackInfoView;

	/** Which sound request we are handling (ringtone, notification, alarm). */
	private int ringtoneType = -1;

	/** The track that is waiting for a permission in order to
	 * set as ringtone/notification sound/alarm sound. */
	private int pendingTrackIndex = -1;

	/** The player type to use. */
	private PlayerType playerType = PlayerType.STREAM;

	/* General UI-related variables. */
	/** Play button. */
	private ImageButton playButton;
	/** Pause button. */
	private ImageButton pauseButton;
	/** Seekbar for audio. */
	private SeekBar seekBar;
	/** Runnable for updating time on seekbar. */
	private Runnable progressRunnable = new Runnable()
	{
		// Polls the service once a second while it reports isPlaying. The repost happens only
		// inside that check, so the chain ends by itself when playback pauses or stops.
		// updatePlaybackUi starts the chain.
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int currentPosition = audioService.getCurrentPosition();
					// getCurrentPosition returns -1 when no position is known. The bar is then
					// given -1, which SeekBar clamps to its minimum, and the label shows 0:00.
					if (currentPosition != -1)
					{
						seekBar.setProgress(currentPosition);
						setCurrentTime(TimeFormat.format(currentPosition));
					}
					else
					{
						seekBar.setProgress(currentPosition);
						setCurrentTime("0:00");
					}

					// Schedule update again in a bit if still playing.
					if (audioService.isPlaying())
					{
						// Reposted on the seek bar's own queue with a 1000 ms delay, which gives
						// one label update per second of playback.
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};
	/** Label showing time of current track. */
	private TextView currentTimeView;
	/** Label showing total length of current track. */
	private TextView totalTimeView;
	/** Label showing title of current track. */
	private TextView trackTitleView;

	/**
	 * Finds the audio list, and sets the adapter (and ultimately, listener for clicking on an item).
	 */
	private void refreshPlaylistView()
	{
		// Returns at once when called before onCreate has found the RecyclerView.
		if (recyclerView == null)
		{
			return;
		}

		// The adapter is created only once. Later calls just repoint it at the new playlist
		// object, so reloads and expansions keep the same adapter and its listeners.
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(Audio543874.this, Audio543874.this, Audio543874.this,
					playlist, R.layout.audio_list_row_audio543874));
		}
		else
		{
			// Update the adapter's reference
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}
		cacheSyncTask = new CacheSyncTask();
		cacheSyncTask.activity = Audio543874.this;
		cacheSyncTask.execute();

		// Restore scroll position to last position user was at.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			// listIndex is written by savePlaybackState as the first fully visible row, and
			// defaults to 0 when nothing was saved. A reopened or reloaded list therefore scrolls
			// back to where the user was.
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}

		if (playlist != null)
		{
			// Auto-play is resolved here only when the service is already bound; otherwise
			// onServiceConnected resolves it later.
			if (audioService != null)
			{
				// An explicit track wins over autoPlayPending. The track starts only if the
				// service is stopped, or is paused on a different playlist; a service that is
				// playing, or is paused on this same playlist, is left alone. autoPlayTrack is
				// reset in every case, so it fires at most once.
				if (autoPlayTrack >= 0)
				{
					boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					if (audioService.isStopped())
					{
						// if not playing anything, start the auto playing track immediately
						playTrack(autoPlayTrack);
					}
					else if (audioService.isPaused() && !playingPlaylist)
					{
						// paused and not playing this playlist - start the auto play track
						playTrack(autoPlayTrack);
					}

					// Play the auto-play track only once.
					autoPlayTrack = -1;
				}
				else if (autoPlayPending)
				{
					boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					if (audioService.isStopped())
					{
						// if not playing anything, start the first track immediately
						playTrack(0);
					}
					else if (audioService.isPaused() && !playingPlaylist)
					{
						// paused and not playing this playlist - start the first track immediately
						playTrack(0);
					}
				}
				else
				{
					// Nothing is pending, so the method returns without touching autoPlayPending.
					return;
				}

				// Reached after either auto-play branch, so the pending flag is cleared whether or
				// not a track actually started.
				autoPlayPending = false;
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle inState)
	{
		super.onRestoreInstanceState(inState);
	}

	/**
	 * Only expandable playlists are rechecked when the activity comes back into view. EXPANDED
	 * status starts a fresh expansion, and SAVED loads the saved file with a maximum age of
	 * 86400000 ms, that is 24 hours.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		// If playlist can be expanded, see if it needs refreshing.
		if (playlistExpandable)
		{
			AdHelper.refresh();

			PlaylistStatus status = Audio543874_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				// We have a saved playlist, so load it.
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	/**
	 * Persists the scroll index and playback state on every pause, then clears retainingInstance.
	 * onRetainCustomNonConfigurationInstance sets that flag to true during a configuration change.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();

		savePlaybackState();

		retainingInstance = false;
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * The framework calls this only when the activity is recreated for a configuration change, so
	 * the flag marks that the coming teardown is a recreation.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Note that we are retaining instances.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves everything onCreate needs to rebuild the track-info dialog and the refresh state: the
	 * item whose info is being fetched, the last bad URL, the dialog flag with its scroll offset,
	 * the cached info strings, the refresh-animation flags and the status text. Each key must
	 * match the one read back in onCreate.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// trackInfoItem is non-null only while info is being fetched. When it is restored,
		// onCreate counts it as a track-info restore, which changes the maximum age it passes to
		// loadPlaylist.
		if (trackInfoItem != null)
		{
			outState.putParcelable(DIALOG_KEY_LOADING_TRACK_INFO, trackInfoItem);
		}

		// The same key string is read back into lastBadHtml in onCreate; the two spellings are the
		// only link between them.
		outState.putString("LastBad7Html", lastBadHtml);

		// For orientation change and other config changes, persist showing dialog and cache values for dialog.
		outState.putBoolean(DIALOG_KEY_TRACK_INFO, showingTrackInfo);
		// The live scroll offset is read only while the dialog is showing. Otherwise no
		// "TrackInfoScrollY" entry is written, and onCreate falls back to 0.
		if (showingTrackInfo && trackInfoView != null)
		{
			// Save scroll position so the dialog can be restored at the same position.
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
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

		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	/**
	 * Converts an AudioItem to user-friendly text representation.
	 * @param audioItem the AudioItem to display.
	 * @return the user-friendly text representation.
	 */
	private String getNowPlayingText(AudioItem audioItem)
	{
		// Builds "title (album, artist, year)" from whichever parts are non-empty, appends the URL
		// when the item has a shareable one, and wraps the result in the listening_to string. For
		// example, title "Song", artist "A", year "1999" and no album give "Song (A, 1999)", and a
		// shareable URL u then gives "Song (A, 1999) u". Without a title the bare URL is used;
		// with neither, the result is empty.
		String text = "";

		if (audioItem != null)
		{
			String title = audioItem.title;
			if (title != null && title.length() > 0)
			{
				// Append album, artist or year info (any or all) to title, if any.
				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.year;

				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);

				if (hasAlbum || hasArtist || hasYear)
				{
					String extra = " (";
					if (hasAlbum)
					{
						extra += album;
						if (hasArtist)
						{
							extra += ", " + artist;
						}
						if (hasYear)
						{
							extra += ", " + year;
						}
					}
					else if (hasArtist)
					{
						extra += artist;
						if (hasYear)
						{
							extra += ", " + year;
						}
					}
					else if (hasYear)
					{
						extra += year;
					}
					extra += ")";
					title += extra;
				}

				// Append URL too.
				if (audioItem.isLink())
				{
					// This branch is reached only with a non-empty title, so a single space always
					// separates the title from the URL.
					text = ((title.length() > 0) ? (title + " ") : title) + audioItem.uri;
				}
				else
				{
					text = title;
				}

			}
			else
			{
				String url = audioItem.uri;
				if (url != null && url.length() > 0)
				{
					// Just use URL as text.
					text = audioItem.uri;
				}
			}
		}

		// An empty text, as for a null item, is returned as is, so the caller falls back to the
		// app label.
		return text.length() > 0 ? getString(R.string.listening_to, text) : "";
	}

	/**
	 * Sets selected track as system ringtone, notification or alarm.
	 * @param ringtoneType sound request: 1 ringtone, 2 notification sound, 3 alarm sound.
	 * @param trackIndex index of track to apply as ringtone.
	 */
	private void applySoundWithPermission(int ringtoneType, int trackIndex)
	{
		// Records the request first, so the rationale dialog and onRequestPermissionsResult know
		// which track and sound type to apply. ringtoneType also serves as the permission request
		// code: 1, 2 and 3 map back in onRequestPermissionsResult to TYPE_RINGTONE,
		// TYPE_NOTIFICATION and TYPE_ALARM.
		this.ringtoneType = ringtoneType;
		this.pendingTrackIndex = trackIndex;

		// Set sound if permission already granted.
		if (ContextCompat.checkSelfPermission(Audio543874.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED)
		{
			// When the system says a rationale is due, a dialog explains the request first, and
			// only its positive button actually asks for the permission.
			if (ActivityCompat.shouldShowRequestPermissionRationale(Audio543874.this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// Explain why we need save file permission.
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
				{
					// Any button other than positive, and cancelling the dialog, drop the pending
					// request by resetting both fields to -1.
					@Override
					public void onClick(DialogInterface dialog, int button)
					{
						switch (button)
						{
							case DialogInterface.BUTTON_POSITIVE:
								// Ask for the storage permission.
								ActivityCompat.requestPermissions(Audio543874.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										Audio543874.this.ringtoneType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								// Forget the pending request.
								Audio543874.this.ringtoneType = -1;
								Audio543874.this.pendingTrackIndex = -1;
								break;
							default:
								Audio543874.this.ringtoneType = -1;
								Audio543874.this.pendingTrackIndex = -1;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Forget the pending request.
						Audio543874.this.ringtoneType = -1;
						Audio543874.this.pendingTrackIndex = -1;
					}
				};
				showPermissionDialog(getString(R.string.file_save_permission_request),
						listener, cancelListener);
			}
			else
			{
				// Request the storage permission.
				ActivityCompat.requestPermissions(Audio543874.this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
			}
		}
		else
		{
			// Permission already granted.
			switch (ringtoneType)
			{
				// The permission is already granted, so the numeric request type is translated to
				// the matching RingtoneManager constant and applied at once; an unknown value does
				// nothing.
				case 1:
					setItemAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setItemAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setItemAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}

			// Remove any info for the last sound we were setting since it is now set.
			this.ringtoneType = -1;
			// Both fields at -1 means no sound request is pending, which is what onActivityResult
			// checks before retrying.
			this.pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the playlist from JSON.
	 * @param maxAgeMillis maximum age in milliseconds of the saved playlist before it is refreshed.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		// Starts the manager with a LOAD action, the playlist file name and the maximum age.
		// Results come back as PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR broadcasts, which
		// PlaylistManagerReceiver handles; a NOT_LOADED reply leads to an expansion.
		Intent intent = new Intent("com.ElnoBex.djmundur.alonalon.Audio543874.PlaylistManager.action.LOAD", null,
				this, Audio543874_PlaylistManager.class);
		intent.putExtra("com.ElnoBex.djmundur.alonalon.PlaylistManager.extra.FILENAME", "Audio543874_playlist.json");
		intent.putExtra("com.ElnoBex.djmundur.alonalon.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Asks the playlist manager service to save the playlist to JSON.
	 */
	private void savePlaylist()
	{
		// The playlist to save is handed over through the static
		// Audio543874_PlaylistManager.setCurrentPlaylist call rather than inside the intent; only the
		// file name travels as an extra.
		Intent intent = new Intent("com.ElnoBex.djmundur.alonalon.Audio543874.PlaylistManager.action.SAVE",
				null, this, Audio543874_PlaylistManager.class);
		intent.putExtra("com.ElnoBex.djmundur.alonalon.PlaylistManager.extra.FILENAME", "Audio543874_playlist.json");
		Audio543874_PlaylistManager.setCurrentPlaylist(this.playlist);
		startService(intent);
	}

	/**
	 * Initializes the TrackInfo variables, and calls showDialog.
	 * @param audioItem the AudioItem whose track info we want to show to user.
	 * @param itemResult The Result object containing Shoutcast info, or null if not applicable.
	 */
	void showTrackInfo(AudioItem audioItem, final ItemResult itemResult)
	{
		// Clears the loading state immediately, then does the UI work on the handler, because
		// callbacks from background tasks call this method. The title becomes the static title, or
		// the static title followed by two line separators and the stream's song title when one is
		// reported. Stream status, listener counts and bitrate fill trackInfoShoutcast, while
		// artist, album and year are blanked.
		trackInfoTask = null;
		trackInfoItem = null;

		if (handler != null)
		{
			final AudioItem item = audioItem;

			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					// Dismiss "Checking track info dialog".
					removeDialog(DIALOG_LOADING_TRACK_INFO);

					String shoutcast = "";
					String title = "";

					// Null, or the ItemResult.empty() value compared by identity, means there is
					// no stream info, so only the static title is shown and the stream section
					// stays empty.
					if (itemResult == null || itemResult == ItemResult.empty())
					{
						// No track info at all.
						title = item.title;
					}
					else
					{
						// Display Shoutcast info.
						String lineSep = System.getProperty("line.separator");
						title = itemResult.getSongTitle();
						if (title.length() > 0)
						{
							title = item.title + lineSep + lineSep + title;
						}
						else
						{
							// No Shoutcast title, so just use static one.
							title = item.title;
						}

						// A status of 0 selects the offline label and any other value the online
						// label; each line after it is a formatted count, joined with the platform
						// line separator.
						shoutcast = getString(itemResult.status != 0 ?
										R.string.metadata_status_online :
										R.string.metadata_status_offline) + lineSep +
								getString(R.string.metadata_current_listeners, itemResult.currentListeners,
										itemResult.uniqueListeners) + lineSep +
								getString(R.string.metadata_peak_listeners, itemResult.peakListeners) + lineSep +
								getString(R.string.metadata_max_listeners, itemResult.maxListeners) + lineSep +
								getString(R.string.metadata_bitrate, itemResult.bitrate);
					}

					trackInfoTitle = title;
					trackInfoShoutcast = shoutcast;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;

					// Reset scroll position, since we're showing a new track.
					trackInfoScrollY = 0;
					// Record that we are now actually showing the dialog.
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					hasNewBadHtml(item.uri);
				}
			});
		}
	}

	/** Forgets the pending track info lookup. */
	static void clearTrackInfoLoading(Audio543874 activity)
	{
		activity.trackInfoTask = null;
		activity.trackInfoItem = null;
	}

	/** Shows a new track's info from the top. */
	static void refreshTrackInfo(Audio543874 activity)
	{
		activity.trackInfoScrollY = 0;
	}

	/** Nothing to set up before dialog 2 is shown. */
	static void prepareTrackInfoDialog(Audio543874 activity)
	{
	}

	/**
	 * Returns shuffle mode stored in app's shared preferences.
	 * @return the shuffle mode user last used for playlists.
	 */
	private Playlist.PlaylistOrder getShuffleMode()
	{
		// Reads "PLAYLIST_MODE" from app-wide preferences, with SEQUENTIAL's name as the default,
		// so the result is non-null whenever the preferences object exists. The fallback chain of
		// playlist, then service, then SEQUENTIAL is reached only if getAppPreferences returns
		// null. valueOf throws IllegalArgumentException when the stored name does not match a
		// PlaylistOrder constant.
		SharedPreferences prefs = getAppPreferences();
		Playlist.PlaylistOrder shuffleMode = null;
		if (prefs != null)
		{
			shuffleMode = Playlist.PlaylistOrder.valueOf(
					prefs.getString("PLAYLIST_MODE", /* default */ Playlist.PlaylistOrder.SEQUENTIAL.name()));
		}

		//noinspection ConstantConditions
		if (shuffleMode == null)
		{
			if (playlist != null)
			{
				shuffleMode = playlist.shuffleMode;
			}
			else
			{
				if (audioService != null)
				{
					shuffleMode = audioService.getShuffleMode();
				}
				else
				{
					shuffleMode = Playlist.PlaylistOrder.SEQUENTIAL;
				}
			}
		}

		return shuffleMode;
	}

	/**
	 * Returns repeat mode stored in app's shared preferences.
	 * @return the repeat mode user last used for playlists.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		// Same lookup as getShuffleMode, using the "REPEAT_MODE" key with OFF as the default.
		SharedPreferences prefs = getAppPreferences();
		Playlist.RepeatMode repeatMode = null;
		if (prefs != null)
		{
			repeatMode = Playlist.RepeatMode.valueOf(
					prefs.getString("REPEAT_MODE", /* default */ Playlist.RepeatMode.OFF.name()));
		}

		//noinspection ConstantConditions
		if (repeatMode == null)
		{
			if (playlist != null)
			{
				repeatMode = playlist.repeatMode;
			}
			else
			{
				if (audioService != null)
				{
					repeatMode = audioService.getRepeatMode();
				}
				else
				{
					repeatMode = Playlist.RepeatMode.OFF;
				}
			}
		}

		return repeatMode;
	}

	/**
	 * Saves list index and playlist state.
	 */
	private void savePlaybackState()
	{
		// Does nothing before onCreate has created the layout manager. Example: with rows 4 to 9
		// fully on screen, listIndex becomes 4, which refreshPlaylistView later scrolls back to.
		if (layoutManager != null)
		{
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();

			// NO_POSITION, meaning no row is fully visible (for instance an empty list), is stored
			// as 0.
			if (index == RecyclerView.NO_POSITION)
			{
				index = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", index);
					// Save playlist state.
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					// commit writes synchronously, so the values are on disk before onPause
					// returns.
					editor.commit();
				}
			}
		}
	}

	/**
	 * Sets current time indicator.
	 * @param timeString the text representation of the time to show next to seek bar.
	 */
	private void setCurrentTime(String timeString)
	{
		// The view is looked up lazily and then cached. onStop clears trackTitleView and seekBar
		// but not this one.
		if (currentTimeView == null)
		{
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null)
		{
			currentTimeView.setText(timeString);
		}
	}

	/**
	 * Sets total time indicator.
	 * @param timeString the text representation of the time to show next to seek bar.
	 */
	private void setTotalTime(String timeString)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}

		if (totalTimeView != null)
		{
			totalTimeView.setText(timeString);
		}
	}

	/**
	 * Shows the track title that is currently playing.
	 * @param trackTitle the title of the track currently playing.
	 */
	private void setTrackTitle(String trackTitle)
	{
		// statusText is updated even when the view is missing, so the text still reaches
		// onSaveInstanceState and the no_track comparisons elsewhere.
		statusText = trackTitle;

		if (trackTitleView == null)
		{
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null)
		{
			trackTitleView.setText(trackTitle);
		}
	}

	/**
	 * Starts the playlist expand process in the playlist manager service and shows the
	 * refresh animation.
	 */
	private void expandPlaylist()
	{
		// Builds the playlist description (source, AUTOMATIC expand mode, the stored shuffle and
		// repeat modes, owner class) and hands it to the manager class directly. The intent
		// carries the ids of the four resource arrays that onCreate also uses to build a
		// non-expandable playlist, plus the file name and a save-after-expanding flag. The refresh
		// animation starts now, and the PLAYLIST_EXPANDED broadcast or the ERROR_EXPANDING status
		// stops it.
		Intent intent = new Intent("com.ElnoBex.djmundur.alonalon.Audio543874.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio543874_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.path = "Audio543874/playlist_985371_417767_543874";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio543874_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.ElnoBex.djmundur.alonalon.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio543874_track_files);
		intent.putExtra("com.ElnoBex.djmundur.alonalon.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio543874_track_titles);
		intent.putExtra("com.ElnoBex.djmundur.alonalon.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio543874_track_descriptions);
		intent.putExtra("com.ElnoBex.djmundur.alonalon.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio543874_track_types);
		intent.putExtra("com.ElnoBex.djmundur.alonalon.PlaylistManager.extra.FILENAME", "Audio543874_playlist.json");
		intent.putExtra("com.ElnoBex.djmundur.alonalon.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		startRefreshAnimation();
	}

	/**
	 * Returns SharedPreferences for this app.
	 * @return This app's SharedPreferences object.
	 */
	private SharedPreferences getAppPreferences()
	{
		// Opened by a fixed name, so the shuffle and repeat modes stored here are shared beyond
		// this activity. getPreferences(MODE_PRIVATE), used for listIndex, is per activity.
		return getSharedPreferences("com.ElnoBex.djmundur.alonalon.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Saves shuffle_mode to app's shared preferences.
	 * @param shuffleMode the shuffle mode user chose for playlists.
	 */
	private void setShuffleMode(Playlist.PlaylistOrder shuffleMode, String toastMessage)
	{
		// Set playlist's shuffle mode.
		if (playlist != null)
		{
			// Applies the mode to the activity's playlist and then, separately, to the service's
			// copy. For SHUFFLE the activity list is reshuffled here.
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.PlaylistOrder.SHUFFLE)
			{
				playlist.shuffle();
			}
		}

		// Set cached playlist's shuffle mode in service as well.
		Playlist serviceCachedPlaylist = (audioService != null)? audioService.getPlaylist() : null;
		if (serviceCachedPlaylist != null)
		{
			serviceCachedPlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.PlaylistOrder.SHUFFLE)
			{
				// The service's copy takes the activity's shuffle order, so both lists step
				// through tracks alike. It reshuffles on its own only when there is no activity
				// playlist or the copy reports failure.
				if (playlist == null || !serviceCachedPlaylist.copyShuffleOrderFrom(playlist))
				{
					serviceCachedPlaylist.shuffle();
				}
			}
		}

		// Update the indicator.
		updateShuffleIndicator(shuffleMode);

		// The mode is persisted last. getShuffleMode reads it back, so the indicator, the options
		// menu and later playlist loads all follow the stored value.
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		// Menu selections pass null, so only indicator taps show a toast.
		if (toastMessage != null && toastMessage.length() > 0)
		{
			showToast(toastMessage);
		}
	}

	/**
	 * Saves repeat_mode to app's shared preferences.
	 * @param repeatMode the loop mode user chose for playlists.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
	{
		// Set audioService's loop.
		if (audioService != null)
		{
			// The service receives the mode through setRepeatMode, while the activity's playlist
			// gets a direct field write; the stored preference below is what getRepeatMode returns
			// later.
			audioService.setRepeatMode(repeatMode);
		}

		// Set playlist's loop mode as well.
		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}

		// Update the indicator.
		updateRepeatIndicator(repeatMode);

		SharedPreferences prefs = getAppPreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0)
		{
			showToast(toastMessage);
		}
	}

	/**
	 * Updates the shuffle indicator in the control area.
	 * @param shuffleMode the current shuffle mode.
	 */
	private void updateShuffleIndicator(Playlist.PlaylistOrder shuffleMode)
	{
		// SEQUENTIAL resets the icon and tints it with inactiveColor. Any other order keeps the
		// current icon and tints it with activeColor.
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null)
		{
			if (shuffleMode == Playlist.PlaylistOrder.SEQUENTIAL)
			{
				// Shuffle is off.
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
			}
			else
			{
				// Shuffle is on.
				shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
			}
		}
	}

	/**
	 * Updates the repeat indicator in the control area.
	 * @param repeatMode the current repeat mode for the track/playlist.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
		{
			int color;
			// OFF uses the plain repeat icon in the inactive tint, ONE_TRACK uses the repeat-one
			// icon in the active tint, and ALL_TRACKS uses the plain icon in the active tint. Any
			// other value gets the plain icon and inactive tint and returns early.
			switch (repeatMode)
			{
				case OFF:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = inactiveColor;
					break;
				case ONE_TRACK:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = activeColor;
					break;
				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					color = activeColor;
					break;
				default:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}

			repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/** Updates both shuffle and repeat indicators from the saved modes. */
	private void updateModeIndicators()
	{
		// Both indicators follow the stored preferences rather than the current playlist's fields.
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * Returns the analytics event name for this activity type.
	 * @return "audio_event"
	 */
	private static String getEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return this.getString(R.string.Audio543874_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return navigationHelper.isParentReachable(this, "material");
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * These are legacy managed dialogs. The framework calls this method once per id and caches the
	 * dialog, calls onPrepareDialog before every showing, and removeDialog discards the cached
	 * copy. The inflated track-info layout is kept in trackInfoView so that onPrepareDialog and
	 * onSaveInstanceState can reach its views.
	 */
	@Override
	protected Dialog onCreateDialog(int which)
	{
		switch (which)
		{
			case DIALOG_TRACK_INFO:
			{
				// Any button press or a cancel marks the dialog closed, so onSaveInstanceState
				// stops persisting it and it is not shown again after rotation.
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int button)
					{
						showingTrackInfo = false;
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// If user cancels or clicks 'Ok', we consider them done with this dialog.
						showingTrackInfo = false;
					}
				};
				LayoutInflater layoutInflater = LayoutInflater.from(this);
				trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(Audio543874.this)
						.setCancelable(true).
						setView(trackInfoView).
						setPositiveButton(android.R.string.ok, listener).
						setOnCancelListener(cancelListener)
								.create();
			}
			case DIALOG_LOADING_TRACK_INFO:
			{
				// Use progress dialog while track info is being fetched.
				ProgressDialog progressDialog = new ProgressDialog(Audio543874.this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog cancels the running info task with interruption
				// allowed, and clears the item so a later request starts from a clean state.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// If user cancels this dialog, get rid of the AsyncTask.
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(DIALOG_LOADING_TRACK_INFO);
						}
					}
				});
				return progressDialog;
			}
		}

		return super.onCreateDialog(which);
	}

	@Override
	protected void onPrepareDialog(int which, Dialog dialog)
	{
		super.onPrepareDialog(which, dialog);

		switch (which)
		{
			// Each section (artist, album, year, stream info, description) is shown together with
			// its heading and divider only when its cached string is non-empty, and is set to GONE
			// otherwise. A reused dialog therefore never keeps a section left over from another
			// track.
			case DIALOG_TRACK_INFO:
			{
				if (showingTrackInfo && trackInfoView != null)
				{
					TextView trackInfoText = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (trackInfoText != null)
					{
						// An empty or null title falls back to the track_has_no_title string.
						trackInfoText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0)?
								trackInfoTitle : getString(R.string.track_has_no_title));
					}
					// Artist.
					View artistHeadingText = trackInfoView.findViewById(R.id.artist_heading);
					View artistLineView = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (artistHeadingText != null)
							artistHeadingText.setVisibility(View.VISIBLE);
						if (artistLineView != null)
							artistLineView.setVisibility(View.VISIBLE);
						if (artistText != null)
						{
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (artistHeadingText != null)
							artistHeadingText.setVisibility(View.GONE);
						if (artistLineView != null)
							artistLineView.setVisibility(View.GONE);
						if (artistText != null)
							artistText.setVisibility(View.GONE);
					}
					// Album.
					View albumHeadingText = trackInfoView.findViewById(R.id.album_heading);
					View albumLineView = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (albumHeadingText != null)
							albumHeadingText.setVisibility(View.VISIBLE);
						if (albumLineView != null)
							albumLineView.setVisibility(View.VISIBLE);
						if (albumText != null)
						{
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (albumHeadingText != null)
							albumHeadingText.setVisibility(View.GONE);
						if (albumLineView != null)
							albumLineView.setVisibility(View.GONE);
						if (albumText != null)
							albumText.setVisibility(View.GONE);
					}
					// Year.
					View yearHeadingText = trackInfoView.findViewById(R.id.year_heading);
					View yearLineView = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (yearHeadingText != null)
							yearHeadingText.setVisibility(View.VISIBLE);
						if (yearLineView != null)
							yearLineView.setVisibility(View.VISIBLE);
						if (yearText != null)
						{
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (yearHeadingText != null)
							yearHeadingText.setVisibility(View.GONE);
						if (yearLineView != null)
							yearLineView.setVisibility(View.GONE);
						if (yearText != null)
							yearText.setVisibility(View.GONE);
					}
					// Shoutcast.
					View shoutcastHeadingText = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (shoutcastHeadingText != null)
							shoutcastHeadingText.setVisibility(View.VISIBLE);
						if (shoutcastLineView != null)
							shoutcastLineView.setVisibility(View.VISIBLE);
						if (shoutcastText != null)
						{
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (shoutcastHeadingText != null)
							shoutcastHeadingText.setVisibility(View.GONE);
						if (shoutcastLineView != null)
							shoutcastLineView.setVisibility(View.GONE);
						if (shoutcastText != null)
							shoutcastText.setVisibility(View.GONE);
					}
					// Description.
					View descriptionHeadingText = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (descriptionHeadingText != null)
							descriptionHeadingText.setVisibility(View.VISIBLE);
						if (descriptionLineView != null)
							descriptionLineView.setVisibility(View.VISIBLE);
						if (descriptionText != null)
						{
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);

							// Restore the scroll position once the dialog has been laid out.
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								// Posted so the scroll runs after layout, when the ScrollView
								// knows its content height. It is done only when a description
								// exists, since that is the only long section.
								scrollView.post(new Runnable()
								{
									@Override
									public void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if (descriptionHeadingText != null)
							descriptionHeadingText.setVisibility(View.GONE);
						if (descriptionLineView != null)
							descriptionLineView.setVisibility(View.GONE);
						if (descriptionText != null)
							descriptionText.setVisibility(View.GONE);
					}
				}
				break;
			}
			// Preparing the loading dialog is what starts the fetch. Live streams get stream
			// metadata through ShoutcastInfoTask, asset tracks are read from a bundled
			// AssetFileDescriptor, and everything else goes through FileInfoTask. The running
			// task is kept in trackInfoTask so that cancelling or onDestroy can stop it.
			case DIALOG_LOADING_TRACK_INFO:
			{
				final AudioItem item = trackInfoItem;
				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						// A URL equal to lastBadHtml skips the network fetch, and the info is
						// shown straight away with ItemResult.empty().
						if (hasNewBadHtml(item.uri))
						{
							// Fetch Shoutcast info for the live stream.
							trackInfoItem = item;
							ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(new ShoutcastCallback(this, item));
							trackInfoTask = shoutcastTask;
							shoutcastTask.execute(item.uri);
							return;
						}
						showTrackInfo(item, ItemResult.empty());
						return;
					}

					// Both info callbacks hold the activity only weakly, so a finished or
					// destroyed activity ignores late results.
					trackInfoItem = item;
					TrackInfoCallback callback = new TrackInfoCallback(this, item);
					if (item.isAsset())
					{
						// Read metadata from the bundled asset.
						AssetInfoTask assetTask = new AssetInfoTask(callback);
						trackInfoTask = assetTask;
						try
						{
							String fileName = item.uri;
							String folder = (playlist != null) ? playlist.folder : null;
							// The asset path is the folder, a slash and the file name, or just the
							// file name when the folder is null or empty, or when a dialog restored
							// before the playlist is loaded finds no playlist. For example, folder
							// "music" and url "a.mp3" give "music/a.mp3".
							String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
							// openFd throws IOException when the asset cannot be opened as a file
							// descriptor, which leads to the catch below.
							assetTask.execute(getAssets().openFd(path));
							return;
						}
						catch (IOException e)
						{
							// On failure the callback still runs with null info, posted to the
							// handler so it runs after this prepare call returns. It dismisses the
							// loading dialog and shows the static title and description.
							e.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;
							if (handler != null)
							{
								handler.post(new Runnable()
								{
									@Override
									public void run()
									{
										new TrackInfoCallback(Audio543874.this, item).onLoaded(null);
									}
								});
							}
							return;
						}
					}

					// Read metadata from the remote file.
					FileInfoTask remoteTask = new FileInfoTask(callback);
					trackInfoTask = remoteTask;
					remoteTask.execute(item.uri);
					return;
				}

				// With no item to load, for instance after a restore with nothing pending, the
				// loading dialog removes itself on the next handler turn.
				if (handler != null)
				{
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							removeDialog(DIALOG_LOADING_TRACK_INFO);
						}
					});
				}
				break;
			}
		}
	}

	/**
	 * Checks, in order, that external storage is mounted, that a playlist exists, that the index
	 * is valid, that the item is not a live stream, and that telephony is present when a ringtone
	 * is requested; the first failure shows a toast. Only then is SetRingtoneService started with
	 * the item, the playlist's audio folder and the RingtoneManager type. The outcome arrives as a
	 * RINGTONE_SET or ERROR broadcast.
	 */
	private void setItemAsSound(int index, int ringtoneType)
	{
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			// Set selected item as ringtone, using a Service.
			if (playlist != null)
			{
				AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
				if (item != null)
				{
					// Live streams can't be set as a sound.
					if (item.type.isLiveStream())
					{
						Toast.makeText(Audio543874.this,
								getString(R.string.unable_to_set_live_stream,
										getSoundTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
						return;
					}
					// Only the ringtone type needs telephony; notification and alarm sounds are
					// allowed on devices without a phone.
					if (!isTelephonyAvailable() && ringtoneType ==
							RingtoneManager.TYPE_RINGTONE)
					{
						// Device without telephony can't have a ringtone.
						Toast.makeText(Audio543874.this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.ElnoBex.djmundur.alonalon.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.ElnoBex.djmundur.alonalon.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.ElnoBex.djmundur.alonalon.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
				}
				else
				{
					Toast.makeText(Audio543874.this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(Audio543874.this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(Audio543874.this,
					getString(R.string.unable_to_set_no_external_storage,
							getSoundTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Returns user-friendly name for specified RingtoneManager.TYPE_*.
	 * @return The appropriate string resource.
	 */
	private String getSoundTypeName(int ringtoneType)
	{
		int resId;

		// Only the three RingtoneManager types are accepted; any other value throws
		// IllegalArgumentException, so callers must pass TYPE_RINGTONE, TYPE_NOTIFICATION or
		// TYPE_ALARM.
		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return getString(resId);
	}

	/**
	 * Returns true if the device has telephony, so a ringtone can be set.
	 * @return true if user can set ringtone.
	 */
	private boolean isTelephonyAvailable()
	{
		TelephonyManager telephonyManager =
				(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as available. Only a reported PHONE_TYPE_NONE hides
		// the ringtone menu option and blocks setting a ringtone.
		return (telephonyManager == null ||
				telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/** Starts the refresh animation, or remembers to do so once the menu item exists. */
	private void startRefreshAnimation()
	{
		// The menu item does not exist until onCreateOptionsMenu has run. startProgressWhenReady
		// records the request so onCreateOptionsMenu can start the animation once it finds the
		// item, and it is also saved across recreation.
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			startProgressWhenReady = false;
		}
		else
		{
			startProgressWhenReady = true;
		}
	}

	/** Stops the refresh animation. */
	private void stopRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		// Stopping also cancels a deferred start, so a menu created later does not begin
		// animating.
		startProgressWhenReady = false;
	}

	/** Returns true if the app may write system settings. */
	private boolean canWriteSettings()
	{
		// Before API 23 (M) no special grant is needed to write system settings, so true is
		// returned; from M on, Settings.System.canWrite decides.
		if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
			return Settings.System.canWrite(this);
		else
			return true;
	}

	/** Returns true if playlist is the one we're playing (if any). */
	private boolean isPlayingPlaylist()
	{
		// Gate for almost every UI update: broadcasts and controls act on the service only when it
		// holds the same playlist as this activity (isSamePlaylist).
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/** Updates play/pause buttons based on playback status. */
	private void updatePlayPauseButtons(boolean playing)
	{
		// A playing service counts as playing here only for this playlist, so playback started by
		// another activity leaves the play button showing.
		playing = playing && isPlayingPlaylist();
		// Play.
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (playing)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		// Pause.
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (playing)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/** Returns true if the cached file at the given path exists. */
	private boolean isCachedFileAvailable(String path)
	{
		// Checks that the path resolved by the cache service exists on disk. A null or empty path,
		// or no cache service, gives false.
		return cacheService != null && path != null && path.length() > 0
				&& new File(cacheService.getCachePath(path)).exists();
	}

	/**
	 * Sets the playlist index first, then reads the item back through the adapter, so onCreate
	 * must already have set up recyclerView. With a live service reference, the service gets this
	 * playlist and a play intent carrying the index. trackTitleView is cleared so that
	 * updatePlaybackUi replaces the title with the new track's text. If the service is not bound,
	 * the same intent is used to bind it and onServiceConnected refreshes the UI. With no service
	 * reference nothing is started.
	 */
	private void playTrack(int index)
	{
		// Ensure playlist's position matches the one user explicitly chose.
		if (playlist != null)
		{
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioItem = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;

		if (audioItem != null && audioService != null)
		{
			// Make sure the audio service is playing the right list.
			audioService.setPlaylist(playlist);
			audioService.errorCount = 0;
			audioService.setAutoResume(false);

			// Start playing the service at the index.
			Intent intent = new Intent(audioService.getPlayAction(), null,
					this, audioService.getClass());
			intent.putExtra("com.ElnoBex.djmundur.alonalon.extra.TRACK_INDEX", index);
			startService(intent);

			// Reset reference to 'Now Playing' text.
			trackTitleView = null;

			// Binding with the play intent still reaches the same service class, and
			// serviceBinding is set so onStart does not bind again.
			if (!serviceBound)
			{
				serviceBinding = true;
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				// Update the UI immediately.
				updatePlaybackUi();
			}
		}
	}

	/**
	 * Our recycler list's click listener, for when user taps a track.
	 */
	@Override
	public void onTrackClick(int index)
	{
		// A negative index means the adapter had no valid position, so the tap is ignored.
		if (index < 0)
		{
			return;
		}

		playTrack(index);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Our recycler list's context menu listener, for when user long-presses on the list.
	 */
	@Override
	public void onCreateTrackContextMenu(ContextMenu contextMenu, int index)
	{
		// Each option is added with its action constant as the group id and the track index as the
		// item id, and onContextItemSelected reverses that mapping. For an invalid index nothing
		// is added and the menu stays empty.
		if (playlist != null && playlist.isValidIndex(index))
		{
			AudioItem audioItem = playlist.getItem(index);

			if (audioItem != null)
			{
				contextMenu.setHeaderTitle(audioItem.title);
				contextMenu.add(TRACK_INFO_CONTEXT_ITEM, index, 0,
						R.string.audio_context_menu_track_info);
			}
			else
			{
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone option appears only when it is enabled and the device has telephony,
			// matching the check in setItemAsSound.
			if (ringtoneEnabled && isTelephonyAvailable())
			{
				contextMenu.add(RINGTONE_CONTEXT_ITEM, index, 0,
						R.string.audio_context_menu_ringtone);
			}

			if (notificationSoundEnabled)
			{
				contextMenu.add(NOTIFICATION_SOUND_CONTEXT_ITEM, index, 0,
						R.string.audio_context_menu_notification_sound);
			}

			if (alarmSoundEnabled)
			{
				contextMenu.add(ALARM_SOUND_CONTEXT_ITEM, index, 0,
						R.string.audio_context_menu_alarm_sound);
			}

			// Add 'share' option so user can share selected item.
			if (shareEnabled)
			{
				contextMenu.add(SHARE_AUDIO_CONTEXT_ITEM, index, 0,
						R.string.audio_context_menu_share);
			}

			// The cache items by the track's cache state, and the player items by its play state.
			if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
			{
				CacheItem cacheItem = (cacheService != null) ? cacheService.getCacheItem(audioItem.uri) : CacheItem.empty();
				if (cacheItem.downloaded)
				{
					contextMenu.add(DELETE_CACHE_CONTEXT_ITEM, index, 0, R.string.audio_context_menu_remove_from_cache);
				}
				else if (cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING)
				{
					contextMenu.add(CANCEL_DOWNLOAD_CONTEXT_ITEM, index, 0, R.string.audio_context_menu_cancel_download);
				}
				else
				{
					contextMenu.add(PLAY_CACHED_CONTEXT_ITEM, index, 0, R.string.audio_context_menu_download_and_play);
					contextMenu.add(DOWNLOAD_CONTEXT_ITEM, index, 0, R.string.audio_context_menu_download);
				}
			}
			AudioService.PlaybackState state = (isPlayingPlaylist() && playlist.isCurrentIndex(index)) ?
					audioService.getState() : AudioService.PlaybackState.Stopped;
			if (state == AudioService.PlaybackState.Stopped)
			{
				contextMenu.add(START_TRACK_CONTEXT_ITEM, index, 0, R.string.audio_context_menu_play);
			}
			else
			{
				if (state == AudioService.PlaybackState.Paused)
				{
					contextMenu.add(START_STREAM_CONTEXT_ITEM, index, 0, R.string.audio_context_menu_resume);
				}
				else
				{
					contextMenu.add(PAUSE_CONTEXT_ITEM, index, 0, R.string.audio_context_menu_pause);
				}
				contextMenu.add(STOP_CONTEXT_ITEM, index, 0, R.string.audio_context_menu_stop);
				contextMenu.add(RESTART_CONTEXT_ITEM, index, 0, R.string.audio_context_menu_restart);
			}
		}
	}

	/**
	 * Receives track metadata and shows it in the track info dialog.
	 */
	class TrackInfoCallback implements LoadCallback
	{
		/**
		 * Holds the activity weakly so a background info task does not keep a destroyed activity
		 * alive, and drops the result when the activity is gone or finishing.
		 */
		final WeakReference<Audio543874> activityRef;
		final AudioItem item;

		TrackInfoCallback(Audio543874 activity, AudioItem item)
		{
			this.activityRef = new WeakReference<Audio543874>(activity);
			this.item = item;
		}

		@Override
		public void onLoaded(ItemResult info)
		{
			// Get active activity, and make sure it's not being destroyed.
			final Audio543874 activity = activityRef.get();

			if (activity != null && !activity.isFinishing())
			{
				activity.trackInfoTask = null;
				activity.trackInfoItem = null;
				activity.removeDialog(DIALOG_LOADING_TRACK_INFO);

				// Metadata read from the file fills the fields. Null info, from a failed read,
				// falls back to the playlist item's own title and description.
				if (info != null && info != ItemResult.empty())
				{
					activity.trackInfoTitle = info.getSongTitle();
					activity.trackInfoArtist = info.getArtist();
					activity.trackInfoAlbum = info.getAlbum();
					activity.trackInfoYear = info.getYear();
					activity.trackInfoShoutcast = "";
					activity.trackInfoDescription = info.getDescription();
				}
				else
				{
					activity.trackInfoTitle = item.title;
					activity.trackInfoShoutcast = "";
					activity.trackInfoArtist = "";
					activity.trackInfoAlbum = "";
					activity.trackInfoYear = "";
					activity.trackInfoDescription = item.description;
				}

				// Reset scroll position, since we're showing a new track.
				activity.trackInfoScrollY = 0;
				// Record that we are now actually showing the dialog.
				activity.showingTrackInfo = true;
				activity.showDialog(DIALOG_TRACK_INFO);
			}
		}

		@Override
		public void onFailed(Exception e)
		{
			onLoaded(null);
		}
	}

	/**
	 * Checks whether the URL differs from the last known bad one.
	 * @param html the URL to check against the last bad one.
	 * @return True if this URL is not the last bad one.
	 */
	private boolean hasNewBadHtml(String html)
	{
		// Returns false for a null URL and for one equal to lastBadHtml. The field is volatile, so
		// a write made on another thread is seen here.
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * Receives an item's Shoutcast metadata.
	 */
	class ShoutcastCallback implements LoadCallback
	{
		/**
		 * Same weak-reference guard as TrackInfoCallback; a live, non-finishing activity receives
		 * the stream result through showTrackInfo.
		 */
		final WeakReference<Audio543874> activityRef;
		final AudioItem item;

		ShoutcastCallback(Audio543874 activity, AudioItem item)
		{
			this.activityRef = new WeakReference<Audio543874>(activity);
			this.item = item;
		}

		@Override
		public void onLoaded(ItemResult itemResult)
		{
			// Get the activity, and make sure it's not being destroyed.
			final Audio543874 activity = activityRef.get();

			if (activity != null && !activity.isFinishing())
			{
				activity.showTrackInfo(item, itemResult);
			}
		}

		/** A failed fetch marks the URL bad, so it is not fetched again, and shows the static info. */
		@Override
		public void onFailed(Exception e)
		{
			final Audio543874 activity = activityRef.get();
			if (activity != null)
			{
				activity.lastBadHtml = item.uri;
			}
			onLoaded(null);
		}
	}

	/**
	 * Hands a newly loaded playlist to the audio service, keeping the current track and
	 * playback state when the service was playing a matching playlist.
	 */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Hands a newly loaded or expanded list to the service while trying to keep its current
		// track. If the service's list matches the activity's old list, only the playback state is
		// carried over. If it matches neither the old list nor, by isSamePlaylist, the new one, the
		// service is left untouched.
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				// Called before each matches check; the comparison below depends on it.
				Playlist.prepare();
				if (!servicePlaylist.matches(playlist))
				{
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
					{
						return;
					}

					// Find the service's current track in the new list.
					int trackIndex = servicePlaylist.getCurrentIndex();
					// The service's stored index is kept if it still points at the item being
					// played. Otherwise the item is looked up in the new list by identity and then
					// by URL, and -1 means it was not found, so the new list's index stays as
					// loaded.
					if (trackIndex == -1 || !AudioItem.areEqual(servicePlaylist.getItem(trackIndex),
							audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							trackIndex = newPlaylist.indexOf(currentItem);
							if (trackIndex == -1)
							{
								trackIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else
						{
							trackIndex = -1;
						}
					}

					if (newPlaylist.isValidIndex(trackIndex))
					{
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				// Copied whenever the service had a playlist, so the new list reports the same
				// Playing, Paused or Stopped state the service is in.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.errorCount = 0;
		}
	}

	/**
	 * Receives broadcasts from the playlist manager.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		/**
		 * LOADED and EXPANDED both swap in the manager's playlist, carry over the stored repeat
		 * and shuffle modes, sync the list into the service and refresh the list view. LOADED also
		 * saves the list and refreshes the playback controls, while EXPANDED stops the refresh
		 * animation. NOT_LOADED falls back to expanding from resources.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// restartPlay is computed before the playlist is replaced. It is true when the service
			// has no playlist or holds the old activity list, and in that case the new list is
			// pushed to the service even where syncServicePlaylist left the service untouched.
			if ("com.ElnoBex.djmundur.alonalon.Audio543874.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Remember whether the service is playing the current playlist.
				boolean restartPlay = (audioService != null)?
						( (audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist) ) : false;

				// Remember the settings we need to migrate to new list.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlaylistOrder shuffleMode = getShuffleMode();

				// Grab the new list.
				Playlist entirePlaylist = Audio543874_PlaylistManager.getCurrentPlaylist();

				// If we got a playlist, replace the current playlist.
				if (entirePlaylist != null)
				{
					// The modes come from preferences rather than from the loaded file, so the
					// user's current choices win over what was saved with the list.
					playlist = entirePlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Must run after the modes are set, so the service receives a list that
					// already carries them.
					syncServicePlaylist(playlist);

					refreshPlaylistView();

					// Update shuffle and repeat indicators.
					updateModeIndicators();

					// Saving after a load writes the freshly synced list back, including the
					// service's current index and state.
					savePlaylist();

					// Pushes the new list even when syncServicePlaylist returned early, because
					// the service was either empty or on the old version of this list.
					if (restartPlay)
					{
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
					}

					// Show new UI.
					updatePlaybackUi();

					if (audioService != null && isPlayingPlaylist() &&
							audioService.getState() == AudioService.PlaybackState.Paused)
					{
						startBlinking();
					}
				}
			}
			else if ("com.ElnoBex.djmundur.alonalon.Audio543874.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No saved list is available, so the list is rebuilt from the resource arrays;
				// this also starts the refresh animation.
				expandPlaylist();
			}
			else if ("com.ElnoBex.djmundur.alonalon.Audio543874.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Remember whether the service is playing the current playlist.
				boolean restartPlay = (audioService != null)?
						( (audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist) ) : false;

				// Remember the settings we need to migrate to new list.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlaylistOrder shuffleMode = getShuffleMode();

				// Grab the new list.
				Playlist entirePlaylist = Audio543874_PlaylistManager.getCurrentPlaylist();

				// If we got a playlist, replace the current playlist.
				if (entirePlaylist != null)
				{
					playlist = entirePlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshPlaylistView();

					// Update shuffle and repeat indicators.
					updateModeIndicators();

					if (restartPlay)
					{
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
					}
				}

				// Stop the track list's "loading" animation.
				stopRefreshAnimation();
			}
			else if ("com.ElnoBex.djmundur.alonalon.Audio543874.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
				// Nothing to do.
			}
			else if ("com.ElnoBex.djmundur.alonalon.Audio543874.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String message = intent.getStringExtra(
						"com.ElnoBex.djmundur.alonalon.PlaylistManager.extra.STATUS");

				if (message != null)
				{
					// valueOf throws IllegalArgumentException for a status name that is not a
					// PlaylistStatus constant. Of the known statuses, only an expansion error
					// changes the UI.
					PlaylistStatus status = PlaylistStatus.valueOf(message);
					switch(status)
					{
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Receives broadcasts from the ringtone service.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		/**
		 * Both ringtone outcomes are received and left without any UI change.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.ElnoBex.djmundur.alonalon.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				// No UI update needed.
			}
			else if ("com.ElnoBex.djmundur.alonalon.SetRingtoneService.ERROR".equals(action))
			{
				// No UI update needed.
			}
		}
	}

	/**
	 * Receives broadcasts from the audio service to update the player's UI.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		/**
		 * Broadcasts from the audio service carry no playlist of their own, so each is applied
		 * only while the service is playing this activity's playlist.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Checked before any action is examined, so seek positions and titles from another
			// playlist's playback never reach these controls.
			if (!isPlayingPlaylist())
			{
				// Notification is for another playlist, so leave the UI alone.
				return;
			}

			if ("com.ElnoBex.djmundur.alonalon.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName = intent.getStringExtra("com.ElnoBex.djmundur.alonalon.extra.STATE");
				intent.getIntExtra("com.ElnoBex.djmundur.alonalon.extra.PLAYER_TYPE", 0);

				// valueOf throws if the state extra is missing or is not a PlaybackState name.
				// Preparing shows the new title, zeroes the progress and shows the pause button.
				// Stopped resets the bar and blanks a real title while keeping no_track. Playing
				// refreshes everything, and Paused shows the play button and blinks the time.
				switch (AudioService.PlaybackState.valueOf(stateName))
				{
					case Preparing:
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(/* playing */ true);
						stopBlinking();
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;

					case Stopped:
						resetSeekBar();
						updatePlayPauseButtons(/* playing */ false);
						stopBlinking();
						// A title already showing no_track is kept; any other title is blanked
						// once playback stops.
						if (statusText != null &&
								!statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;

					case Playing:
						updatePlaybackUi();
						updatePlayPauseButtons(/* playing */ true);
						stopBlinking();
						break;

					case Paused:
						updatePlayPauseButtons(/* playing */ false);
						// Blink time, indicating we have a track but it is paused.
						startBlinking();
						break;

					default:
						break;
				}

				// Rows are redrawn after every state change, so per-row playing marks follow the
				// service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.ElnoBex.djmundur.alonalon.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// Track's playback position has changed, so update seekbar and current time.
					int currentPosition = intent.getIntExtra("com.ElnoBex.djmundur.alonalon.extra.SEEK_POSITION", 0);
					seekBar.setProgress(currentPosition);
					setCurrentTime(TimeFormat.format(currentPosition));
				}
			}
			else if ("com.ElnoBex.djmundur.alonalon.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String text = intent.getStringExtra("com.ElnoBex.djmundur.alonalon.extra.NOW_PLAYING_TEXT");
				// Empty text becomes no_track. Non-empty text turns into "" while the service is
				// stopped and a real title is showing, so a late text update cannot bring back a
				// stopped track's title.
				if (text == null || text.length() == 0)
				{
					text = getString(R.string.no_track);
				}
				else
				{
					if (audioService != null)
					{
						// Only a title other than no_track is blanked, so a stopped service never
						// replaces no_track with an empty label.
						if (audioService.getState() == AudioService.PlaybackState.Stopped &&
								statusText != null &&
								!statusText.equals(getString(R.string.no_track)))
						{
							text = "";
						}
					}
				}

				setTrackTitle(text);
			}
			else if ("com.ElnoBex.djmundur.alonalon.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.ElnoBex.djmundur.alonalon.broadcast.ERROR".equals(action))
			{
				// A non-null error message is shown in the title slot, and the saved statusText
				// follows it.
				String message = intent.getStringExtra("com.ElnoBex.djmundur.alonalon.extra.ERROR_MESSAGE");
				if (message != null)
				{
					setTrackTitle(message);
				}
			}
		}
	}

	/**
	 * Receiver for messages from the background downloader.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// The rows show each track's cache state, so they follow the cache.
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Controls are inflated from the stub and wired first, then the RecyclerView is set up, then
	 * saved state is restored. Restoring comes before the playlist decision because the restored
	 * track-info flags choose the load age. The playlist then comes from one of three paths: with
	 * no saved file and an expandable list, it is loaded by the manager, which replies by
	 * broadcast; with no saved file and a fixed list, it is built here from the resource arrays;
	 * with a saved file present, nothing is loaded here.
	 */
	@Override
	public void onCreate(Bundle inState)
	{
		super.onCreate(inState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio543874_activity_title);

		// The controls bar is inflated into the stub. If inflating yields nothing, the stub is
		// hidden.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID leaves the inflated layout's own root id in place instead of giving it the
			// stub's id.
			stub.setInflatedId(View.NO_ID);
			View v = stub.inflate();
			if (v == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		ImageButton rwImageButton = (ImageButton) findViewById(R.id.prev);
		if (rwImageButton != null)
		{
			rwImageButton.setOnClickListener(this);
		}

		ImageButton fwImageButton = (ImageButton) findViewById(R.id.next);
		if (fwImageButton != null)
		{
			fwImageButton.setOnClickListener(this);
		}

		// Play controls.
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null)
		{
			shuffleIndicator.setOnClickListener(this);
		}
		ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
		{
			repeatIndicator.setOnClickListener(this);
		}

		// The list is set up before any playlist work, because refreshPlaylistView and playTrack
		// dereference recyclerView.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// -1 marks the theme color as not yet resolved, so it is resolved only once per instance.
		if (themeColor == -1)
		{
			themeColor = ColorUtils.getThemeColor(this);
		}

		// Whether track info was showing or being fetched before recreation.
		boolean restoringTrackInfo;

		// inState is non-null only when the activity is being recreated.
		if (inState != null)
		{
			// Restore track info state.
			showingTrackInfo = inState.getBoolean(DIALOG_KEY_TRACK_INFO);
			// restoringTrackInfo is true when the dialog was showing or an info fetch was in
			// flight; a saved trackInfoItem sets it below.
			restoringTrackInfo = showingTrackInfo;
			lastBadHtml = inState.getString("LastBad7Html");
			trackInfoItem = inState.getParcelable(DIALOG_KEY_LOADING_TRACK_INFO);
			if (trackInfoItem != null)
			{
				restoringTrackInfo = true;
			}
			trackInfoTitle = inState.getString("TrackInfoTitle");
			trackInfoAlbum = inState.getString("TrackInfoAlbum");
			trackInfoArtist = inState.getString("TrackInfoArtist");
			trackInfoYear = inState.getString("TrackInfoYear");
			trackInfoShoutcast = inState.getString("TrackInfoShoutcast");
			trackInfoDescription = inState.getString("TrackInfoDescription");
			trackInfoScrollY = inState.getInt("TrackInfoScrollY", 0);

			statusText = inState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}

			startProgressWhenReady = inState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = inState.getBoolean("NeedRefreshAction");
			playlistExpandable = inState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			restoringTrackInfo = false;
		}

		Intent intent = getIntent();
		if (intent != null)
		{
			// -1 when the extra is absent, which means no auto-play; refreshPlaylistView or
			// onServiceConnected consumes it.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		// Reset on every creation, so an auto-play request lives only as long as this instance.
		autoPlayPending = false;

		if (!Audio543874_PlaylistManager.isLoadingOrExpanding(this))
		{
			// Expandability is derived from the track type and file arrays, and decides between
			// asking the manager and building the list locally.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio543874_track_types, R.array.Audio543874_track_files);

			if (playlistExpandable)
			{
				needRefreshAction = true;

				// Load the saved playlist; force a refresh when track info is being restored.
				loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
			}
			else
			{
				// The list is built synchronously from the four resource arrays, with the stored
				// modes, and shown at once through refreshPlaylistView.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.path = "Audio543874/playlist_985371_417767_543874";
				Playlist.PlaylistExpander trackBuilder = builder.addTracks(this, R.array.Audio543874_track_files,
						R.array.Audio543874_track_titles, R.array.Audio543874_track_descriptions,
						R.array.Audio543874_track_types);
				trackBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				trackBuilder.shuffleMode = getShuffleMode();
				trackBuilder.repeatMode = getRepeatMode();
				trackBuilder.ownerClassName = getClass().getName();
				this.playlist = trackBuilder.build();

				refreshPlaylistView();
			}
		}
		else
		{
			// On a fresh start both flags are derived from the resources; after recreation the
			// values restored from inState are kept.
			if (inState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio543874_track_types, R.array.Audio543874_track_files);
				needRefreshAction = playlistExpandable;
			}

			// An expansion still running in the manager resumes the animation, or defers it until
			// the menu exists.
			if (Audio543874_PlaylistManager.isExpanding(this))
			{
				startRefreshAnimation();
			}
		}

		// Volume keys should control the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout audioBottomBannerAdLayout =
				(LinearLayout) this.findViewById(R.id.contentAdLayout);
		AdHelper.loadContentAd(this, audioBottomBannerAdLayout);

		// Record starting rotation.
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		// The starting rotation is recorded in displayRotation; a null display leaves it at -1.
		Display display = wm.getDefaultDisplay();
		if (display != null)
		{
			displayRotation = display.getRotation();
		}

		// -1 makes applyThemeColors take its colors from the toolbar theme, until
		// onToolbarSwatchReady supplies a real color.
		applyThemeColors(-1);
	}

	/**
	 * The share item is either forced into the toolbar with its icon or removed. The refresh item
	 * is kept only when needRefreshAction is set; it is cached in refreshMenuItem, and an
	 * expansion that began before the menu existed starts animating now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareInToolbar)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// Refresh button, for expandable playlists.
		if (needRefreshAction)
		{
			// Cached so startRefreshAnimation and stopRefreshAnimation can reach the item outside
			// menu callbacks.
			refreshMenuItem = menu.findItem(R.id.refresh);
			// If the menu item was just inflated, make sure we're animating the refresh action.
			if (startProgressWhenReady)
			{
				startRefreshAnimation();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Runs before each menu display, so the checked radio items always reflect the stored shuffle
	 * and repeat modes.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null)
		{
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null)
			{
				// Any order other than SEQUENTIAL checks the shuffle-on item.
				MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.PlaylistOrder.SEQUENTIAL
						? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (checkedItem != null)
				{
					checkedItem.setChecked(true);
				}
			}
		}

		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null)
		{
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int checkedId = R.id.repeat_mode_off;
				switch (repeatMode)
				{
					case ONE_TRACK:
						checkedId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						checkedId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem checkedItem = subMenu.findItem(checkedId);
				if (checkedItem != null)
				{
					checkedItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Handled items set retval; anything left unhandled falls through to the superclass, whose
	 * result is returned.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean retval = false;

		switch (item.getItemId())
		{
			case R.id.share:
			{
				// Share text prefers the service's now-playing text plus a shareable URL, then the
				// playlist's current track through getNowPlayingText, then a generic message built
				// from ColorUtils.getLabel for themeColor.
				String stateText = "";
				if (audioService != null && audioService.isPrepared())
				{
					// Use the service's now playing text.
					String trackText = audioService.getNowPlayingText();
					if (trackText != null && trackText.length() > 0 &&
							!trackText.equals(getString(R.string.no_track)))
					{
						stateText = getString(R.string.listening_to, trackText);
					}

					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null)
					{
						if (audioItem.isLink())
						{
							if (stateText.length() > 0)
							{
								stateText += " ";
							}
							stateText += audioItem.uri;
						}
					}
				}
				// Audio service is stopped, but user has chosen a track.
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					// Used when the service has no track but the list has a current index, for
					// instance after prev or next moved the selection locally.
					AudioItem audioItem = playlist.getCurrentItem();
					stateText = getNowPlayingText(audioItem);
				}

				// Use an appropriate generic message if track info is not available.
				if (stateText.length() == 0)
				{
					// A generic listening_to message is used when neither the service nor the
					// playlist provided any text.
					stateText = getString(R.string.listening_to, ColorUtils.getLabel(this, themeColor));
				}

				Intent share = new Intent(android.content.Intent.ACTION_SEND);
				share.setType("text/plain");
				share.putExtra(android.content.Intent.EXTRA_TEXT, stateText);
				startActivity(share);
				retval = true;
				break;
			}

			// Update playlist from the web.
			case R.id.refresh:
			{
				// The scroll position is saved first, so refreshPlaylistView can restore it once
				// the expanded list arrives.
				savePlaybackState();

				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();
				retval = true;
				break;
			}

			case R.id.goto_current_track:
			{
				retval = true;
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			}

			case R.id.stop:
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
				retval = true;
				break;
			}

			// The shuffle cases leave retval false, so the superclass handler also runs and its
			// result is returned.
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, null);
				break;
			case R.id.repeat_mode_off:
				// Repeat changes apply only with a playlist present; without one nothing is stored
				// and the superclass handles the item.
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					retval = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					retval = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					retval = true;
				}
				break;
		}

		// If we don't handle the event, send it to the superclass.
		if (retval == false)
		{
			if (super.onOptionsItemSelected(item) == true)
			{
				retval = true;
			}
		}

		return retval;
	}

	/**
	 * The item id carries the track index and the group id the action, as set up in
	 * onCreateTrackContextMenu; an id of -1 belongs to some other menu.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int index = item.getItemId();
		if (index == -1)
		{
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();
		// Track info is started by storing the item and showing the loading dialog, whose
		// onPrepareDialog launches the fetch.
		if (groupId == TRACK_INFO_CONTEXT_ITEM)
		{
			if (playlist != null)
			{
				AudioItem selectedItem = playlist.getItem(index);
				if (selectedItem != null)
				{
					selectedItem.type.isLiveStream();
					trackInfoItem = selectedItem;
					//noinspection deprecation
					showDialog(DIALOG_LOADING_TRACK_INFO);
				}
			}
			return true;
		}

		switch (groupId)
		{
			case RINGTONE_CONTEXT_ITEM:
				if (ringtoneEnabled)
				{
					// Sound requests pass two gates: write-settings access, granted on a system
					// screen with the result coming back to onActivityResult under request code
					// 50, and then the storage permission handled in applySoundWithPermission.
					if (canWriteSettings())
					{
						applySoundWithPermission(1, index);
					}
					else
					{
						requestSettingsPermission(1, index);
					}
					return true;
				}
				break;

			case NOTIFICATION_SOUND_CONTEXT_ITEM:
				if (notificationSoundEnabled)
				{
					if (canWriteSettings())
					{
						applySoundWithPermission(2, index);
					}
					else
					{
						requestSettingsPermission(2, index);
					}
					return true;
				}
				break;

			case ALARM_SOUND_CONTEXT_ITEM:
				if (alarmSoundEnabled)
				{
					if (canWriteSettings())
					{
						applySoundWithPermission(3, index);
					}
					else
					{
						requestSettingsPermission(3, index);
					}
					return true;
				}
				break;

			// Share the selected item.
			case SHARE_AUDIO_CONTEXT_ITEM:
				if (shareEnabled)
				{
					Intent share = null;
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null)
						{
							String stateText = getNowPlayingText(audioItem);
							// Use an appropriate generic message if track info is not available.
							if (stateText.length() == 0)
							{
								stateText = getString(R.string.listening_to, ColorUtils.getLabel(this, themeColor));
							}

							share = new Intent(android.content.Intent.ACTION_SEND);
							share.setType("text/plain");
							share.putExtra(android.content.Intent.EXTRA_TEXT, stateText);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}

					if (share != null)
					{
						startActivity(share);
						return true;
					}
				}
				break;

			// Download the item and play it once downloaded.
			case PLAY_CACHED_CONTEXT_ITEM:
				// For a remote, non-live item, a PendingIntent is built that plays this index on
				// AudioService. It carries the player type, the playlist id, the manager prefix,
				// the title and a second PendingIntent that reloads the playlist JSON, and the
				// cache service receives it to fire once the download completes.
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
					{
						// Fresh request codes keep these PendingIntents distinct from earlier ones
						// that would otherwise match and be reused.
						int requestCode = IdGenerator.nextId();
						Playlist currentPlaylist = playlist;
						String title = audioItem.title;
						Intent playIntent = new Intent("com.ElnoBex.djmundur.alonalon.audio.action.PLAY",
								null, this, AudioService.class);
						playIntent.putExtra("com.ElnoBex.djmundur.alonalon.extra.TRACK_INDEX", index);
						playIntent.putExtra("com.ElnoBex.djmundur.alonalon.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null)
						{
							playIntent.putExtra("com.ElnoBex.djmundur.alonalon.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra("com.ElnoBex.djmundur.alonalon.extra.PLAYLIST_MANAGER_PREFIX",
								Audio543874_PlaylistManager.getPrefix());
						if (title != null && !title.isEmpty())
						{
							playIntent.putExtra("com.ElnoBex.djmundur.alonalon.extra.TITLE", title);
						}
						Intent loadIntent = Audio543874_PlaylistManager.createLoadIntent(this,
								"Audio543874_playlist.json");
						playIntent.putExtra("com.ElnoBex.djmundur.alonalon.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
						PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (playPendingIntent != null)
						{
							// Without a bound cache service, the download is requested with a
							// DOWNLOAD intent that carries the autoplay flag and the play
							// PendingIntent.
							if (cacheService != null)
							{
								cacheService.downloadFile(audioItem.uri, false, true, playPendingIntent);
							}
							else
							{
								Intent downloaderService = new Intent("com.ElnoBex.djmundur.alonalon.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								downloaderService.putExtra("com.ElnoBex.djmundur.alonalon.extra.FROM_URI", audioItem.uri);
								downloaderService.putExtra("com.ElnoBex.djmundur.alonalon.extra.AUTOPLAY", true);
								downloaderService.putExtra("com.ElnoBex.djmundur.alonalon.extra.AUTOPLAY_INTENT",
										playPendingIntent);
								startService(downloaderService);
							}
							getEventName();
							getActivityTitleForAnalytics();
							return true;
						}
						Toast.makeText(this, R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
						return true;
					}
				}
				break;

			// Download the item.
			case DOWNLOAD_CONTEXT_ITEM:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
					{
						// A bound cache service is called directly; otherwise a DOWNLOAD intent
						// with autoplay off is sent.
						if (cacheService != null)
						{
							cacheService.download(audioItem.uri);
							return true;
						}
						Intent downloaderService = new Intent("com.ElnoBex.djmundur.alonalon.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
						downloaderService.putExtra("com.ElnoBex.djmundur.alonalon.extra.FROM_URI", audioItem.uri);
						downloaderService.putExtra("com.ElnoBex.djmundur.alonalon.extra.AUTOPLAY", false);
						startService(downloaderService);
						return true;
					}
				}
				break;

			case CANCEL_DOWNLOAD_CONTEXT_ITEM:
				// Cancelling needs a bound cache service; there is no intent fallback for it.
				if (playlist != null && cacheService != null)
				{
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null)
					{
						cacheService.cancelDownload(audioItem.uri);
						return true;
					}
				}
				break;

			case START_TRACK_CONTEXT_ITEM:
			case START_STREAM_CONTEXT_ITEM:
			{
				playTrack(index);
				getEventName();
				getActivityTitleForAnalytics();
				return true;
			}

			case PAUSE_CONTEXT_ITEM:
				// Pause and stop act only when the chosen row is the current track of the playlist
				// the service is playing; otherwise the menu reports handled and nothing happens.
				if (audioService != null &&
						playlist != null &&
						playlist.isSamePlaylist(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(index))
				{
					audioService.errorCount = 0;
					audioService.setAutoResume(false);
					Intent intent = new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass());
					startService(intent);
					return true;
				}
				break;

			case STOP_CONTEXT_ITEM:
				if (audioService != null &&
						playlist != null &&
						playlist.isSamePlaylist(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(index))
				{
					audioService.errorCount = 0;
					audioService.setAutoResume(false);
					Intent intent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(intent);
					return true;
				}
				break;

			// Restart the item from the beginning.
			case RESTART_CONTEXT_ITEM:
				// For the playing track this seeks to 0 and resets the stored cache position; for
				// any other track only the stored position is reset, which needs the cache
				// service. Rows are redrawn after a restart.
				if (audioService != null && playlist != null)
				{
					boolean restarted = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
					{
						audioService.errorCount = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if (cacheService != null)
						{
							cacheService.setItemProgress(playlist.getUri(index), 0);
						}
						restarted = true;
					}
					else if (cacheService != null)
					{
						cacheService.setItemProgress(playlist.getUri(index), 0);
						restarted = true;
					}

					if (restarted)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				break;

			case DELETE_CACHE_CONTEXT_ITEM:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null)
					{
						if (cacheService != null)
						{
							cacheService.deleteCachedFile(audioItem.uri);
							return true;
						}
						Intent downloaderService =
								new Intent("com.ElnoBex.djmundur.alonalon.AudioCache.action.DELETE",
										null,
										getApplicationContext(),
										AudioCacheService.class);
						downloaderService.putExtra("com.ElnoBex.djmundur.alonalon.extra.FROM_URI", audioItem.uri);
						startService(downloaderService);
						return true;
					}
				}
				break;

			default:
				return super.onContextItemSelected(item);
		}

		// Cases that stop with break end here and still report the item as handled.
		return true;
	}

	/**
	 * On return from the write-settings screen (request 50), a granted access with a pending
	 * request retries applySoundWithPermission, which may now ask for storage permission;
	 * otherwise the pending request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode)
		{
			case 50:
				if (canWriteSettings())
				{
					if (ringtoneType != -1 && pendingTrackIndex != -1)
						applySoundWithPermission(ringtoneType, pendingTrackIndex);
				}
				else
				{
					ringtoneType = -1;
					pendingTrackIndex = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * A still-running info task is cancelled so its weak callback has nothing left to report to.
	 */
	@Override
	protected void onDestroy()
	{
		// Release the track info task if it is still alive.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;

		// Stop the blink timer a pause may have left running, so that it does not hold this
		// activity.
		blinkTimer.stop();

		// Release the service reference.
		audioService = null;

		super.onDestroy();
	}

	/**
	 * Binds to AudioService with a START action, guarded by serviceBound and serviceBinding so
	 * repeated starts do not bind twice; onStop clears both flags after unbinding. The three
	 * receivers are then registered, and updatePlaybackUi shows the idle state until the service
	 * connects.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);
		// The binding is asked for only when neither bound nor already binding.
		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;
			Intent intent = new Intent("com.ElnoBex.djmundur.alonalon.audio.action.START", null,
					this, AudioService.class);
			intent.putExtra("com.ElnoBex.djmundur.alonalon.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		bindService(new Intent("com.ElnoBex.djmundur.alonalon.AudioCache.action.START", null, this, AudioCacheService.class),
				cacheConnection, Context.BIND_AUTO_CREATE);

		// Initialize the audio service receiver.
		if (audioServiceReceiver == null)
		{
			// Local broadcasts from the audio service: state, now-playing text, position, track
			// change and error.
			IntentFilter filter = new IntentFilter("com.ElnoBex.djmundur.alonalon.broadcast.STATE_CHANGED");
			filter.addAction("com.ElnoBex.djmundur.alonalon.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.ElnoBex.djmundur.alonalon.broadcast.POSITION_CHANGED");
			filter.addAction("com.ElnoBex.djmundur.alonalon.broadcast.TRACK_CHANGED");
			filter.addAction("com.ElnoBex.djmundur.alonalon.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		// Broadcasts from the cache service: a track's cache state changed.
		if (audioCacheServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.ElnoBex.djmundur.alonalon.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.ElnoBex.djmundur.alonalon.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.ElnoBex.djmundur.alonalon.AudioCache.broadcast.DELETED");
			filter.addAction("com.ElnoBex.djmundur.alonalon.AudioCache.broadcast.LOADED");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
		}

		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.ElnoBex.djmundur.alonalon.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.ElnoBex.djmundur.alonalon.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
			{
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		// Initialize the playlist receiver.
		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter(
					"com.ElnoBex.djmundur.alonalon.Audio543874.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.ElnoBex.djmundur.alonalon.Audio543874.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.ElnoBex.djmundur.alonalon.Audio543874.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.ElnoBex.djmundur.alonalon.Audio543874.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.ElnoBex.djmundur.alonalon.Audio543874.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// audioService may still be null here, in which case the controls are reset to the idle
		// state until onServiceConnected fills them.
		updatePlaybackUi();
	}

	/**
	 * Updates the foreground controls to reflect the currently playing
	 * or paused track.
	 */
	private void updatePlaybackUi()
	{
		// The seek bar is found again on each call because onStop nulls it. Example: a duration of
		// 180000 with a position of -1 gives a bar maximum of 180000, progress 0 and a
		// current-time label of 0:00.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService != null && isPlayingPlaylist())
			{
				seekBar.setEnabled(true);

				if (audioService.isPrepared())
				{
					// Use service duration.
					seekBar.setMax(audioService.getDuration());

					if (trackTitleView == null || statusText == null ||
							statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle(audioService.getNowPlayingText());
					}
					int currentPosition = audioService.getCurrentPosition();
					if (currentPosition != -1)
					{
						seekBar.setProgress(currentPosition);
						setCurrentTime(TimeFormat.format(currentPosition));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					// Show track duration.
					int duration = audioService.getDuration();
					// A duration of -1 means unknown and is shown as 0:00.
					if (duration != -1)
					{
						setTotalTime(TimeFormat.format(duration));
					}
					else
					{
						setTotalTime("0:00");
					}

					// Schedule update again in a bit if still playing.
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}

				// Pass user seeks to the audio service.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						// Only user drags are forwarded. setProgress calls made from broadcasts
						// report fromUser as false and do not loop back into seekTo.
						if (fromUser && audioService != null)
						{
							if (isPlayingPlaylist())
							{
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormat.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				// Initialize UI for a player that is not playing this playlist.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));

				stopBlinking();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/** Resets the seek bar and current time to the start. */
	private void resetSeekBar()
	{
		// The seek bar is looked up again if onStop cleared it; the label is reset even when no
		// bar exists.
		if (seekBar == null)
		{
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/** Starts the "track paused" blink indicator. */
	private void startBlinking()
	{
		if (blinkTimer != null)
		{
			blinkTimer.start();
		}
	}

	/**
	 * Stops current "track paused" blink indicator.
	 */
	private void stopBlinking()
	{
		// The label is forced visible after the timer stops, so a stop between ticks never leaves
		// the time hidden.
		if (blinkTimer != null)
		{
			if (currentTimeView != null)
			{
				blinkTimer.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Reverses onStart: saves an expandable playlist that is not yet saved, cancels the cache sync
	 * task, unbinds, unregisters the three receivers, and drops cached views so the next start
	 * looks them up again.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		// If the playlist can be expanded and is not saved, save it.
		if (playlistExpandable && !Audio543874_PlaylistManager.isSavingOrExpanding(this))
		{
			// An expandable playlist is written out here only while the manager reports it
			// unsaved.
			savePlaylist();
		}

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Stop receiving callbacks from the audio service, also from a bind still pending.
		if (serviceBinding)
		{
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		unbindService(cacheConnection);
		cacheBound = false;

		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (audioCacheServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}

		if (setRingtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		trackTitleView = null;

		seekBar = null;

		stopRefreshAnimation();
	}

	/**
	 * Play sends the playlist's current index to the service. Prev and next go to the service only
	 * while it plays this playlist; otherwise they move the local selection and redraw the rows.
	 * The shuffle indicator toggles between SEQUENTIAL and SHUFFLE, and the repeat indicator
	 * cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast at each step.
	 */
	@Override
	public void onClick(View view) {

		Intent intent;

		if (view != null)
		{
			switch(view.getId())
			{
				case R.id.play:
					if (audioService != null)
					{
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;

						// Start playing using the service.
						intent = new Intent(audioService.getPlayAction(), null,
								this, audioService.getClass());
						// 0 is used without a playlist; with one, its current index is passed on
						// unchanged, including -1 when nothing is selected.
						int trackIndex = 0;
						if (playlist != null)
						{
							trackIndex = playlist.getCurrentIndex();
						}

						intent.putExtra("com.ElnoBex.djmundur.alonalon.extra.TRACK_INDEX", trackIndex);
						intent.putExtra("com.ElnoBex.djmundur.alonalon.extra.PLAYER_TYPE", 0);
						startService(intent);

						getEventName();
						getActivityTitleForAnalytics();
					}
					break;

				case R.id.pause:
					if (audioService != null)
					{
						intent = new Intent(audioService.getPauseAction(), null,
								this, audioService.getClass());
						startService(intent);
					}
					break;

				case R.id.stop:
					if (audioService != null)
					{
						intent = new Intent(audioService.getStopAction(), null,
								this, audioService.getClass());
						startService(intent);
					}
					break;

				// Previous track.
				case R.id.prev:
					if (isPlayingPlaylist())
					{
						intent = new Intent(audioService.getPreviousAction(), null,
								this, audioService.getClass());
						startService(intent);
					}
					else if (playlist != null)
					{
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
					break;

				// Next track.
				case R.id.next:
					if (isPlayingPlaylist())
					{
						intent = new Intent(audioService.getNextAction(), null,
								this, audioService.getClass());
						startService(intent);
					}
					else if (playlist != null)
					{
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
					break;

				// Indicator click listeners.
				case R.id.indicator_shuffle:
					// The toggle reads the stored mode, so it matches the indicator and the menu.
					Playlist.PlaylistOrder shuffleMode = getShuffleMode();
					if (shuffleMode == Playlist.PlaylistOrder.SEQUENTIAL)
					{
						setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					}
					else
					{
						setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
					}
					break;

				case R.id.indicator_repeat:
					// Each tap advances one step in the cycle and announces the new mode.
					Playlist.RepeatMode repeatMode = getRepeatMode();
					switch (repeatMode)
					{
						case OFF:
							setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
							break;
						case ONE_TRACK:
							setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
							break;
						case ALL_TRACKS:
							setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
							break;
						default:
							break;
					}
					break;
			}
		}
	}

	/**
	 * One Toast is reused with its text replaced, so rapid indicator taps update the message
	 * instead of queuing new toasts.
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Request codes 1 to 3 are the ringtoneType values sent by applySoundWithPermission, and a
	 * grant applies the pending track as the matching RingtoneManager type. Codes it does not
	 * recognise go to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2:
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// Remove any info for the last sound we were setting.
		this.ringtoneType = -1;
		// Cleared whether the permission was granted, denied or unrelated, so one request never
		// replays later.
		this.pendingTrackIndex = -1;
	}

	/**
	 * The same listener object is registered twice; it tells the buttons apart by the button
	 * argument it receives.
	 */
	private void showPermissionDialog(final String message,
									  final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(Audio543874.this).setMessage(message)
		.setPositiveButton(android.R.string.ok, listener)
		.setNegativeButton(android.R.string.cancel, listener)
		.setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Stores the pending request, then shows an explanation whose positive button opens the system
	 * write-settings screen for this package with request code 50; any other outcome forgets the
	 * request.
	 */
	private void requestSettingsPermission(int ringtoneType, int trackIndex)
	{
		this.ringtoneType = ringtoneType;
		this.pendingTrackIndex = trackIndex;

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int button)
			{
				switch (button)
				{
					// The result of the settings screen comes back through onActivityResult, which
					// retries the stored request.
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.ElnoBex.djmundur.alonalon"));
						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						Audio543874.this.ringtoneType = -1;
						Audio543874.this.pendingTrackIndex = -1;
						break;
					default:
						Audio543874.this.ringtoneType = -1;
						Audio543874.this.pendingTrackIndex = -1;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				// Forget the pending request.
				Audio543874.this.ringtoneType = -1;
				Audio543874.this.pendingTrackIndex = -1;
			}
		};

		showPermissionDialog(getString(R.string.write_settings_permission_request),
				listener, cancelListener);
	}

	/**
	 * A lowLumColor of -1 means no swatch color, so the control panel background changes only for
	 * a real color. A primaryColor of -1 makes applyThemeColors fall back to the toolbar theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int lowLumColor, int primaryColor)
	{
		if (lowLumColor != -1)
		{
			toolbarColor = lowLumColor;

			// Set play controls background color to low luminance color.
			LinearLayout playControls = (LinearLayout) findViewById(R.id.music_controls);
			if (playControls != null)
			{
				playControls.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColors(primaryColor);
	}

	/**
	 * activeColor comes from primaryColor, or, when that is -1, from the toolbar theme's
	 * foreground if the attribute resolves to a non-zero theme id; otherwise the previous value
	 * stays. Play, pause, prev, next and both time labels use activeColor.
	 */
	private void applyThemeColors(int primaryColor)
	{
		if (primaryColor == -1)
		{
			// Get the color from the "toolbar_theme" attribute.
			int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0)
			{
				activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
			}
		}
		else
		{
			activeColor = primaryColor;
		}

		// Use the same color as active for inactive buttons unless the theme provides one.
		inactiveColor = activeColor;

		// inactiveColor starts equal to activeColor and is replaced by the theme's inactive color
		// derived from it. Shuffle and repeat are tinted inactive here, and updateShuffleIndicator
		// and updateRepeatIndicator retint them by mode.
		int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0)
		{
			inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId), activeColor);
		}

		// Play/pause.
		ImageView playButton = (ImageView) findViewById(R.id.play);
		if (playButton != null)
		{
			playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (pauseButton != null)
		{
			pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		// Now playing.
		TextView nowPlayingTextView = (TextView) findViewById(R.id.track_title);
		if (nowPlayingTextView != null)
		{
			nowPlayingTextView.setTextColor(activeColor);
		}

		// Audio time.
		TextView audioTime = (TextView) findViewById(R.id.time_current);
		if (audioTime != null)
		{
			audioTime.setTextColor(activeColor);
		}

		// Rewind/fast-forward.
		ImageView rwImageButton = (ImageView) findViewById(R.id.prev);
		if (rwImageButton != null)
		{
			rwImageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView fwImageButton = (ImageView) findViewById(R.id.next);
		if (fwImageButton != null)
		{
			fwImageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		// Shuffle/repeat indicators.
		ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null)
		{
			shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
		{
			repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		// Total time.
		TextView totalTime = (TextView) findViewById(R.id.time_total);
		if (totalTime != null)
		{
			totalTime.setTextColor(activeColor);
		}
	}

	/**
	 * Syncs the cache states of the playlist's items with the cached files and the
	 * audio service's playback state.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * All state is reached through this reference, so it must be set before execute.
		 */
		Audio543874 activity;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			// Walks the playlist off the UI thread and reconciles each cached item with the disk
			// and with the service. Downloaded items whose file is gone, or when caching is off,
			// lose the flag. Items in state DOWNLOADED but not flagged get the flag
			// if the file exists, or are reset to NONE. QUEUED remote, non-live items are
			// downloaded when the network is up, and PLAYING or STREAMING items that are not the
			// current track become STOPPED. Returns whether anything changed.
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;
			if (currentPlaylist != null && activity.cacheService != null)
			{
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean networkAvailable = ConnectionHelper.isOnline();
				if (activity.audioService != null)
				{
					boolean playingThis = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service plays another playlist, playingThis is false, so the
					// current-track branch below never runs for any row.
					AudioItem currentItem = playingThis ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null)
						{
							String url = audioItem.uri;
							boolean isCurrent = audioItem.isSameAs(currentItem);
							if (activity.cacheService.isCached(url))
							{
								CacheItem cacheItem = activity.cacheService.getCacheItem(url);
								if (cacheItem.downloaded)
								{
									// A downloaded flag survives only if caching is on and
									// the file is still on disk.
									if (!(cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)))
									{
										activity.cacheService.setItemFlag(url, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									// An item marked DOWNLOADED but not flagged is confirmed
									// against the file; a missing file resets it to NONE.
									if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName))
									{
										activity.cacheService.setItemFlag(url, true);
									}
									else
									{
										activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// Queued downloads resume only while the network is available, and
								// never for local items or live streams.
								if (networkAvailable && state == CacheItem.CacheState.QUEUED)
								{
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
									{
										activity.cacheService.download(audioItem.uri);
									}
								}
								else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!playingThis || !isCurrent))
								{
									activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current track's cache state mirrors the service: STREAMING or
							// PLAYING while playing, PAUSED while paused.
							if (playingThis && isCurrent)
							{
								AudioCacheService service;
								CacheItem.CacheState newState;
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										service = activity.cacheService;
										newState = CacheItem.CacheState.STREAMING;
									}
									else
									{
										service = activity.cacheService;
										newState = CacheItem.CacheState.PLAYING;
									}
								}
								else
								{
									// A current track that is neither playing nor paused, because
									// playback stopped, keeps its cache state.
									if (!activity.audioService.isPaused())
									{
										continue;
									}
									service = activity.cacheService;
									newState = CacheItem.CacheState.PAUSED;
								}
								service.setItemStatus(url, newState);
								changed = true;
							}
						}
					}
				}
				else
				{
					// Without an audio service only the downloaded flags are reconciled; play
					// states are left untouched, and each item that gets changed marks the result.
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null)
						{
							String url = audioItem.uri;
							if (activity.cacheService.isCached(url))
							{
								CacheItem cacheItem = activity.cacheService.getCacheItem(url);
								if (cacheItem.downloaded)
								{
									if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName))
									{
										continue;
									}
									activity.cacheService.setItemFlag(url, false);
								}
								else
								{
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
									{
										continue;
									}
									if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName))
									{
										activity.cacheService.setItemFlag(url, true);
									}
									else
									{
										activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService service = activity.cacheService;
			}
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean changed = (Boolean) result;
			// Rows are redrawn on the UI thread only when something changed and the task was not
			// cancelled, as onStop does.
			if (!isCancelled() && changed && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
