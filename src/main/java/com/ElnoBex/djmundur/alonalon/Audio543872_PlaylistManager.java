/*
 * Runs playlist jobs on a background worker thread. LOAD reads a saved playlist if it is young
 * enough, EXPAND builds a fuller playlist from the current one plus string-array resources, and
 * SAVE writes the current playlist to a file. Each step records its PlaylistStatus in a field and
 * in private shared preferences, which the static is… helpers read so other components can poll
 * progress. Results go out as local broadcasts, and the loaded or expanded playlist is kept in a
 * static field that EXPAND and SAVE read, so a LOAD or setCurrentPlaylist call must come first.
 * CANCEL acts in onStartCommand as soon as it arrives, before queued work runs, by raising a flag
 * and marking the active store or builder cancelled.
 */
package com.ElnoBex.djmundur.alonalon;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.ElnoBex.djmundur.alonalon.Playlist.PlaylistBuilder;
import com.ElnoBex.djmundur.alonalon.Playlist.PlaylistStore;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService handles queued intents one at a time on a single worker thread, so LOAD, EXPAND
 * and SAVE never overlap, while onStartCommand and onDestroy run on the main thread and reach into
 * the same fields.
 */
public class Audio543872_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives each service instance; it is set after a successful LOAD or EXPAND or
     * through setCurrentPlaylist, and it is the input of every EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set only by CANCEL in onStartCommand and never cleared in this class, so for the rest of
     * this instance's life each later LOAD reports CANCELLED_LOADING and each later EXPAND stops
     * before building.
     */
    private volatile boolean cancelled;
    /**
     * Volatile because the main thread reads it in onStartCommand and onDestroy to cancel work the
     * worker thread started.
     */
    private volatile PlaylistBuilder expander;
    /**
     * Holds the store of the latest load or save; savePlaylist reuses this field, so CANCEL can
     * mark a save as well as a load.
     */
    private volatile PlaylistStore loader;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;  //not yet started
    
    /**
     * The name given to the superclass names the worker thread.
     */
    public Audio543872_PlaylistManager() {
        super("Audio543872_PlaylistManager");
    }
    
    /**
     * Builds a LOAD intent with a maximum age of 0, which loadPlaylist treats as no age limit, so
     * any saved playlist that reads correctly is accepted. Without that extra, onHandleIntent
     * would fall back to a one-day limit.
     */
    static Intent createLoadIntent(Context c, String playlistFilename) {
        Intent i = new Intent("com.ElnoBex.djmundur.alonalon.Audio543872.PlaylistManager.action.LOAD", null, c, Audio543872_PlaylistManager.class);
        i.putExtra("com.ElnoBex.djmundur.alonalon.PlaylistManager.extra.FILENAME", playlistFilename);
        i.putExtra("com.ElnoBex.djmundur.alonalon.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return i;
    }
    
    /**
     * Returns null when the file is missing, stale, unreadable, or the read was cancelled or
     * failed. On a cancelled read the status is left as the caller set it (LOADING).
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
      // Read the saved playlist and its date, then take the playlist only if it's new enough
        Playlist p = null;
        loader = new PlaylistStore();
        if (loader != null) {
            try {
                long currentTimeMillisecs = System.currentTimeMillis();
                loader.load(this, filename);  //read playlist and saved date
                if (!loader.isCancelled() && !loader.isFailed()) {
                    // Taken from a clock reading made before the read, so the time spent reading
                    // does not count against the limit.
                    long age = currentTimeMillisecs - loader.timestamp;
                    // A limit of zero or less accepts any age. Otherwise the age must lie in
                    // 0..limit, so a saved timestamp later than the clock reading gives a negative
                    // age and counts as STALE. Example: clock 10,000, timestamp 4,000 gives age
                    // 6,000, accepted under a 7,000 limit and STALE under 5,000.
                    if (maxAgeMillisecs <= 0L || (age >= 0 && age <= maxAgeMillisecs)) {
                      // Only take the playlist if it's new enough
                        p = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told here, before onHandleIntent sends PLAYLIST_LOADED,
                        // so it is notified even if onHandleIntent then reports the load as
                        // cancelled.
                        AudioService.onPlaylistLoaded(p);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
    
        return p;
    }
    
    /**
     * Reads the persisted status, so it works from any component with a context, even while no
     * instance of this service exists. A stored name that is not an enum constant makes valueOf
     * throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;  //not yet started
        SharedPreferences prefs = cw.getSharedPreferences("com.ElnoBex.djmundur.alonalon.Audio543872.PlaylistManager", MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        
        return status;
    }
    
    /**
     * Matches the action and broadcast names, for example prefix + "action.LOAD". The extra keys
     * use "com.ElnoBex.djmundur.alonalon.PlaylistManager.extra." instead.
     */
    public static String getActionPrefix() {
        return "com.ElnoBex.djmundur.alonalon.Audio543872.PlaylistManager.";
    }
    
    /**
     * Lets callers supply the playlist that EXPAND and SAVE work on without running LOAD.
     */
    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }
    
    /**
     * Reports success as PLAYLIST_SAVED with the filename and every failure as ERROR_SAVING
     * through broadcastError.
     */
    private void savePlaylist(Playlist p, String filename) {
        if (p == null || filename == null || "".equals(filename)) {
            // Nothing to save
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        
        // Set before the write starts so onDestroy sees SAVING and leaves the store alone.
        setStatus(PlaylistStatus.SAVING);
        // Stored in loader so a CANCEL arriving during the write can mark it.
        loader = new PlaylistStore(p);
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent msg = new Intent();
            msg.setAction("com.ElnoBex.djmundur.alonalon.Audio543872.PlaylistManager.broadcast.PLAYLIST_SAVED");
            msg.addCategory(Intent.CATEGORY_DEFAULT);
            msg.putExtra("com.ElnoBex.djmundur.alonalon.PlaylistManager.extra.FILENAME", filename);
            broadcastManager.sendBroadcast(msg);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
    
    /**
     * Updates the field and the preference together; commit writes synchronously, so the new value
     * is stored when this returns and readStatus in another component sees it.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;  //current status
        SharedPreferences prefs = getSharedPreferences("com.ElnoBex.djmundur.alonalon.Audio543872.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());  //persist current status
                editor.commit();
            }
        }
    }
    
    /**
     * Sends the current status field as the error code, so callers must set the error status
     * first. Filename and playlist id are added only when non-null; EXPAND errors, for example,
     * pass only the id.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent msg = new Intent();
        msg.setAction("com.ElnoBex.djmundur.alonalon.Audio543872.PlaylistManager.broadcast.ERROR");
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.putExtra("com.ElnoBex.djmundur.alonalon.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            msg.putExtra("com.ElnoBex.djmundur.alonalon.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            msg.putExtra("com.ElnoBex.djmundur.alonalon.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(msg);
    }
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    /**
     * These checks read the persisted status rather than the field, so they answer for whichever
     * run last wrote it.
     */
    static boolean isExpanding(ContextWrapper cw) {
        return (readStatus(cw) == PlaylistStatus.EXPANDING);
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // Fetched here rather than in the constructor because the service has no context until it
        // is attached; every broadcast in this class goes through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // Runs on the main thread when the service stops, after the queue empties or after
        // stopSelf from CANCEL.
        if (status != PlaylistStatus.SAVING) {  // Leave a running save to finish
            if (loader != null && (loader.isLoading() || loader.isSaving())) {
                loader.state = PlaylistStore.StoreState.CANCELLED;  //abort current load
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();  //abort current expanding
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            // Nothing to do
            return;
        }
        final String action = intent.getAction();
        if ("com.ElnoBex.djmundur.alonalon.Audio543872.PlaylistManager.action.LOAD".equals(action)) {
            // LOAD
            setStatus(PlaylistStatus.LOADING);
            
            String filename = intent.getStringExtra("com.ElnoBex.djmundur.alonalon.PlaylistManager.extra.FILENAME");
            // An intent without this extra gets a one-day limit; 0 or less means no limit.
            long maxAgeInMillisecs = intent.getLongExtra("com.ElnoBex.djmundur.alonalon.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            if (filename == null || "".equals(filename)) {
                // Nothing to load
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            
            // Leaves the status at FRESH, STALE, NOT_FOUND or ERROR_LOADING, or still at LOADING
            // when the read was cancelled.
            Playlist p = loadPlaylist(filename, maxAgeInMillisecs);
            
            // Checked before the result, so a cancel wins even over a playlist that loaded: the
            // FRESH status is replaced and the static playlist is not updated. A cancelled
            // expander left from an earlier EXPAND in this instance also counts.
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                // This LOAD or a running job was cancelled
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            } else if (p == null) {
                // Nothing was loaded
                Intent msg = new Intent();
                msg.setAction("com.ElnoBex.djmundur.alonalon.Audio543872.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                msg.addCategory(Intent.CATEGORY_DEFAULT);
                // Carries STALE, NOT_FOUND or ERROR_LOADING.
                msg.putExtra("com.ElnoBex.djmundur.alonalon.PlaylistManager.extra.STATUS", status.name());
                msg.putExtra("com.ElnoBex.djmundur.alonalon.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(msg);
            } else {
                // Playlist OK
                if (p != null) {
                    // Loaded OK
                    Intent msg = new Intent();
                    msg.setAction("com.ElnoBex.djmundur.alonalon.Audio543872.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    msg.addCategory(Intent.CATEGORY_DEFAULT);
                    // Stored before the broadcast so receivers that call getCurrentPlaylist see
                    // the new playlist.
                    Audio543872_PlaylistManager.currentPlaylist = p;
                    msg.putExtra("com.ElnoBex.djmundur.alonalon.PlaylistManager.extra.FILENAME", filename);
                    msg.putExtra("com.ElnoBex.djmundur.alonalon.PlaylistManager.extra.PLAYLIST_ID", p.id);
                    broadcastManager.sendBroadcast(msg);
                }
            }
        } else if ("com.ElnoBex.djmundur.alonalon.Audio543872.PlaylistManager.action.EXPAND".equals(action)) {
            // EXPAND
            setStatus(PlaylistStatus.EXPANDING);
            
            // EXPAND needs an earlier LOAD, EXPAND or setCurrentPlaylist to have filled this.
            Playlist p = Audio543872_PlaylistManager.currentPlaylist;  //playlist to expand
            if (p == null) {
                // Nothing to expand
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            Playlist expandedPlaylist = null;
            
            String playlistId = p.id;
            // Each id names a string-array resource; a missing extra reads as 0.
            int filesResId = intent.getIntExtra("com.ElnoBex.djmundur.alonalon.PlaylistManager.extra.FILES_RES_ID", 0);
            int titlesResId = intent.getIntExtra("com.ElnoBex.djmundur.alonalon.PlaylistManager.extra.TITLES_RES_ID", 0);
            int descriptionsResId = intent.getIntExtra("com.ElnoBex.djmundur.alonalon.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int trackTypesResId = intent.getIntExtra("com.ElnoBex.djmundur.alonalon.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            String filename = intent.getStringExtra("com.ElnoBex.djmundur.alonalon.PlaylistManager.extra.FILENAME");
            // A null filename passes this test, because "".equals(null) is false, so saving
            // follows the extra alone; savePlaylist then rejects the null name with ERROR_SAVING.
            boolean save = (!("".equals(filename)) && intent.getBooleanExtra("com.ElnoBex.djmundur.alonalon.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
            
            // Expanding playlist
            if (cancelled) {
                // Another intent already cancelled this EXPAND
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, p.id);
                return;
            } else {
                // Expand playlist
                if (p != null) {
                    Resources res = getResources();
                    if (res != null) {
                        expander = new PlaylistBuilder(p.id, p.name);
                        if (expander != null) {
                            String[] itemFiles = res.getStringArray(filesResId);
                            String[] itemTitles = res.getStringArray(titlesResId);
                            String[] itemDescriptions = res.getStringArray(descriptionsResId);
                            String[] itemTrackTypes = res.getStringArray(trackTypesResId);
                            
                            // Copy over other attributes
                            expander.description = p.description;
                            expander.artwork = p.artwork;
                            expander.author = p.author;
                            expander.category = p.category;
                            
                            // Runs on the worker thread; a CANCEL arriving meanwhile calls
                            // expander.cancel() from the main thread, which the isCancelled check
                            // below picks up.
                            expandedPlaylist = expander.addTracks(itemFiles, itemTitles, itemDescriptions, itemTrackTypes).build();
                        }
                    }
                }
            }
            // Cancellation is checked first, so a cancelled expansion is reported as cancelled
            // even if build returned a playlist.
            if (expander != null && expander.isCancelled()) {
                // Expanding was cancelled
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            } else if (expandedPlaylist == null) {
                // Something didn't expand
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            } else {
                // Expanded OK
                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService gets the expanded playlist before receivers hear of it, and the
                    // static playlist is then replaced so later SAVE and EXPAND work on the
                    // expanded one.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    Intent msg = new Intent();
                    msg.setAction("com.ElnoBex.djmundur.alonalon.Audio543872.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    msg.addCategory(Intent.CATEGORY_DEFAULT);
                    Audio543872_PlaylistManager.currentPlaylist = expandedPlaylist;
                    msg.putExtra("com.ElnoBex.djmundur.alonalon.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                    broadcastManager.sendBroadcast(msg);
                }
                
                // The save runs only after PLAYLIST_EXPANDED has gone out, moving the status on
                // from EXPANDED to SAVING and then SAVED or ERROR_SAVING.
                if (save) {
                    savePlaylist(expandedPlaylist, filename);
                }
            }
        } else if ("com.ElnoBex.djmundur.alonalon.Audio543872.PlaylistManager.action.SAVE".equals(action)) {
            // SAVE
            setStatus(PlaylistStatus.SAVING);
            
            // Saves whatever the static playlist holds; a null playlist or a missing filename ends
            // as ERROR_SAVING.
            savePlaylist(Audio543872_PlaylistManager.currentPlaylist, intent.getStringExtra("com.ElnoBex.djmundur.alonalon.PlaylistManager.extra.FILENAME"));
        } else if ("com.ElnoBex.djmundur.alonalon.Audio543872.PlaylistManager.action.CANCEL".equals(action)) {
            // Do nothing - cancelling is handled in onStartCommand(), below
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread as each intent arrives, before it is queued,
            // so CANCEL takes effect at once instead of waiting behind the job it cancels.
            if ("com.ElnoBex.djmundur.alonalon.Audio543872.PlaylistManager.action.CANCEL".equals(action)) {
                // CANCEL
                cancelled = true;  // Tell anything running to abort itself, and prevent anything else from running subsequently
                if (loader != null) {
                    loader.state = PlaylistStore.StoreState.CANCELLED;  //abort any save/load
                }
                if (expander != null) {
                    expander.cancel();  //abort any expanding
                }
                stopSelf();  //don't let anything run that is queued after this
            }
        }
        
        // CANCEL is still handed on to the queue like any other intent; onHandleIntent does
        // nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
