/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * It records progress as a PlaylistStatus that setStatus keeps in memory and also persists to
 * private SharedPreferences, so the static is* helpers can read it from any context. Loaded or
 * expanded playlists go into the static currentPlaylist, which EXPAND and SAVE read, so a load or
 * a setCurrentPlaylist call has to come first. Cancellation arrives through onStartCommand on the
 * main thread and reaches the running work through the volatile flag and the current store or
 * builder. Successful loads and expansions are handed to AudioService before the broadcast.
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
 * A service that handles tasks related to playlists. Asynchronous.
 *
 * It is controlled by sending Intents to it. Currently supported actions:
 *
 * <ul>
 * <li>ACTION_LOAD - load a playlist from a file.</li>
 * <li>ACTION_EXPAND - expand the current playlist from its associated
 * embedded resources, optionally saving it afterwards</li>
 * <li>ACTION_SAVE - save the current playlist to a file</li>
 * <li>ACTION_CANCEL - cancel the work in progress</li>
 * </ul>
 *
 * On completion of the various actions, events are published in local broadcasts:
 *
 * <ul>
 * <li>After loading,
 * {@link com.ElnoBex.djmundur.alonalon.Audio543868_PlaylistManager#BROADCAST_PLAYLIST_LOADED},
 * or {@link com.ElnoBex.djmundur.alonalon.Audio543868_PlaylistManager#BROADCAST_PLAYLIST_NOT_LOADED}
 * if no playlist was loaded</li>
 * <li>After expansion, {@link com.ElnoBex.djmundur.alonalon.Audio543868_PlaylistManager#BROADCAST_PLAYLIST_EXPANDED}</li>
 * <li>After saving, {@link com.ElnoBex.djmundur.alonalon.Audio543868_PlaylistManager#BROADCAST_PLAYLIST_SAVED}</li>
 * <li>After an error or a cancellation,
 * {@link com.ElnoBex.djmundur.alonalon.Audio543868_PlaylistManager#BROADCAST_ERROR}</li>
 * </ul>
 *
 */
public class Audio543868_PlaylistManager extends IntentService {

   
    /**
     * Written on the worker thread and read in onDestroy on the main thread, hence volatile. It
     * starts as UNKNOWN even when the persisted copy holds something else, until the first
     * setStatus.
     */
    private volatile PlaylistStatus status = 
            PlaylistStatus.UNKNOWN;
    
    /**
     * Set only by onStartCommand when a CANCEL intent arrives. Nothing in this class clears it
     * again, so later intents on the same instance also see it.
     */
    private volatile boolean cancelled;

    /**
     * Replaced by every load and save, so cancelling always targets the most recent store.
     */
    private volatile Playlist.PlaylistStore playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    
    // The currently loaded or expanded playlist, if any.
    private static Playlist currentPlaylist;
    
    /**
     * Assigned in onCreate, which runs before any onHandleIntent, so every broadcast below can use
     * it. The broadcasts stay inside this app's process.
     */
    private LocalBroadcastManager
            broadcaster;

    /**
     * A max age of 0 means no age limit in loadPlaylist, whereas a LOAD intent without this extra
     * gets the one-day default.
     */
    static Intent createLoadIntent(Context caller, String fileName) {
        Intent i = new Intent(ACTION_LOAD, null, caller, Audio543868_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, fileName);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    /**
     * Returns null when the store is cancelled or failed, the file is missing or unreadable, or it
     * is older than maxAgeMillis. A cancelled store sets no status here, so the status stays as the
     * caller left it.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        Playlist playlist = null;
        this.playlistLoader = new Playlist.PlaylistStore();
        if (this.playlistLoader != null) {
            try {
                // The time is taken before loading, so the age is measured from when the request
                // started and the load time is not counted.
                long before = System.currentTimeMillis();
                this.playlistLoader.load(this,
                        fileName);
                if (!(this.playlistLoader.isCancelled() || 
                        this.playlistLoader.isFailed())) {
                    // Example: before 10,000,000 with a timestamp of 9,000,000 gives an age of
                    // 1,000,000 ms. That is within the one-day default of 86,400,000, so the
                    // playlist is FRESH.
                    long age = (before - 
                            this.playlistLoader.timestamp);
                    // maxAgeMillis of zero or less means no limit. A timestamp later than now gives
                    // a negative age, which counts as stale whenever a limit is set.
                    if (maxAgeMillis <= 0L || (age >= 0L && age <= maxAgeMillis)) {
                        playlist = this.playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.
                                FRESH);
                        // AudioService hears of the playlist here; currentPlaylist and the LOADED
                        // broadcast are set later in onHandleIntent.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.
                                STALE);
                    }
                } else if (this.playlistLoader.isFailed()) {
                    setStatus(PlaylistStatus.
                            ERROR_LOADING);
                }
            } catch (FileNotFoundException notFound) {
                setStatus(PlaylistStatus.
                        NOT_FOUND);
            } catch (IOException x) {
                x.printStackTrace();
                setStatus(PlaylistStatus.
                        ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the persisted status rather than an instance field, so it answers even when no service
     * instance is running. A missing key yields UNKNOWN. valueOf expects a constant name, which is
     * all that setStatus writes.
     */
    static PlaylistStatus readStatus(ContextWrapper fromContext) {
        PlaylistStatus status = 
                PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = fromContext
                .getSharedPreferences(
                        PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREF_STATUS)) {
                status = PlaylistStatus.valueOf(prefs
                        .getString(PREF_STATUS, 
                                PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Matches the start of every ACTION_ and BROADCAST_ string below, but not the EXTRA_ keys,
     * which leave out Audio543868.
     */
    public static String getActionPrefix() {
        return "com.ElnoBex.djmundur.alonalon.Audio543868.PlaylistManager.";
    }

    /**
     * Lets another component supply the playlist that later EXPAND and SAVE intents work on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty name ends in ERROR_SAVING plus an error broadcast, and no
     * store is created. Otherwise the outcome is SAVED with a SAVED broadcast, or ERROR_SAVING
     * when the write throws.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        
        if (playlist == null || fileName == null || "".equals(fileName)) {
            
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(
                    fileName, null);
            return;
            
        }
            
            // SAVING is set before the write so that isSavingOrExpanding reports it, and so that
            // onDestroy lets this save finish instead of cancelling the store.
            setStatus(PlaylistStatus.SAVING);
            this.playlistLoader = new Playlist.PlaylistStore(playlist);
            if (this.playlistLoader == null) {
                return;
            }
            try {
                this.playlistLoader.save(this,
                        fileName);
                
                setStatus(PlaylistStatus.SAVED);
                Intent savedIntent = new Intent();
                savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                savedIntent.addCategory("android.intent.category.DEFAULT");
                savedIntent.putExtra(EXTRA_FILENAME, fileName);
                this.broadcaster.sendBroadcast(savedIntent);
                
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(fileName,
                        null);
            }
        }

    /**
     * commit writes synchronously, so once this returns readStatus in the same process already
     * sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus) 
    {
        this.status = newStatus;
        SharedPreferences prefs = getSharedPreferences(
                PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The status extra comes from this.status, so callers set the failure status first. Each
     * caller here does so before calling this.
     */
    private void broadcastError(String fileName, String playlistId) 
    {
        Intent errIntent = new Intent();
        errIntent.setAction(BROADCAST_ERROR);
        errIntent.addCategory("android.intent.category.DEFAULT");
        errIntent.putExtra(EXTRA_STATUS, this.status.name());
        if (fileName != null) {
            errIntent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            errIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(errIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Like the two checks below, this reads the persisted status, so it reflects the last value
     * any instance stored.
     */
    static boolean isExpanding(ContextWrapper forContext) 
    {
        return readStatus(forContext) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper forContext) 
    {
        PlaylistStatus status = readStatus(forContext);
        return status == PlaylistStatus.LOADING 
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper forContext) 
    {
        PlaylistStatus status = readStatus(forContext);
        return status == PlaylistStatus.SAVING 
                || status == PlaylistStatus.EXPANDING;
    }

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audio543868_PlaylistManager() {
        super("Audio543868_PlaylistManager"); 
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtain a LocalBroadcastManager:
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish, while a running load has its store marked
        // CANCELLED. A pending or running expansion is cancelled in any case.
        if (this.status != PlaylistStatus.SAVING) {
            if ((this.playlistLoader != null) && 
                    (this.playlistLoader.isLoading() || 
                    this.playlistLoader
                            .isSaving())) {
                this.playlistLoader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
            }
        }
        
        if ((this.playlistExpander != null) && 
                (this.playlistExpander.isPending() || 
                this.playlistExpander
                        .isRunning())) {
            this.playlistExpander.cancel();
        }
        
        super.onDestroy();
    }

    /**
     * Runs on the single worker thread; the next queued intent starts only after this returns.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            Playlist loadedPlaylist;
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                
                // LOADING is persisted before the extras are checked, so isLoadingOrExpanding
                // turns true as soon as handling starts.
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                long maxAge = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, 
                        DEFAULT_MAX_AGE_MILLISECS);
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, 
                            null);
                    return;
                }
                loadedPlaylist = loadPlaylist(
                        fileName, 
                        maxAge);
                // Cancellation outranks any result, even a playlist that loadPlaylist returned.
                // The check also trips on a cancelled expander left over from an earlier EXPAND on
                // this instance.
                if (this.cancelled || 
                        ((this.playlistLoader != null) &&  
                                this.playlistLoader.isCancelled())
                        || (this.playlistExpander != null 
                           && this.playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, 
                            null);
                    return;
                } else if (loadedPlaylist == null) {
                    // Loading error, broadcast not loaded
                    
                    
                    Intent notLoadedIntent = new Intent();
                    // The status extra tells why: STALE, NOT_FOUND or ERROR_LOADING.
                    notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    notLoadedIntent.addCategory(
                            "android.intent.category.DEFAULT");
                    notLoadedIntent.putExtra(
                            EXTRA_STATUS, 
                            this.status.name());
                    notLoadedIntent.putExtra(
                            EXTRA_FILENAME, 
                            fileName);
                    broadcaster.sendBroadcast(notLoadedIntent);
                         
                    return;
                    
                } else if (loadedPlaylist != null) {
                    // Loading succeeded, broadcast loaded
                    if (loadedPlaylist != null) {
                        Intent pLoadedIntent = new Intent();
                        pLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        pLoadedIntent.addCategory(
                                "android.intent.category.DEFAULT");
                        // currentPlaylist changes only on success, so a failed or stale load
                        // leaves the previous playlist for EXPAND and SAVE.
                        currentPlaylist = loadedPlaylist;
                        pLoadedIntent.putExtra(
                                EXTRA_FILENAME, 
                                fileName);
                        pLoadedIntent.putExtra(
                                EXTRA_PLAYLIST_ID, 
                                loadedPlaylist
                                        .id);
                        broadcaster.sendBroadcast(pLoadedIntent);
                        
                    }
                    return;
                }
                
            } else if (ACTION_EXPAND.equals(action)) {
                // Expand the currently loaded playlist.
                
                setStatus(PlaylistStatus.EXPANDING);
                loadedPlaylist = null;
                // The static reference is read once, so a setCurrentPlaylist call during expansion
                // does not change which playlist gets expanded.
                Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist != null) {
                    String sourcePlaylistId = sourcePlaylist
                            .id;
                    // All four resource ids are needed to build tracks. Each missing extra
                    // defaults to 0, and getStringArray cannot resolve that id.
                    int filesResId = intent.getIntExtra(
                            EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(
                            EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent
                            .getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent
                            .getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String fileName = intent
                            .getStringExtra(EXTRA_FILENAME);
                    // A save needs the flag set and a name other than "". A null name passes this
                    // test, but savePlaylist then ends in ERROR_SAVING.
                    boolean save = !"".equals(fileName) 
                            && intent.getBooleanExtra(
                            EXTRA_SAVE_AFTER_EXPANDING, 
                                    false);
                    
                    if (this.cancelled) {
                        // Cancelled immediately before the expansion begins
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null,
                                sourcePlaylist
                                .id);
                        return;
                    } else if (sourcePlaylist != null) {
                        Resources resources = this
                                .getResources();
                        if (resources != null) {
                            this.playlistExpander = new Playlist.PlaylistBuilder(
                                    sourcePlaylist
                                            .id,
                                    sourcePlaylist
                                            .name);
                            if (this.playlistExpander != null) {
                                String[] files = resources
                                        .getStringArray(filesResId);
                                String[] titles = resources
                                        .getStringArray(titlesResId);
                                String[] descriptions = resources
                                        .getStringArray(descriptionsResId);
                                String[] trackTypes = resources
                                        .getStringArray(trackTypesResId);
                                // Only the tracks come from resources; the metadata, extras, tags
                                // and settings are taken from the source playlist.
                                this.playlistExpander
                                        .metadata = sourcePlaylist.metadata;
                                this.playlistExpander
                                        .extras = sourcePlaylist.extras;
                                this.playlistExpander
                                        .tags = sourcePlaylist
                                        .tags;
                                this.playlistExpander
                                        .settings = sourcePlaylist
                                        .settings;
                                loadedPlaylist = this.playlistExpander
                                        .addTracks(files, titles, 
                                                descriptions, 
                                                trackTypes)
                                        .build();
                            }
                        }
                    }
                    // A cancelled builder overrides any playlist it built. A null builder falls
                    // through to the ERROR_EXPANDING branch, because nothing was built.
                    if (this.playlistExpander == null || !this.playlistExpander.isCancelled()) {
                        if (loadedPlaylist != null) {
                            // Expanded successfully, broadcast
                            setStatus(PlaylistStatus.
                                    EXPANDED);
                            // AudioService is told before currentPlaylist is replaced and the
                            // EXPANDED broadcast goes out.
                            AudioService
                                    .onPlaylistExpanded(loadedPlaylist);
                            if (loadedPlaylist != null) {
                                Intent expIntent = new Intent();
                                expIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                expIntent.addCategory(
                                        "android.intent.category.DEFAULT");
                                currentPlaylist = loadedPlaylist;
                                expIntent.putExtra(EXTRA_PLAYLIST_ID,
                                        loadedPlaylist
                                        .id);
                                broadcaster.sendBroadcast(expIntent);
                                
                            }
                            // The save runs on this same thread straight after, so EXPANDED is
                            // soon followed by SAVING and then SAVED or ERROR_SAVING.
                            if (save) {
                                savePlaylist(loadedPlaylist,
                                        fileName);
                            }
                            
                        } else {
                            // Expansion error
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null,
                                    sourcePlaylistId);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null,
                                sourcePlaylistId);
                    }
                    
                } else {
                    // There was nothing to expand, so the error carries neither a file name nor a
                    // playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                
            } else if (ACTION_SAVE.equals(action)) {
                // Save the currently loaded playlist
                
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds at this moment; while it is null, the save
                // ends in ERROR_SAVING.
                savePlaylist(currentPlaylist,
                        intent.getStringExtra(EXTRA_FILENAME));
                
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * This runs on the main thread as each intent arrives, before it is queued. A CANCEL can
     * therefore reach the work in progress instead of waiting behind it. A null intent is given
     * the CANCEL action but then ignored by the intent != null check.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) 
    {
        String action = (intent != null) ? intent.getAction() : 
            ACTION_CANCEL;
        if (intent != null && ACTION_CANCEL.equals(action)) {
            this.cancelled = true;
            if (this.playlistLoader != null) {
                // The state is written directly so that the store's isCancelled sees it, and so
                // does the check in onHandleIntent after loading.
                this.playlistLoader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
            }
            if (this.playlistExpander != null) {
                this.playlistExpander.cancel();
            }
            // Stopping the service leads to onDestroy, which cancels any pending or running
            // expansion. The CANCEL intent itself is still queued by super and does nothing in
            // onHandleIntent.
            this.stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Since these are private, code outside this class gets an action string only through
     * createLoadIntent or the prefix from getActionPrefix.
     */
    private static final String ACTION_LOAD = "com.ElnoBex.djmundur.alonalon.Audio543868.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.ElnoBex.djmundur.alonalon.Audio543868.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.ElnoBex.djmundur.alonalon.Audio543868.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.ElnoBex.djmundur.alonalon.Audio543868.PlaylistManager.action.CANCEL";

    private static final String EXTRA_FILENAME = "com.ElnoBex.djmundur.alonalon.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.ElnoBex.djmundur.alonalon.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.ElnoBex.djmundur.alonalon.PlaylistManager.extra.STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.ElnoBex.djmundur.alonalon.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.ElnoBex.djmundur.alonalon.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.ElnoBex.djmundur.alonalon.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ElnoBex.djmundur.alonalon.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ElnoBex.djmundur.alonalon.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ElnoBex.djmundur.alonalon.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String BROADCAST_PLAYLIST_LOADED = "com.ElnoBex.djmundur.alonalon.Audio543868.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.ElnoBex.djmundur.alonalon.Audio543868.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.ElnoBex.djmundur.alonalon.Audio543868.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.ElnoBex.djmundur.alonalon.Audio543868.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR = "com.ElnoBex.djmundur.alonalon.Audio543868.PlaylistManager.broadcast.ERROR";

    /**
     * This preferences file holds one key, PREF_STATUS, which only setStatus writes.
     */
    private static final String PREFS_NAME = "com.ElnoBex.djmundur.alonalon.Audio543868.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms, one day. It is used when a LOAD intent has no max-age
     * extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 1000L * 60L * 60L * 24L;

}
