/*
 * Runs playlist load, expand and save jobs on a background worker, one queued intent at a time,
 * and reports each outcome as an in-process local broadcast. Every step writes a PlaylistStatus
 * both to a volatile field and to shared preferences, so other components can poll progress
 * through readStatus and the is... helpers without binding to the service. A static cached
 * playlist links the steps: a successful load or expand stores its result there, and the expand
 * and save actions work only from it. A cancel intent is caught in onStartCommand on the main
 * thread, so it can interrupt the loader or builder while the worker is still busy.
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

public class Audio543876_PlaylistManager extends IntentService
{
    private static final String ACTION_LOAD =
            "com.ElnoBex.djmundur.alonalon.Audio543876.PlaylistManager.action.LOAD";

    private static final String ACTION_EXPAND =
            "com.ElnoBex.djmundur.alonalon.Audio543876.PlaylistManager.action.EXPAND";

    private static final String ACTION_SAVE =
            "com.ElnoBex.djmundur.alonalon.Audio543876.PlaylistManager.action.SAVE";

    private static final String ACTION_CANCEL =
            "com.ElnoBex.djmundur.alonalon.Audio543876.PlaylistManager.action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED =
            "com.ElnoBex.djmundur.alonalon.Audio543876.PlaylistManager.broadcast.PLAYLIST_LOADED";

    private static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.ElnoBex.djmundur.alonalon.Audio543876.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    private static final String BROADCAST_PLAYLIST_SAVED =
            "com.ElnoBex.djmundur.alonalon.Audio543876.PlaylistManager.broadcast.PLAYLIST_SAVED";

    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.ElnoBex.djmundur.alonalon.Audio543876.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    private static final String BROADCAST_ERROR =
            "com.ElnoBex.djmundur.alonalon.Audio543876.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILES_RES_ID =
            "com.ElnoBex.djmundur.alonalon.PlaylistManager.extra.FILES_RES_ID";

    private static final String EXTRA_TITLES_RES_ID =
            "com.ElnoBex.djmundur.alonalon.PlaylistManager.extra.TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.ElnoBex.djmundur.alonalon.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.ElnoBex.djmundur.alonalon.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    private static final String EXTRA_FILENAME =
            "com.ElnoBex.djmundur.alonalon.PlaylistManager.extra.FILENAME";

    private static final String EXTRA_PLAYLIST_ID =
            "com.ElnoBex.djmundur.alonalon.PlaylistManager.extra.PLAYLIST_ID";

    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.ElnoBex.djmundur.alonalon.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.ElnoBex.djmundur.alonalon.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String EXTRA_STATUS =
            "com.ElnoBex.djmundur.alonalon.PlaylistManager.extra.STATUS";

    /**
     * Doubles as the preferences file name and, through getActionPrefix, as the prefix shared by
     * every action and broadcast string above; the extra keys do not carry it.
     */
    private static final String PREFS_FILENAME =
            "com.ElnoBex.djmundur.alonalon.Audio543876.PlaylistManager";

    private static final String KEY_STATUS =
            "STATUS";

    /**
     * Set only by a cancel intent and never cleared, so once set it cancels any later expand
     * handled by this service instance.
     */
    private volatile boolean cancelled;

    /**
     * Volatile because the worker thread writes it while onDestroy and onStartCommand read it on
     * the main thread; broadcastError and the not-loaded broadcast send its current name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Replaced by each load or save, so a cancel or onDestroy reaches only the most recent store
     * operation.
     */
    private volatile Playlist.PlaylistStore loader;

    private volatile Playlist.PlaylistBuilder expander;

    private LocalBroadcastManager broadcaster;

    /**
     * Static so it outlives a single service instance; the expand and save actions fail with an
     * error status when it is still null.
     */
    private static Playlist cachedPlaylist;

    public Audio543876_PlaylistManager() {
        super("Audio543876_PlaylistManager");
    }

    /**
     * A max age of 0 disables the staleness check in loadPlaylist, so a playlist built here is
     * accepted however old its saved copy is.
     */
    static Intent loadIntent(Context context, String filename){
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio543876_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the playlist only when the store loaded it without cancel or failure and it is young
     * enough; every other path returns null and leaves a status that explains why.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis){
        Playlist playlist = null;

        loader = new Playlist.PlaylistStore();
        if (loader != null){
            try{
                // The clock is read before loading, so time spent reading the file does not count
                // toward the playlist's age.
                long timeNow = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    // With max age 86,400,000 ms (one day) and a timestamp 90,000,000 ms old, the
                    // age exceeds the limit and the status becomes STALE with null returned; a
                    // negative age from a timestamp in the future is also rejected unless the max
                    // age is zero or less.
                    long ageMillis = timeNow - loader.timestamp;
                    // a max age of zero or less accepts a playlist of any age
                    if (maxAgeMillis <= 0 || (ageMillis >= 0 && ageMillis <= maxAgeMillis)) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // The audio service is told about a fresh playlist before the loaded
                        // broadcast goes out.
                        AudioService.onPlaylistLoaded(playlist);
                    } else
                        setStatus(PlaylistStatus.STALE);
                } else if (loader.isFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    static PlaylistStatus readStatus(ContextWrapper contextWrapper){
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_FILENAME, MODE_PRIVATE);
        // The stored string is the enum name written by setStatus, mapped back with valueOf; with
        // no stored value the result stays UNKNOWN.
        if (prefs != null && prefs.contains(KEY_STATUS))
            status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    public static String getActionPrefix(){
        return PREFS_FILENAME + ".";
    }

    static void setCachedPlaylist(Playlist playlist){
        cachedPlaylist = playlist;
    }

    /**
     * Null playlist or null or empty filename is rejected up front with ERROR_SAVING and an error
     * broadcast that carries whatever filename was given.
     */
    private void savePlaylist(Playlist playlist, String filename){
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);

            broadcastError(filename, null);
        }
        else{
            setStatus(PlaylistStatus.SAVING);

            // A new store wraps the playlist, so onDestroy and a cancel intent can see the save
            // through the loader field.
            loader = new Playlist.PlaylistStore(playlist);
            if (loader == null)
                return;

            try {
                loader.save(this, filename);

                setStatus(PlaylistStatus.SAVED);

                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(intent);

                // On success the method returns here, and the ERROR_SAVING lines below run only
                // after an IOException.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }

            setStatus(PlaylistStatus.ERROR_SAVING);

            broadcastError(filename, null);
        }
    }

    /**
     * Writes synchronously with commit so a caller of readStatus right after sees the new value;
     * callers must set status before broadcastError, which reads it.
     */
    private void setStatus(PlaylistStatus status){
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS_FILENAME, MODE_PRIVATE);
        if (prefs != null){
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null){
                editor.putString(KEY_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Filename and playlist id extras are added only when non-null, so receivers must treat both
     * as optional.
     */
    private void broadcastError(String filename, String playlistId){
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(intent);
    }

    static Playlist getCachedPlaylist(){
        return cachedPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper){
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Expanding counts as loading, and isSaving counts it as saving too, because an expand can end
     * with a save.
     */
    static boolean isLoading(ContextWrapper contextWrapper){
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper contextWrapper){
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Local broadcasts stay inside this app's process.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish; only loading, or a save the status does not show,
        // is marked cancelled when the service is destroyed.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving()))
            loader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String[] files;
        String[] titles;
        String[] descriptions;
        String[] trackTypes;

        if (intent != null){
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the max age defaults to one day, 1000 × 60 × 60 × 24 =
                // 86,400,000 ms; intents from loadIntent always set 0.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L * 60 * 60 * 24);
                if (filename == null || "".equals(filename)){

                    setStatus(PlaylistStatus.ERROR_LOADING);

                    broadcastError(filename, null);
                }
                else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // The loader and builder cancel states are checked too, since a cancel intent
                    // can mark them while this worker thread is inside loadPlaylist.
                    if (cancelled || (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {

                        setStatus(PlaylistStatus.CANCELLED_LOADING);

                        broadcastError(filename, null);
                    }
                    else    {
                        if (playlist != null) {
                            handleActionLoaded(playlist, filename);
                        }
                        else {

                            // The status extra tells receivers why nothing loaded, such as STALE,
                            // NOT_FOUND or ERROR_LOADING as set in loadPlaylist.
                            Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                            notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcaster.sendBroadcast(notLoadedIntent);
                        }
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion starts from the cached playlist, which a prior load, expand or
                // setCachedPlaylist must have filled.
                Playlist playlist = cachedPlaylist;
                String playlistId = null;
                Playlist result = null;
                boolean canceled = false;

                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this empty-string test, so save can be true here;
                // savePlaylist then rejects the null name with ERROR_SAVING.
                boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                if (playlist == null)
                {

                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, null);
                    return;
                }
                else
                {
                    playlistId = playlist.id;
                    if (cancelled){
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, playlist.id);
                        return;
                    }
                    else {
                        final Resources resources = getResources();
                        if (resources != null){
                            // The builder gets the cached playlist's id and name, and below its
                            // settings, flags, mode and extras, so the result keeps them and gains
                            // the tracks from the four string-array resources.
                            expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                            if (expander != null){
                                files = resources.getStringArray(filesResId);
                                titles = resources.getStringArray(titlesResId);
                                descriptions = resources.getStringArray(descriptionsResId);
                                trackTypes = resources.getStringArray(trackTypesResId);

                                expander.settings = playlist.settings;
                                expander.flags = playlist.flags;
                                expander.mode = playlist.mode;
                                expander.extras = playlist.extras;

                                result = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }

                    }
                }

                // Only the builder's own cancel flag is checked here; the cancelled field was
                // checked before the build started.
                canceled = expander != null && expander.isCancelled();
                if (canceled){
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                    broadcastError(null, playlistId);
                }
                else {
                    if (result != null){
                        // After success the status passes through EXPANDED and, when saving,
                        // SAVING then SAVED or ERROR_SAVING, each with its own broadcast.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(result);
                        if (result != null) {
                            // Replaces the cached playlist with the expanded one before any save,
                            // so a later ACTION_SAVE writes the expanded version.
                            handleActionExpanded(result);
                        }
                        if (save)
                            savePlaylist(result, filename);
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);

                        broadcastError(null, playlistId);
                    }
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // Saves the cached playlist; savePlaylist sets SAVING again and reports every
                // outcome itself.
                setStatus(PlaylistStatus.SAVING);

                Playlist playlist = cachedPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, which is what lets a cancel reach work
     * already running on the worker.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Marks the loader cancelled, cancels the builder and stops the service; onDestroy
            // then cancels anything still pending.
            if (ACTION_CANCEL.equals(action)){
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                stopSelf();
            }
        }
        // The cancel intent is still passed on and queued, where onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    private void handleActionLoaded(Playlist playlist, String filename) {

        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Cached before the broadcast goes out, so a receiver that reads getCachedPlaylist
            // sees the loaded playlist.
            cachedPlaylist = playlist;

            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(intent);
        }
    }

    private void handleActionExpanded(Playlist playlist){
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // As with loading, the cache is updated before receivers hear of the expanded
            // playlist.
            cachedPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(intent);
        }
    }
}
