/*
 * Runs playlist load, expand, save and cancel requests and reports each outcome through local
 * broadcasts. IntentService handles the queued intents one at a time on its worker thread. Every
 * step records a PlaylistStatus both in a volatile field and in private shared preferences, so
 * static helpers such as readStatus and isLoading can query progress from any context without
 * binding to the service. A loaded or expanded playlist is kept in a static field, and the expand
 * and save requests read it, so they depend on an earlier successful load or a setCurrentPlaylist
 * call. Cancel intents are acted on in onStartCommand on the main thread, which marks the shared
 * loader and expander as cancelled; the worker checks them after each stage.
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

/**
 * An {@link android.app.IntentService} subclass for handling asynchronous playlist requests.
 */
public class Audio543875_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives any one service instance for as long as the process lives. It is
     * replaced only after a successful load or expand, or through setCurrentPlaylist, and
     * ACTION_SAVE saves whatever it holds.
     */
    private static Playlist currentPlaylist;
    // State of the playlist manager / loader
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The worker thread writes this, and onStartCommand and onDestroy read it on the main thread
     * to mark the store cancelled. Each load or save replaces it, so it always refers to the most
     * recent store.
     */
    private volatile Playlist.PlaylistStore loader;
    /**
     * Created anew for each expand request and kept afterwards, so a later load on the same
     * instance also checks whether it was cancelled.
     */
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set only by a cancel intent in onStartCommand. Nothing shown resets it, so it holds for the
     * rest of this instance's life.
     */
    private volatile boolean cancelled;
    /**
     * Assigned in onCreate, which runs before any onHandleIntent call, so the broadcast helpers
     * can use it without a null check.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Creates an IntentService.  Invoked by the system when the service is first created.
     */
    public Audio543875_PlaylistManager() {
        // The name passed to IntentService becomes the name of its worker thread.
        super(Audio543875_PlaylistManager.class.getSimpleName());
    }

    /**
     * Builds an explicit ACTION_LOAD intent for this service. It puts a max age of 0, which
     * loadPlaylist treats as no age limit (maxAgeMillis <= 0). The one-day default therefore
     * applies only to intents that omit the extra.
     */
    static Intent createLoadIntent(Context ctx, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, // Action
                null, // Data
                ctx,  // Service context
                Audio543875_PlaylistManager.class
        );

        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Assigns the field loader before reading, so a cancel arriving on the main thread can reach
     * the store while load runs. It returns the playlist only on the FRESH path. In every other
     * case it returns null, with the status set to STALE, ERROR_LOADING or NOT_FOUND, or left at
     * LOADING when the store was cancelled.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        Playlist result = null;
        // Create the store that reads the playlist file
        loader = new Playlist.PlaylistStore();
        if (loader == null) {
            // Couldn't create the store, so nothing can be loaded
            return null;
        }

        try {
            // The time is taken before loading, so elapsed runs from the stored timestamp to the
            // moment the load began.
            long now = System.currentTimeMillis();
            loader.load(this, fileName);
            if (!loader.isCancelled() && !loader.isFailed()) {
                // Example: a timestamp one hour old gives elapsed = 3,600,000. That is fresh with
                // the default maxAge of 86,400,000 and stale with a maxAge of 1,800,000. A
                // timestamp in the future gives a negative elapsed, which counts as stale unless
                // maxAge <= 0.
                long elapsed = now - loader.timestamp;

                if (maxAgeMillis <= 0 || (elapsed >= 0 && elapsed <= maxAgeMillis)) {
                    result = loader.getPlaylist(this);
                    // The playlist is loaded; let the audio service know
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService hears about the playlist before onHandleIntent stores it as
                    // current and sends the loaded broadcast.
                    AudioService.onPlaylistLoaded(result);
                } else {
                    // Playlist is stale
                    setStatus(PlaylistStatus.STALE);
                }
            } else if (loader.isFailed()) {
                // A cancelled store falls through both branches and leaves the status at LOADING;
                // onHandleIntent then reports CANCELLED_LOADING.
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch (FileNotFoundException e) {
            // FileNotFoundException is a subclass of IOException, so its catch must come first or
            // the code won't compile. This ordering also keeps NOT_FOUND separate from
            // ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return result;
    }

    /**
     * Reads the last status written by setStatus from shared preferences, so it reflects whichever
     * instance wrote last and works even when the service isn't running. It returns UNKNOWN when
     * the key is absent. Enum.valueOf throws IllegalArgumentException for a stored string that
     * isn't a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = ctx.getSharedPreferences(
                    PREFS_NAME,
                    Context.MODE_PRIVATE
                );

        if (prefs != null) {
            if (prefs.contains(PREF_STATUS)) {
                String stat = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
                result = PlaylistStatus.valueOf(stat);
            }
        }

        return result;
    }

    /**
     * The prefix of the ACTION_ and BROADCAST_ strings: the preferences name and a dot. The EXTRA_
     * strings omit Audio543875.
     */
    public static String getActionPrefix() {
        return PREFS_NAME + ".";
    }

    static void setCurrentPlaylist(Playlist currentPlaylistArg) {
        currentPlaylist = currentPlaylistArg;
    }

    /**
     * Wraps the playlist in a new store and keeps it in loader. Because the status is SAVING
     * during the write, onDestroy leaves this store alone while a cancel intent still marks it.
     * Success sends BROADCAST_PLAYLIST_SAVED with the file name; every failure sends the error
     * broadcast with ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        // A null playlist means nothing is current, for example on ACTION_SAVE before any load.
        // fileName may be null here, and broadcastError then leaves the extra out.
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        loader = new Playlist.PlaylistStore(playlist);
        if (loader == null) { return; }

        try {
            loader.save(this, fileName);
            setStatus(PlaylistStatus.SAVED);
            // Broadcast playlist saved message
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, fileName);
            broadcastManager.sendBroadcast(intent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * Keeps the field and the stored preference in step. commit writes synchronously on the worker
     * thread, so the status is persisted before any broadcast that follows it.
     */
    private void setStatus(PlaylistStatus statusArg) {
        status = statusArg;
        // Also, save the status to shared preferences
        SharedPreferences prefs = getSharedPreferences(
                PREFS_NAME,
                Context.MODE_PRIVATE
        );

        SharedPreferences.Editor ed = null;
        if (prefs != null) {
            ed = prefs.edit();
            if (ed != null) {
                ed.putString(PREF_STATUS, statusArg.name());
                ed.commit();
            }
        }
    }

    /**
     * EXTRA_STATUS comes from the status field, so each caller must call setStatus before this
     * method. Otherwise receivers get the previous step's status.
     */
    private void broadcastError(String fileName, String playlistId) {
        // Broadcast the current status as an error
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper ctx) {
        return (readStatus(ctx) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoading(ContextWrapper ctx) {
        PlaylistStatus stat = readStatus(ctx);
        // EXPANDING counts as loading as well as LOADING; the finished and error states all return
        // false.
        return (    stat == PlaylistStatus.LOADING
                ||  stat == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper ctx) {
        PlaylistStatus stat = readStatus(ctx);
        // True for SAVING and also for EXPANDING; SAVED and ERROR_SAVING return false.
        return (   stat == PlaylistStatus.SAVING
                || stat == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Get a reference to the broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread while the worker may still be inside load or save. The store is
     * marked cancelled unless the status is SAVING, so an ongoing write is left to finish. A
     * pending or running expansion is always cancelled.
     */
    @Override
    public void onDestroy() {
        // Cancel reading the loader's input stream
        if (    status != PlaylistStatus.SAVING
            &&  loader != null
            &&  (loader.isLoading() || loader.isSaving()))
        {
            loader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
        }

        // Cancel expansion
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Processes commands sent via Audio543875_PlaylistManager's static methods.
     *
     * @param intent An instance of android.content.Intent specifying the operation to perform.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread. Each branch ends with exactly one broadcast that reports its
        // result, except that a successful expand with saving enabled sends the expanded broadcast
        // and then the save result.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is written before the file name is checked, so readers can briefly see
                // LOADING for a request that then ends in ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // If the extra is absent the limit is one day; createLoadIntent always sets it to
                // 0, meaning no limit.
                final long maxAgeMillis = intent.getLongExtra(
                    EXTRA_MAX_AGE_MILLISECS,
                    DEFAULT_MAX_AGE_MILLISECS
                );
                if (fileName == null || fileName.equals("")) {
                    // User error; shouldn't have called this with an empty file name
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }

                // Load the playlist
                Playlist loadedPlaylist = loadPlaylist(fileName, maxAgeMillis);

                // Cancellation can come from three places: the cancel flag, the store marked by
                // onStartCommand or onDestroy, or an expander from an earlier expand on this
                // instance. Any of them turns the result into CANCELLED_LOADING, even when a
                // playlist was read.
                if (    cancelled
                    ||  (loader != null && loader.isCancelled())
                    ||  (expander != null && expander.isCancelled())
                ) {
                    // Stop if cancelled
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                } else {
                    // Broadcast appropriate message: loaded/not loaded
                    if (loadedPlaylist != null) {
                        if (loadedPlaylist != null) {
                            // Broadcast playlist loaded message
                            Intent broadcastIntent = new Intent();
                            // The playlist is made current before the broadcast is sent, so
                            // receivers that call getCurrentPlaylist see the new one.
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Store the loaded playlist in the static field (thus marking it current)
                            Audio543875_PlaylistManager.setCurrentPlaylist(loadedPlaylist);
                            // Include filename & playlist id
                            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                            // Broadcast the intent
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // Broadcast playlist not loaded message
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status tells receivers which failure occurred: NOT_FOUND, STALE or
                        // ERROR_LOADING. After a cancelled store it would be LOADING, but that
                        // path is caught earlier.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expanding builds a new playlist from the current one's id, name and attributes
                // plus tracks from four string-array resources. It fails with ERROR_EXPANDING when
                // no playlist is current.
                setStatus(PlaylistStatus.EXPANDING);
                // Get the current playlist
                final Playlist currentPlaylist = Audio543875_PlaylistManager.getCurrentPlaylist();
                String playlistId = null;
                if (currentPlaylist != null) {
                    playlistId = currentPlaylist.id;
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    // Bail out
                    return;
                }

                // Grab all the necessary inputs for creating a new playlist
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // A null file name passes this check, because !"".equals(null) is true.
                // savePlaylist then reports ERROR_SAVING. Only an empty name or a false or absent
                // flag turns saving off.
                final boolean saveAfterExpanding = !"".equals(fileName)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist expandedPlaylist = null;

                // The cancel flag is checked once, before the build. A cancel that arrives during
                // the build is seen through expander.isCancelled below.
                if (cancelled) {
                    // Stop if cancelled; reported through the error broadcast
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                } else {
                    if (currentPlaylist != null) {
                        // Expand the playlist
                        final Resources res = getResources();
                        if (res != null) {
                            // The builder keeps the current id and name, so the expanded playlist
                            // replaces the current one under the same id.
                            expander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.name);
                            if (expander != null) {
                                final String[] files = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] trackTypes = res.getStringArray(trackTypesResId);
                                final Playlist.PlaylistBuilder builder = expander;
                                // Copy attributes from current playlist
                                builder.description = currentPlaylist.description;
                                builder.genre = currentPlaylist.genre;
                                builder.author = currentPlaylist.author;
                                builder.language = currentPlaylist.language;
                                // A null result from build leads to ERROR_EXPANDING below.
                                expandedPlaylist = builder.addTracks(files, titles, descriptions, trackTypes)  // Expand
                                                .build();                    // Build
                            }
                        }
                    }
                }

                // A cancel from onStartCommand or onDestroy during the build overrides any
                // playlist that was built.
                if (expander != null && expander.isCancelled()) {
                    // Bailing out because cancelled; reported through the error broadcast
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (expandedPlaylist != null) {
                    // Expanding the playlist was successful
                    setStatus(PlaylistStatus.EXPANDED);
                    // Notify the service that the playlist was expanded
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    if (expandedPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Set the current playlist
                        Audio543875_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
                        // Include playlist id in the broadcast
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        // Broadcast the intent
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }

                    // If saveAfterExpanding is true, also save the playlist
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, fileName);
                    }
                } else {
                    // Failed to expand the playlist
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves the static current playlist. With none loaded, or with a missing file
                // name, savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                // Extract extras and save
                final Playlist playlist = currentPlaylist;
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation logic is within onStartCommand
            }
        }
    }

    /**
     * Overridden to initiate cancellation.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread as soon as an intent arrives, before it is
            // queued. This lets a cancel reach work already running in onHandleIntent.
            if (ACTION_CANCEL.equals(action)) {
                // Cancel the process
                cancelled = true;
                if (loader != null) {
                    // This should stop loader from reading the playlist stream
                    loader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stop service
                stopSelf();
            }
        }
        // Queues the intent for onHandleIntent, including cancel intents, which do nothing there.
        return super.onStartCommand(intent,flags,startId);
    }

    /**
     * Intent actions, broadcasts, extras and preference keys
     */
    private static final String ACTION_LOAD = "com.ElnoBex.djmundur.alonalon.Audio543875.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.ElnoBex.djmundur.alonalon.Audio543875.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.ElnoBex.djmundur.alonalon.Audio543875.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.ElnoBex.djmundur.alonalon.Audio543875.PlaylistManager.action.CANCEL";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.ElnoBex.djmundur.alonalon.Audio543875.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.ElnoBex.djmundur.alonalon.Audio543875.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.ElnoBex.djmundur.alonalon.Audio543875.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.ElnoBex.djmundur.alonalon.Audio543875.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.ElnoBex.djmundur.alonalon.Audio543875.PlaylistManager.broadcast.ERROR";
    private static final String EXTRA_FILENAME = "com.ElnoBex.djmundur.alonalon.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.ElnoBex.djmundur.alonalon.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.ElnoBex.djmundur.alonalon.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.ElnoBex.djmundur.alonalon.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.ElnoBex.djmundur.alonalon.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.ElnoBex.djmundur.alonalon.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ElnoBex.djmundur.alonalon.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ElnoBex.djmundur.alonalon.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ElnoBex.djmundur.alonalon.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * One day: 24 × 60 × 60 × 1000 = 86,400,000 ms.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;
    /**
     * Used as the shared preferences file name and, through getActionPrefix, as the prefix of the
     * action and broadcast strings.
     */
    private static final String PREFS_NAME = "com.ElnoBex.djmundur.alonalon.Audio543875.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
}
