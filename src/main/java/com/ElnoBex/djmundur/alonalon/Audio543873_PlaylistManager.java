/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through LocalBroadcastManager broadcasts. Every status change is kept
 * in a field and also written to SharedPreferences, so the static helpers can read it from any
 * context without a service instance. A successful load or expand stores its result in the static
 * lastPlaylist. Expand and save work from that stored playlist, so a load or setLastPlaylist must
 * come first. A CANCEL request is caught in onStartCommand on the main thread, which sets volatile
 * flags that the worker thread checks between steps.
 */
package com.ElnoBex.djmundur.alonalon;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio543873_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives a single service instance. Successful loads and expands write it;
	 * EXPAND and SAVE read it.
	 */
	private static Playlist lastPlaylist;
	/**
	 * Written on the worker thread but read or cancelled from onStartCommand and onDestroy on the
	 * main thread, hence volatile.
	 */
	private volatile Playlist.PlaylistStore loader;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;

	public Audio543873_PlaylistManager() {
		super("Audio543873_PlaylistManager");
	}

	/**
	 * Puts a max age of 0, which turns off the staleness check in loadPlaylist because that check
	 * needs maxAge > 0. Without the extra, the default of 86400000 would apply.
	 */
	static Intent newLoadIntent(Context context, String filename) {
		Intent intent = new Intent(
				"com.ElnoBex.djmundur.alonalon.Audio543873.PlaylistManager.action.LOAD", null,
				context, Audio543873_PlaylistManager.class);
		intent.putExtra(
				"com.ElnoBex.djmundur.alonalon.PlaylistManager.extra.FILENAME",
				filename);
		intent.putExtra(
				"com.ElnoBex.djmundur.alonalon.PlaylistManager.extra.MAX_AGE_MILLISECS",
				0L);
		return intent;
	}

	/**
	 * Returns null on cancel, failure, staleness or an I/O error. On cancel the status is left
	 * unchanged, so the caller's checks decide what gets broadcast; a failure is ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		// Kept in the field rather than a local so that a cancel or onDestroy can set its state to
		// CANCELLED while load is running.
		loader = new Playlist.PlaylistStore();
		if (loader != null) {
			try {
				long time = System.currentTimeMillis();
				// A missing file throws FileNotFoundException, which gives NOT_FOUND. Any other
				// IOException gives ERROR_LOADING.
				loader.load(this, filename);
				if (loader.isFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				if (loader.isCancelled() || loader.isFailed())
					return playlist;
				// A negative age means the timestamp is later than now, and that is treated as
				// stale too. For example, maxAge 86400000 with the file modified 90000000 ms ago
				// gives STALE.
				long age = time - loader.timestamp;
				if (maxAge > 0L && (age < 0L || age > maxAge)) {
					setStatus(PlaylistStatus.STALE);
					playlist = null;
				} else {
					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told about the playlist here, before onHandleIntent checks
					// for cancellation and broadcasts.
					AudioService.onPlaylistLoaded(playlist);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Gives UNKNOWN when the key has never been written. valueOf throws IllegalArgumentException
	 * if the stored string is not a PlaylistStatus constant name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				"com.ElnoBex.djmundur.alonalon.Audio543873.PlaylistManager",
				Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			String key = "STATUS";
			if (sharedPreferences.contains(key)) {
				status = PlaylistStatus.valueOf(sharedPreferences.getString(
						key, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	/**
	 * Action names are this prefix plus a suffix, for example the prefix followed by "action.LOAD"
	 * or "broadcast.ERROR".
	 */
	public static String getActionPrefix() {
		return "com.ElnoBex.djmundur.alonalon.Audio543873.PlaylistManager.";
	}

	static void setLastPlaylist(Playlist playlist) {
		lastPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename gives ERROR_SAVING and an error broadcast, whose
	 * filename may be null. Success gives SAVED and a PLAYLIST_SAVED broadcast carrying the
	 * filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || (filename == null) || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistStore(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction(getActionPrefix()
							+ "broadcast.PLAYLIST_SAVED");
					intent.addCategory("android.intent.category.DEFAULT");
					intent.putExtra(
							"com.ElnoBex.djmundur.alonalon.PlaylistManager.extra.FILENAME",
							filename);
					broadcastManager.sendBroadcast(intent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * commit() writes synchronously, so once this returns, getStatus in another component sees the
	 * new value. The field copy is what broadcasts put in their STATUS extra.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences sharedPreferences = this.getSharedPreferences(
				"com.ElnoBex.djmundur.alonalon.Audio543873.PlaylistManager",
				Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				String key = "STATUS";
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends the current status field, so each caller sets the status before calling this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.ERROR");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra(
				"com.ElnoBex.djmundur.alonalon.PlaylistManager.extra.STATUS",
				status.name());
		if (filename != null) {
			intent.putExtra(
					"com.ElnoBex.djmundur.alonalon.PlaylistManager.extra.FILENAME",
					filename);
		}
		if (playlistId != null) {
			intent.putExtra(
					"com.ElnoBex.djmundur.alonalon.PlaylistManager.extra.PLAYLIST_ID",
					playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getLastPlaylist() {
		return lastPlaylist;
	}

	/**
	 * These three checks read the persisted status, not the field, so they can be called with any
	 * ContextWrapper.
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While the status is SAVING the loader is left alone, so a save in progress is not
		// interrupted by the service being destroyed.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null
					&& (loader.isLoading() || loader.isSaving()))
				loader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
		}
		if (expander != null
				&& (expander.isRunning() || expander.isPending()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((getActionPrefix() + "action.LOAD").equals(action)) {
				// LOADING is persisted before the extras are read, so observers see it even when
				// the filename turns out to be empty.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent
						.getStringExtra("com.ElnoBex.djmundur.alonalon.PlaylistManager.extra.FILENAME");
				// 86400000 ms is 24 hours, used when the sender gives no max age.
				long maxAge = intent
						.getLongExtra(
								"com.ElnoBex.djmundur.alonalon.PlaylistManager.extra.MAX_AGE_MILLISECS",
								86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Checked after loading, so a cancel that arrives during the load gives
					// CANCELLED_LOADING instead of the loaded or not-loaded broadcast.
					if (cancelled
							|| (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
								Intent loadedIntent = new Intent();
								loadedIntent.setAction(getActionPrefix()
										+ "broadcast.PLAYLIST_LOADED");
								loadedIntent
										.addCategory("android.intent.category.DEFAULT");
								// Set before the broadcast, so receivers calling getLastPlaylist
								// get this playlist.
								lastPlaylist = playlist;
								loadedIntent
										.putExtra(
												"com.ElnoBex.djmundur.alonalon.PlaylistManager.extra.FILENAME",
												filename);
								loadedIntent
										.putExtra(
												"com.ElnoBex.djmundur.alonalon.PlaylistManager.extra.PLAYLIST_ID",
												playlist.id);
								broadcastManager.sendBroadcast(loadedIntent);
							}
						} else {
							Intent notLoadedIntent = new Intent();
							notLoadedIntent.setAction(getActionPrefix()
									+ "broadcast.PLAYLIST_NOT_LOADED");
							notLoadedIntent
									.addCategory("android.intent.category.DEFAULT");
							// The STATUS extra tells receivers why nothing loaded: STALE,
							// NOT_FOUND or ERROR_LOADING as set in loadPlaylist.
							notLoadedIntent
									.putExtra(
											"com.ElnoBex.djmundur.alonalon.PlaylistManager.extra.STATUS",
											status.name());
							notLoadedIntent
									.putExtra(
											"com.ElnoBex.djmundur.alonalon.PlaylistManager.extra.FILENAME",
											filename);
							broadcastManager.sendBroadcast(notLoadedIntent);
						}
					}
				}
			} else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist builtPlaylist = null;
				String playlistId = null;
				// Expanding needs an earlier playlist. With none, the request ends in
				// ERROR_EXPANDING with no id in the broadcast.
				Playlist oldPlaylist = lastPlaylist;
				if (oldPlaylist != null) {
					playlistId = oldPlaylist.id;
					// Each resource id defaults to 0 when the extra is absent.
					int filesResId = intent
							.getIntExtra(
									"com.ElnoBex.djmundur.alonalon.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra(
							"com.ElnoBex.djmundur.alonalon.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra(
							"com.ElnoBex.djmundur.alonalon.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra(
							"com.ElnoBex.djmundur.alonalon.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra(
							"com.ElnoBex.djmundur.alonalon.PlaylistManager.extra.FILENAME");
					// Only an empty filename is excluded here. A null one still lets the save run,
					// and savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent
							.getBooleanExtra(
									"com.ElnoBex.djmundur.alonalon.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					// A cancel received before building starts ends the request here, with the old
					// playlist id in the error broadcast.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null,
								oldPlaylist.id);
						return;
					} else {
						if (oldPlaylist != null) {
							Resources resources = this.getResources();
							if (resources != null) {
								expander = new Playlist.PlaylistBuilder(
										oldPlaylist.id,
										oldPlaylist.name);
								if (expander != null) {
									String[] files = resources
											.getStringArray(filesResId);
									String[] titles = resources
											.getStringArray(titlesResId);
									String[] descriptions = resources
											.getStringArray(descriptionsResId);
									String[] trackTypes = resources
											.getStringArray(trackTypesResId);
									// Carries the old playlist's folder, flags, root and extras
									// over, so the built playlist differs only by the tracks added
									// from the four resource arrays.
									expander.folder = oldPlaylist.folder;
									expander.flags = oldPlaylist.flags;
									expander.root = oldPlaylist.root;
									expander.extras = oldPlaylist.extras;
									builtPlaylist = expander.addTracks(files, titles,
											descriptions, trackTypes).build();
								}
							}
						}
					}
					// A CANCEL on the main thread can cancel the expander while tracks are being
					// added, which this catches after the build.
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (builtPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService gets the expanded playlist before lastPlaylist is
							// replaced and the broadcast goes out.
							AudioService.onPlaylistExpanded(builtPlaylist);
							if (builtPlaylist != null) {
								Intent expandedIntent = new Intent();
								expandedIntent.setAction(getActionPrefix()
										+ "broadcast.PLAYLIST_EXPANDED");
								expandedIntent
										.addCategory("android.intent.category.DEFAULT");
								lastPlaylist = builtPlaylist;
								expandedIntent
										.putExtra(
												"com.ElnoBex.djmundur.alonalon.PlaylistManager.extra.PLAYLIST_ID",
												builtPlaylist.id);
								broadcastManager.sendBroadcast(expandedIntent);
							}
							// The status then moves on from EXPANDED to SAVING and then SAVED or
							// ERROR_SAVING. The saved file holds the expanded playlist.
							if (saveAfterExpanding) {
								savePlaylist(builtPlaylist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null,
							null);
				}
			} else if ((getActionPrefix() + "action.SAVE").equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent
						.getStringExtra("com.ElnoBex.djmundur.alonalon.PlaylistManager.extra.FILENAME");
				// Saves whatever the last load or expand stored. If nothing is stored, it gives
				// ERROR_SAVING.
				savePlaylist(lastPlaylist, filename);
			} else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
