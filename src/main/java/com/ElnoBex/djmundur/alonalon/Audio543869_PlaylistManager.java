/*
 * Runs playlist jobs one intent at a time on the IntentService worker: LOAD reads a stored
 * playlist, EXPAND builds a new one from string-array resources using the current playlist's
 * metadata, and SAVE writes the current playlist to a file. Each step records a PlaylistStatus
 * both in a volatile field and in shared preferences, so static helpers such as readStatus can
 * report progress without a service instance. EXPAND and SAVE read the static currentPlaylist, so
 * a LOAD or setCurrentPlaylist must come first. Outcome intents are handed to the
 * LocalBroadcastManager taken in onCreate, and CANCEL is acted on in onStartCommand.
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

public class Audio543869_PlaylistManager extends IntentService
{
	/**
	 * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
	 * thread, hence volatile.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcaster;
	/**
	 * loader and expander hold the running job so CANCEL and onDestroy can reach it; each is
	 * replaced per job and never cleared afterwards.
	 */
	private volatile Playlist.PlaylistStore loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Static, so it outlives any one service instance and is shared with callers of
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	public Audio543869_PlaylistManager()
	{
		super("Audio543869_PlaylistManager");
	}

	static Intent createLoadIntent(Context context, String filename)
	{
		// A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age
		// loads.
		Intent intent = new Intent("com.ElnoBex.djmundur.alonalon.Audio543869.PlaylistManager.action.LOAD", null, context, Audio543869_PlaylistManager.class);
		intent.putExtra("com.ElnoBex.djmundur.alonalon.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.ElnoBex.djmundur.alonalon.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		loader = new Playlist.PlaylistStore();
		if (loader != null)
			try
			{
				// now is read before the load, so the time spent loading does not count toward the
				// file's age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.isFailed())
				{
					// Example: timestamp 1000, now 5000, maxAge 3000 gives age 4000 > 3000, so
					// STALE and null; a timestamp later than now gives a negative age, which is
					// also STALE.
					long age = now - loader.timestamp;
					if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis))
					{
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					Playlist playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told of every fresh load before onHandleIntent publishes the
					// playlist as currentPlaylist.
					AudioService.onPlaylistLoaded(playlist);
					return playlist;
				}
				if (loader.isFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		// When the store reports cancelled, no status is set here, so it stays LOADING.
		return null;
	}

	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.ElnoBex.djmundur.alonalon.Audio543869.PlaylistManager", MODE_PRIVATE);
		// Enum.valueOf throws IllegalArgumentException if the stored name matches no
		// PlaylistStatus constant; missing preferences or a missing key yield UNKNOWN.
		if (prefs != null && prefs.contains("STATUS"))
			result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return result;
	}

	public static String getActionPrefix()
	{
		return "com.ElnoBex.djmundur.alonalon.Audio543869.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename)
	{
		// A null playlist or a null or empty filename fails at once with ERROR_SAVING, and the
		// error intent carries no PLAYLIST_ID.
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			// loader is replaced by a store wrapping this playlist, so a CANCEL arriving now
			// targets the save.
			loader = new Playlist.PlaylistStore(playlist);
			if (loader != null)
				try
				{
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction("com.ElnoBex.djmundur.alonalon.Audio543869.PlaylistManager.broadcast.PLAYLIST_SAVED");
					intent.addCategory("android.intent.category.DEFAULT");
					intent.putExtra("com.ElnoBex.djmundur.alonalon.PlaylistManager.extra.FILENAME", filename);
					broadcaster.sendBroadcast(intent);
				}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
				return;
			}
			return;
		}
	}

	private void setStatus(PlaylistStatus newStatus)
	{
		// The field is updated first because broadcastError reads it; commit() writes
		// synchronously, so readStatus sees the new value as soon as this returns.
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences("com.ElnoBex.djmundur.alonalon.Audio543869.PlaylistManager", MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction("com.ElnoBex.djmundur.alonalon.Audio543869.PlaylistManager.broadcast.ERROR");
		intent.addCategory("android.intent.category.DEFAULT");
		// STATUS comes from the field, so callers must call setStatus before broadcastError.
		intent.putExtra("com.ElnoBex.djmundur.alonalon.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			intent.putExtra("com.ElnoBex.djmundur.alonalon.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			intent.putExtra("com.ElnoBex.djmundur.alonalon.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcaster.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		boolean result;
		if (status != PlaylistStatus.LOADING && status != PlaylistStatus.EXPANDING)
			result = false;
		else
			result = true;
		return result;
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		boolean result;
		if (status != PlaylistStatus.SAVING && status != PlaylistStatus.EXPANDING)
			result = false;
		else
			result = true;
		return result;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A store busy while status is SAVING is left alone, so a save in progress is not marked
		// cancelled; any other pending or running load is stopped.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving()))
			loader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			int filesResId;
			int titlesResId;
			int descriptionsResId;
			int trackTypesResId;
			boolean saveAfterExpanding;
			Playlist.PlaylistBuilder builder;
			String[] files;
			String[] titles;
			String[] descriptions;
			String[] trackTypes;
			Intent expandedIntent;
			if ("com.ElnoBex.djmundur.alonalon.Audio543869.PlaylistManager.action.LOAD".equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.ElnoBex.djmundur.alonalon.PlaylistManager.extra.FILENAME");
				// Intents not built by createLoadIntent and lacking this extra get the nonzero
				// default, which turns the age check on.
				long maxAge = intent.getLongExtra("com.ElnoBex.djmundur.alonalon.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} 
				else
				{
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation is checked first, so a cancelled run reports CANCELLED_LOADING
					// even if loadPlaylist returned a playlist.
					if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} 
					else
					if (playlist != null)
					{
						if (playlist != null)
						{
							Intent localIntent = new Intent();
							localIntent.setAction("com.ElnoBex.djmundur.alonalon.Audio543869.PlaylistManager.broadcast.PLAYLIST_LOADED");
							localIntent.addCategory("android.intent.category.DEFAULT");
							// currentPlaylist is set before the intent is handed over, so
							// receivers can call getCurrentPlaylist at once.
							currentPlaylist = playlist;
							localIntent.putExtra("com.ElnoBex.djmundur.alonalon.PlaylistManager.extra.FILENAME", filename);
							localIntent.putExtra("com.ElnoBex.djmundur.alonalon.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcaster.sendBroadcast(localIntent);
						}
					} 
					else
					{
						Intent localIntent = new Intent();
						localIntent.setAction("com.ElnoBex.djmundur.alonalon.Audio543869.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						localIntent.addCategory("android.intent.category.DEFAULT");
						// STATUS is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
						localIntent.putExtra("com.ElnoBex.djmundur.alonalon.PlaylistManager.extra.STATUS", status.name());
						localIntent.putExtra("com.ElnoBex.djmundur.alonalon.PlaylistManager.extra.FILENAME", filename);
						broadcaster.sendBroadcast(localIntent);
					}
				}
			} else
			if ("com.ElnoBex.djmundur.alonalon.Audio543869.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Without a playlist from an earlier LOAD or setCurrentPlaylist, expansion ends in
				// ERROR_EXPANDING with neither filename nor id.
				Playlist source = currentPlaylist;
				if (source != null)
				{
					String playlistId = source.id;
					// Missing ids default to 0, and getStringArray throws
					// Resources.NotFoundException for id 0, so callers must supply all four.
					filesResId = intent.getIntExtra("com.ElnoBex.djmundur.alonalon.PlaylistManager.extra.FILES_RES_ID", 0);
					titlesResId = intent.getIntExtra("com.ElnoBex.djmundur.alonalon.PlaylistManager.extra.TITLES_RES_ID", 0);
					descriptionsResId = intent.getIntExtra("com.ElnoBex.djmundur.alonalon.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					trackTypesResId = intent.getIntExtra("com.ElnoBex.djmundur.alonalon.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String saveFilename = intent.getStringExtra("com.ElnoBex.djmundur.alonalon.PlaylistManager.extra.FILENAME");
					// A null filename passes this check; savePlaylist then turns it into
					// ERROR_SAVING.
					saveAfterExpanding = !"".equals(saveFilename) && intent.getBooleanExtra("com.ElnoBex.djmundur.alonalon.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					Playlist playlist = null;
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, source.id);
						return;
					} else
					if (source != null)
					{
						Resources resources = getResources();
						if (resources != null)
						{
							// The builder takes the source id and name; description, author,
							// artwork and category are copied before the tracks are added.
							expander = new Playlist.PlaylistBuilder(source.id, source.name);
							if (expander != null)
							{
								files = resources.getStringArray(filesResId);
								titles = resources.getStringArray(titlesResId);
								descriptions = resources.getStringArray(descriptionsResId);
								trackTypes = resources.getStringArray(trackTypesResId);
								builder = expander;
								builder.description = source.description;
								builder.author = source.author;
								builder.artwork = source.artwork;
								builder.category = source.category;
								playlist = builder.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Checked before the result, so an expansion cancelled midway reports
					// CANCELLED_EXPANDING even if build returned a playlist.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else
					if (playlist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null)
						{
							expandedIntent = new Intent();
							expandedIntent.setAction("com.ElnoBex.djmundur.alonalon.Audio543869.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							expandedIntent.addCategory("android.intent.category.DEFAULT");
							currentPlaylist = playlist;
							expandedIntent.putExtra("com.ElnoBex.djmundur.alonalon.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcaster.sendBroadcast(expandedIntent);
						}
						// The save runs after the EXPANDED intent and moves status on to SAVING,
						// then SAVED or ERROR_SAVING.
						if (saveAfterExpanding)
							savePlaylist(playlist, saveFilename);
					} else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else
			if ("com.ElnoBex.djmundur.alonalon.Audio543869.PlaylistManager.action.SAVE".equals(action))
			{
				// SAVING is set here and again inside savePlaylist; with no current playlist the
				// job ends in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra("com.ElnoBex.djmundur.alonalon.PlaylistManager.extra.FILENAME"));
			} else
			if ("com.ElnoBex.djmundur.alonalon.Audio543869.PlaylistManager.action.CANCEL".equals(action))
			{
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// IntentService runs queued intents one by one, so a CANCEL waiting in the queue would
		// arrive only after the job it targets; the flags are set here on the main thread instead.
		if (intent != null && "com.ElnoBex.djmundur.alonalon.Audio543869.PlaylistManager.action.CANCEL".equals(intent.getAction()))
		{
			cancelled = true;
			if (loader != null)
				loader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
			if (expander != null)
				expander.cancel();
			stopSelf();
		}
		// The CANCEL intent is still queued, and onHandleIntent later matches no job for it.
		return super.onStartCommand(intent, flags, startId);
	}
}
