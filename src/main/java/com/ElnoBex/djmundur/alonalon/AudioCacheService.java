/*
 * Keeps an in-memory map of audio items for one named cache file at a time, and drives the helper
 * services that download, save, load and update those items, talking to them and to the app only
 * through local broadcasts. setCurrentFile chooses the active file: switchCache reuses a map
 * parked in the static cacheMaps registry or asks AudioCacheLoader to read it. downloadFile starts
 * FileDownloader, and FileDownloaderReceiver turns its replies into item states and outgoing
 * broadcasts. activeDownloads and pendingDownloads follow started downloads, and the reply that
 * brings the count to zero saves the cache and leaves the foreground. Saves go through
 * AudioCacheSaver, guarded by savingFileName and by comparing lastChangeTime with lastSaveTime.
 */
package com.ElnoBex.djmundur.alonalon;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound clients get a ServiceBinder around this instance and call the AudioCacheControl methods
 * directly. Started clients send action intents, which onStartCommand passes to the same methods.
 */
public class AudioCacheService extends Service implements AudioCacheControl {

    /**
     * Assigned in onCreate. Every outgoing broadcast and every receiver registration goes through
     * it, so none of this traffic leaves the process.
     */
    LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Downloads started by downloadFile whose outcome hasn't come back yet. The receivers lower it
     * and clamp it at 0, and reaching 0 triggers saveCache and stopForeground. Example: two
     * downloads started give 2; the first DOWNLOADED leaves 1 and keeps the notification; the
     * second gives 0 and ends the foreground state.
     */
    private int activeDownloads;
    /**
     * Keys of downloads in flight. trackDownload creates the set lazily, and the receivers set it
     * back to null when the last key is removed. isDownloading treats null as empty, and
     * downloadFile returns early for a key found here.
     */
    private Set<String> pendingDownloads;
    /**
     * currentFileName names the active cache file and stays empty until setCurrentFile.
     * savingFileName and loadingFileName name the save or load in progress; onCreate sets both to
     * empty, and while they hold a name a second request for that same file is dropped.
     * pendingFileName is loaded by the saver receiver once a save ends, if it is non-empty.
     */
    private String currentFileName = "", savingFileName, loadingFileName, pendingFileName = "";
    /**
     * A change counts as unsaved while lastChangeTime is later than lastSaveTime, the start of
     * the last confirmed save. For example, a status change at 1000 ms during a save started at
     * 900 ms makes isCacheChanged true until the saver reports SAVED for a later save. Both
     * start at 0, so nothing counts as changed before the first change.
     */
    private long lastSaveTime, lastChangeTime;
    /**
     * Registered in onCreate, and unregistered and nulled in onDestroy. The null checks in
     * onCreate keep any of them from being registered twice on one instance.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * When non-null, itemCallback forwards every status change to it after broadcasting.
     */
    private ItemListener listener;
    /**
     * Static and created on first store, so maps parked here outlive a destroyed service instance.
     * switchCache and the loader receiver look a map up here before reading a file. startSaving
     * parks the map under its file name just before starting AudioCacheSaver, and the intent it
     * sends carries only the name and a time.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Each map's DeleteListener: turns a reported delete result into a DELETED or ERROR
     * broadcast. AudioCacheMap itself deletes no file and does not call it.
     */
    private AudioCacheMap.DeleteListener mapCallback = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDelete(String key, String path, boolean result) {
            if (result) {
                broadcastDeleted(key, path);
            } else {
                broadcastError(key, getString(R.string.unable_to_delete_file, path));
            }
        }

    };
    /**
     * The active map for currentFileName. switchCache or a merge-and-delete LOADED replaces it,
     * and onDestroy nulls it. The public query and setter methods fall back to defaults, or do
     * nothing, when it is null.
     */
    AudioCacheMap cache = new AudioCacheMap(mapCallback);
    /**
     * Installed as the active map's itemListener. Each reported state change stamps
     * lastChangeTime, which is what makes isCacheChanged true, then broadcasts STATUS_CHANGE with
     * the state name and the key, and finally calls listener.
     */
    private AudioCacheControl.ItemListener itemCallback = new AudioCacheControl.ItemListener() {
        @Override
        public void setItemStatus(String key, CacheItem.CacheState state) {
            // saveCache, and SAVE_CACHE requests with ONLY_IF_CHANGED, compare this stamp with
            // lastSaveTime.
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.ElnoBex.djmundur.alonalon.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.ElnoBex.djmundur.alonalon.extra.STATUS", state.name());
            intent.putExtra("com.ElnoBex.djmundur.alonalon.extra.FILE", key);
            broadcastManager.sendBroadcast(intent);
            if (listener != null)
                listener.setItemStatus(key, state);
        }
    };
    private FileDownloaderReceiver fileDownloaderReceiver;

    /**
     * Each bind returns a new ServiceBinder wrapping this instance; clients reach the
     * AudioCacheControl methods through it.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Returning true asks the system to call onRebind when clients bind again after all have
     * unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Creates the notification channel on Android O and later, makes sure cache exists and reports
     * through itemCallback, and registers the four local receivers. The receivers must be in place
     * before any download, save or load starts, or the replies to it would not reach this service.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from API 26. Low importance, secret lockscreen visibility and no
        // lights, vibration or badge keep the download progress notification quiet. The id
        // audio_cache matches the one getNotificationBuilder uses.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.audio_manager_notification_channel);
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    name, NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // Replaces a null map, or the shared AudioCacheMap.EMPTY instance, with a fresh map, so
        // the setters below write into a map of this service's own.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(mapCallback);
        }
        // The field initializer passes only the delete callback, so the item listener is attached
        // here.
        cache.itemListener = itemCallback;
        if (fileDownloaderReceiver == null) {
            // Takes every FileDownloader reply; the receiver itself decides which of them belong
            // to this service's cache.
            IntentFilter filter = new IntentFilter("com.ElnoBex.djmundur.alonalon.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.ElnoBex.djmundur.alonalon.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.ElnoBex.djmundur.alonalon.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.ElnoBex.djmundur.alonalon.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.ElnoBex.djmundur.alonalon.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                broadcastManager.registerReceiver(fileDownloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            // Takes the saver's three outcomes; the receiver acts only on the one for
            // savingFileName.
            IntentFilter filter = new IntentFilter("com.ElnoBex.djmundur.alonalon.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.ElnoBex.djmundur.alonalon.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.ElnoBex.djmundur.alonalon.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // No save can be running for this fresh instance, so the guard in startSaving
                // starts clear.
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            // Takes the loader's four outcomes, for both plain loads and merge-and-delete loads.
            IntentFilter filter = new IntentFilter("com.ElnoBex.djmundur.alonalon.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.ElnoBex.djmundur.alonalon.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.ElnoBex.djmundur.alonalon.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.ElnoBex.djmundur.alonalon.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                // No load is running yet, so loadFile's guard against repeating a load starts
                // clear.
                loadingFileName = "";
            }
        }
        if (updaterReceiver == null) {
            // Takes the replies of AudioCacheUpdater, which records downloads into cache files
            // that are not current.
            IntentFilter filter = new IntentFilter("com.ElnoBex.djmundur.alonalon.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.ElnoBex.djmundur.alonalon.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.ElnoBex.djmundur.alonalon.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Records in the service's private preferences that filename should be skipped, under
     * notfound_ followed by the name; mergeAndDelete reads the same key. It is called after a
     * merge-and-delete retires a file, and when the loader reports no file in merge-and-delete
     * mode. A null or empty name is ignored.
     */
    private static void markFileNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs =
                    context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename,
                            true);
                    editor.apply();
                }
            }
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Unregisters the receivers first, so no reply lands in a service being torn down. It then
     * starts a final save if anything changed, and detaches the listeners from the map. saveCache
     * must run before cache is nulled, because it passes cache to startSaving. savingFileName was
     * just cleared, so an earlier save cannot block this one. The saver's reply to it is not
     * received by this instance.
     */
    @Override
    public void onDestroy() {
        if (fileDownloaderReceiver != null) {
            broadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // If a save starts, startSaving has already parked the map in cacheMaps. Clearing its
        // listeners below leaves that parked map without callbacks until switchCache reattaches
        // them.
        saveCache();
        if (cache != null) {
            cache.itemListener = null;
            cache.deleteListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    /**
     * Stores filename's map, or removes the entry when map is null. A null or empty name is
     * ignored.
     */
    public static void storeCacheMap(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(filename, map);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before anything has been stored, or when nothing is
     * parked under filename.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        AudioCacheMap value = null;
        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            value = cacheMaps.get(filename);
        }
        return value;
    }

    /**
     * SAVE_CACHE and LOAD_CACHE fall back to currentFileName when the FILENAME extra is missing or
     * empty. START and SET_ITEM do nothing here beyond having the service started.
     * START_NOT_STICKY means the system does not recreate the service after killing it unless
     * start intents are still pending.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.ElnoBex.djmundur.alonalon.AudioCache.action.START")) {
            // nothing to do
        } else if (action.equals("com.ElnoBex.djmundur.alonalon.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.ElnoBex.djmundur.alonalon.extra.FILENAME");
            if ((filename == null || filename.length() == 0) &&
                    currentFileName != null && currentFileName.length() > 0) {
                filename = currentFileName;
            }
            // With ONLY_IF_CHANGED set, the save is skipped unless a status change came after the
            // last confirmed save. Without it the save is forced, though startSaving still drops a
            // request for a file that is already saving.
            boolean ifChanged = intent.
                    getBooleanExtra("com.ElnoBex.djmundur.alonalon.extra.ONLY_IF_CHANGED", false);
            if (!ifChanged || isCacheChanged()) {
                saveFile(filename);
            }
        } else if (action.equals("com.ElnoBex.djmundur.alonalon.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.ElnoBex.djmundur.alonalon.extra.FILENAME");
            if ((filename == null || filename.length() == 0) &&
                    currentFileName != null && currentFileName.length() > 0) {
                filename = currentFileName;
            }
            loadFile(filename);
        } else if (action.equals("com.ElnoBex.djmundur.alonalon.AudioCache.action.SET_ITEM")) {
            // nothing to do
        } else if (action.equals("com.ElnoBex.djmundur.alonalon.AudioCache.action.DOWNLOAD")) {
            // The source URI serves as the item key in the map and in every broadcast about the
            // item.
            String key = intent.getStringExtra("com.ElnoBex.djmundur.alonalon.extra.FROM_URI");
            boolean overwrite = intent.
                    getBooleanExtra("com.ElnoBex.djmundur.alonalon.extra.OVERWRITE", false);
            boolean autoplay = intent.
                    getBooleanExtra("com.ElnoBex.djmundur.alonalon.extra.AUTOPLAY", false);
            PendingIntent pi = intent.
                    getParcelableExtra("com.ElnoBex.djmundur.alonalon.extra.AUTOPLAY_INTENT");
            downloadFile(key, overwrite, autoplay, pi);
        } else if (action.equals("com.ElnoBex.djmundur.alonalon.AudioCache.action.DELETE")) {
            String key = intent.getStringExtra("com.ElnoBex.djmundur.alonalon.extra.FROM_URI");
            deleteCachedFile(key);
        }
        return START_NOT_STICKY;
    }

    /**
     * Saves the active map under currentFileName only when isCacheChanged is true. Called when the
     * download count falls to zero and from onDestroy. Nothing is saved while currentFileName is
     * empty, because startSaving rejects an empty name.
     */
    private void saveCache() {
        if (isCacheChanged()) {
            startSaving(currentFileName, cache);
        }
    }

    /**
     * Hands map to AudioCacheSaver by parking it in cacheMaps under filename, and sends only the
     * name and the current time. A request for the file already saving is dropped. A different
     * file may start while another save runs; savingFileName then holds only the newer name, and
     * the saver receiver ignores replies for the older one.
     */
    private void startSaving(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0 && map != null) {
            if (!filename.equals(savingFileName)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                storeCacheMap(filename, map);
                intent.putExtra("com.ElnoBex.djmundur.alonalon.extra.FILENAME", filename);
                // Taken before the save runs. The SAVED reply brings this value back as
                // lastSaveTime, so changes made during the save compare as newer and still count
                // as unsaved.
                intent.putExtra("com.ElnoBex.djmundur.alonalon.extra.TIMESTAMP", System.currentTimeMillis());
                savingFileName = filename;
                // Started as a foreground service through ContextCompat, which picks
                // startForegroundService on Android O and later and startService before that.
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    private void saveFile(String filename) {
        startSaving(filename, cache);
    }

    /**
     * The request is dropped when filename is empty or already loading. loadingFileName is cleared
     * by the loader receiver on a plain LOADED, on CANCELLED, or on a failure.
     * pendingFileName is cleared when it names this file.
     */
    final void loadFile(String filename) {
        if (filename != null && filename.length() > 0 &&
                !filename.equals(loadingFileName)) {
            // Only the name goes to the loader. On a plain LOADED for the current file, the loader
            // receiver calls switchCache, which picks the map up from cacheMaps.
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.ElnoBex.djmundur.alonalon.extra.FILENAME", filename);
            loadingFileName = filename;
            startService(intent);
            if (filename.equals(pendingFileName)) {
                pendingFileName = "";
            }
        }
    }

    /**
     * This reuses the map kept in cacheMaps for filename and reattaches this service's listeners.
     * If there is none, it registers the active map when merging (so the loader's LOADED merges its
     * entries into the file's map), else an empty map, and asks the loader to read the file.
     * Merging copies the active entries into the reused map only when the two differ.
     * currentFileName is updated last, after cache already points at the new map.
     */
    private void switchCache(String filename, boolean merge) {
        // Example: the current file is a, and a map for b is parked. Calling with b and no merge
        // attaches the listeners to b's map and makes it active. If nothing is parked for b, a
        // fresh empty map is parked under b and the loader is asked to read b.
        AudioCacheMap map = getCacheMap(filename);
        if (map == null) {
            // Without merge, or with no active map, a fresh empty map is used. With merge, the
            // active map itself is parked under the new name, so entries gathered before any file
            // was chosen carry over to it.
            if (!merge || cache == null) {
                cache = new AudioCacheMap(mapCallback);
            }
            cache.itemListener = itemCallback;
            storeCacheMap(filename, cache);
            // The load finishes later. Its LOADED reply calls switchCache again, which then takes
            // the other branch with whatever map cacheMaps holds for filename.
            loadFile(filename);
        } else {
            map.deleteListener = mapCallback;
            map.itemListener = itemCallback;
            // The identity check keeps a map from being merged into itself when the parked map is
            // already the active one.
            if (merge && cache != null && map != cache) {
                map.mergeFrom(cache);
            }
            cache = map;
        }
        currentFileName = filename;
    }

    /**
     * This and the next three queries answer false, an empty path or CacheItem.empty() when the
     * service has no map, as after onDestroy.
     */
    public final boolean isCached(String key) {
        boolean result = false;
        if (cache != null) {
            result = cache.contains(key);
        }
        return result;
    }

    public final boolean isDownloaded(String key) {
        boolean result = false;
        if (cache != null) {
            result = cache.isDownloaded(key);
        }
        return result;
    }

    public final CacheItem getCacheItem(String key) {
        CacheItem item;
        if (cache != null) {
            item = cache.getItem(key);
        } else {
            item = CacheItem.empty();
        }
        return item;
    }

    public final String getCachePath(String key) {
        String path = "";
        if (cache != null) {
            path = cache.getPath(key);
        }
        return path;
    }

    /**
     * The same name is a no-op. If another file was current, its map is parked and a save is
     * forced, then the new file is switched in without merge. If no file was current yet, the map
     * built so far merges into the new file's map. With no map at all, it switches without merge.
     * filename must be non-null, as length is called on it.
     */
    public final void setCurrentFile(String filename) {
        if (filename.length() > 0) {
            if (cache != null) {
                if (filename.equals(currentFileName)) {
                    return;
                } else {
                    if (currentFileName != null &&
                            currentFileName.length() > 0) {
                        // Parking before the switch keeps the old map reachable after cache is
                        // replaced, so switching back finds it in cacheMaps without reading the
                        // file again.
                        storeCacheMap(currentFileName, cache);
                        saveFile(currentFileName);
                    } else {
                        switchCache(filename, true);
                        return;
                    }
                }
            }
            switchCache(filename, false);
        }
    }

    /**
     * This and the next two setters write straight into the active map and are dropped when there
     * is none.
     */
    public final void setItemFlag(String key, boolean value) {
        if (cache != null) {
            cache.setFlag(key, value);
        }
    }

    public final void setItemProgress(String key, int value) {
        if (cache != null) {
            cache.setProgress(key, value);
        }
    }

    public final void setItemStatus(String key, CacheItem.CacheState state) {
        if (cache != null) {
            cache.setState(key, state);
        }
    }

    private boolean isCacheChanged() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Built once and reused. downloadFile builds the startForeground notification from it with
     * empty text, and the PROGRESS handler sets the file name and progress on the same builder.
     * setOnlyAlertOnce keeps repeated progress updates from alerting again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder =
                    new NotificationCompat.Builder(getApplicationContext(),
                            "audio_cache")
                            .setContentTitle(getString(R.string.status_downloading))
                            .setCategory(Notification.CATEGORY_SERVICE)
                            .setSmallIcon(android.R.drawable.stat_sys_download)
                            .setTicker("")
                            .setOnlyAlertOnce(true)
                            .setOngoing(true)
                            .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * ArraySet ignores a duplicate, so a DOWNLOADING reply that re-adds a key already tracked by
     * downloadFile changes nothing.
     */
    private void trackDownload(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    /**
     * False for a null key, and while no download is tracked.
     */
    final boolean isDownloading(String key) {
        return !(pendingDownloads == null) && key != null &&
                pendingDownloads.contains(key);
    }

    /**
     * A plain download with no overwrite and no autoplay.
     */
    public final boolean download(String key) {
        return downloadFile(key, false, false, null);
    }

    /**
     * Returns true when the key is already downloading, when it is cached with an existing file,
     * or when a new download was started. Returns false with no map, a null or empty key, or the
     * device offline. The file on disk is checked, not only the map entry, so an entry whose file
     * has gone is downloaded again.
     */
    public final boolean downloadFile(String key, boolean overwrite,
                                    boolean autoplay, PendingIntent pendingIntent) {
        boolean result = isDownloading(key);
        if (result) {
            return result;
        }
        // Built before the checks so that startForeground has a notification; it shows no text
        // until the first PROGRESS reply.
        Notification notification = getNotificationBuilder().
                setContentText("")
                .build();
        if (cache != null && key != null && key.length() > 0) {
            boolean fileReady = false;
            String path = "";
            // With overwrite the cache lookup is skipped, so fileReady stays false and a fresh
            // download is forced.
            if (!overwrite && cache.contains(key)) {
                path = cache.getPath(key);
                fileReady = (new File(path)).exists();
            }
            if (fileReady) {
                // An item already on disk is marked READY and reported as ALREADY_IN_CACHE instead
                // of being fetched; activeDownloads and pendingDownloads are left alone.
                cache.setState(key, CacheItem.CacheState.READY);
                Intent intent = new Intent();
                intent.setAction("com.ElnoBex.djmundur.alonalon.AudioCache.broadcast.ALREADY_IN_CACHE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.ElnoBex.djmundur.alonalon.extra.FROM_URI", key);
                intent.putExtra("com.ElnoBex.djmundur.alonalon.extra.TO_PATH", path);
                broadcastManager.sendBroadcast(intent);
                result = true;
            } else {
                if (ConnectionHelper.isOnline()) {
                    // Only a download that starts is counted and puts the service in the
                    // foreground: the receivers lower the count when its result comes back.
                    activeDownloads++;
                    startForeground(R.id.audio_download_notification, notification);
                    // QUEUED lets cancelDownload cancel the request before FileDownloader reports
                    // DOWNLOADING.
                    cache.setState(key, CacheItem.CacheState.QUEUED);
                    (new File(cache.getDirectory())).mkdirs();
                    // The target path is made by the map and stored on the entry before the intent
                    // reads it back, so the downloader writes where the map expects the file.
                    path = cache.makePath(key);
                    cache.setPath(key, path);
                    Intent intent = new Intent(this, FileDownloader.class);
                    intent.putExtra("com.ElnoBex.djmundur.alonalon.extra.FROM_URI", key);
                    intent.putExtra("com.ElnoBex.djmundur.alonalon.extra.TO_PATH", cache.getPath(key));
                    intent.putExtra("com.ElnoBex.djmundur.alonalon.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("com.ElnoBex.djmundur.alonalon.extra.AUTOPLAY", autoplay);
                    // The cache file name travels with the request and comes back in every reply.
                    // FileDownloaderReceiver uses it to tell replies for the current file from
                    // those for a file switched away from in the meantime.
                    intent.putExtra("com.ElnoBex.djmundur.alonalon.extra.AUDIO_CACHE_FILENAME",
                            currentFileName);
                    intent.putExtra("com.ElnoBex.djmundur.alonalon.extra.TIMESTAMP",
                            System.currentTimeMillis());
                    if (pendingIntent != null) {
                        intent.putExtra("com.ElnoBex.djmundur.alonalon.extra.AUTOPLAY_INTENT", pendingIntent);
                    }
                    // OVERWRITE sent to the downloader is the literal false whatever the caller
                    // asked; the overwrite argument here only bypasses the cache check above.
                    intent.putExtra("com.ElnoBex.djmundur.alonalon.extra.OVERWRITE", false);
                    ArrayList<String> unacceptables = new ArrayList<>();
                    unacceptables.add("text/html");
                    intent.putStringArrayListExtra("com.ElnoBex.djmundur.alonalon.extra.UNACCEPTABLE_MIME_TYPES",
                            unacceptables);
                    startService(intent);
                    // Tracking marks this key as one whose DOWNLOADED, CANCELLED or ERROR reply
                    // must lower activeDownloads.
                    trackDownload(key);
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * Returns true whenever the device is online and the key is in the map, even when the path is
     * empty and nothing is done. The delete runs in FileDeleteTask, and its outcome arrives later
     * as a DELETED or ERROR broadcast. A missing file only resets the entry to not downloaded and
     * READY, with no broadcast.
     */
    public final boolean deleteCachedFile(String key) {
        boolean result = false;
        if (cache != null && key != null && key.length() > 0) {
            if (ConnectionHelper.isOnline()) {
                if (cache.contains(key)) {
                    final String path = cache.getPath(key);
                    if (path != null && path.length() > 0) {
                        File file = new File(path);
                        if (file.exists()) {
                            FileDeleteTask task =
                                    new FileDeleteTask(
                                            new FileDeleteTask.DeleteResultListener() {
                                        @Override
                                        public void onResult(boolean result) {
                                            if (result) {
                                                // The entry is kept and reset rather than removed,
                                                // so the item can be downloaded again under the same
                                                // key.
                                                cache.setFlag(key, false);
                                                cache.setState(key, CacheItem.CacheState.READY);
                                                broadcastDeleted(key, path);
                                            } else {
                                                broadcastError(key,
                                                        getString(R.string.unable_to_delete_file, path));
                                            }
                                        }
                                    });
                            task.execute(path);
                        } else {
                            cache.setFlag(key, false);
                            cache.setState(key, CacheItem.CacheState.READY);
                        }
                    }
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * Item broadcasts carry the key as FROM_URI and the file path as TO_PATH; cache-file
     * broadcasts such as LOADED and CANCELLED carry FILENAME instead.
     */
    final void broadcastDownloaded(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.ElnoBex.djmundur.alonalon.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ElnoBex.djmundur.alonalon.extra.FROM_URI", key);
        intent.putExtra("com.ElnoBex.djmundur.alonalon.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.ElnoBex.djmundur.alonalon.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ElnoBex.djmundur.alonalon.extra.FROM_URI", key);
        intent.putExtra("com.ElnoBex.djmundur.alonalon.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.ElnoBex.djmundur.alonalon.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ElnoBex.djmundur.alonalon.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.ElnoBex.djmundur.alonalon.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ElnoBex.djmundur.alonalon.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * ERROR carries the message together with the item key under FILE; sendError below sends the
     * same action with an empty FILE and no message.
     */
    final void broadcastError(String key, String message) {
        Intent intent = new Intent();
        intent.setAction("com.ElnoBex.djmundur.alonalon.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ElnoBex.djmundur.alonalon.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.ElnoBex.djmundur.alonalon.extra.FILE", key);
        broadcastManager.sendBroadcast(intent);
    }

    final void sendError() {
        Intent intent = new Intent();
        intent.setAction("com.ElnoBex.djmundur.alonalon.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ElnoBex.djmundur.alonalon.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Only QUEUED or DOWNLOADING items are cancelled, by starting FileDownloader with its CANCEL
     * action. State and counters change later, when the CANCELLED reply arrives, not here. Any
     * other state, including a missing entry, does nothing.
     */
    public final void cancelDownload(String key) {
        if (cache != null && key != null && key.length() > 0) {
            CacheItem.CacheState state = cache.getState(key);
            boolean shouldCancel = false;
            if (state == CacheItem.CacheState.QUEUED) {
                shouldCancel = true;
            } else {
                if (state == CacheItem.CacheState.DOWNLOADING) {
                    shouldCancel = true;
                }
            }
            if (shouldCancel) {
                Context context = getApplicationContext();
                Intent intent =
                        new Intent("com.ElnoBex.djmundur.alonalon.FileDownloader.action.CANCEL",
                                null, context, FileDownloader.class);
                intent.putExtra("com.ElnoBex.djmundur.alonalon.extra.FROM_URI", key);
                intent.putExtra("com.ElnoBex.djmundur.alonalon.extra.TIMESTAMP",
                        System.currentTimeMillis());
                intent.putExtra("com.ElnoBex.djmundur.alonalon.extra.AUDIO_CACHE_FILENAME",
                        currentFileName);
                startService(intent);
            }
        }
    }

    /**
     * Asks AudioCacheLoader to read filename with MERGE_AND_DELETE set. On LOADED, the active
     * entries are folded into that file's map, the map is made active under currentFileName, the
     * file is deleted and marked. The current file is skipped, and so is a name already marked by
     * markFileNotFound, so a file merged once, or reported missing, is not asked for again.
     * filename must be non-null.
     */
    public final void mergeAndDelete(String filename) {
        if (filename.length() > 0) {
            boolean ignore = false;
            if (filename.length() > 0) {
                SharedPreferences prefs =
                        getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (prefs != null) {
                    String key =
                            "notfound_" + filename;
                    ignore = prefs.
                            getBoolean(key, false);
                }
            }
            // Goes straight to startService rather than loadFile, so loadingFileName and
            // pendingFileName are untouched by a merge-and-delete load.
            if (!ignore) {
                if (!filename.equals(currentFileName)) {
                    Intent intent = new Intent(this, AudioCacheLoader.class);
                    intent.putExtra("com.ElnoBex.djmundur.alonalon.extra.FILENAME", filename);
                    intent.putExtra("com.ElnoBex.djmundur.alonalon.extra.MERGE_AND_DELETE", true);
                    startService(intent);
                }
            }
        }
    }

    /**
     * Turns FileDownloader replies into map changes and AudioCache broadcasts. A reply is applied
     * when it names the current cache file or when cache.isDownloaded(key) is true.
     * activeDownloads and pendingDownloads change only for a key this service tracks, or for a
     * reply naming the current file. The actions are distinct strings, so at most one block runs
     * per intent.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String audioCacheFileName = intent.
                    getStringExtra("com.ElnoBex.djmundur.alonalon.extra.AUDIO_CACHE_FILENAME");
            // A reply without the cache file extra never counts as being for the current file.
            boolean sameAudioCacheFile = audioCacheFileName != null && audioCacheFileName.equals(currentFileName);
            if ("com.ElnoBex.djmundur.alonalon.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("com.ElnoBex.djmundur.alonalon.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    // Re-tracking here means the later DOWNLOADED, CANCELLED or ERROR reply lowers
                    // activeDownloads for this key. The clamp to 0 there keeps a key that
                    // downloadFile didn't count from making the count negative.
                    boolean shouldProcess = (sameAudioCacheFile ||
                            cache.isDownloaded(key));
                    if (shouldProcess) {
                        String path = intent.getStringExtra("com.ElnoBex.djmundur.alonalon.extra.TO_PATH");
                        cache.setState(key, CacheItem.CacheState.DOWNLOADING);
                        trackDownload(key);
                        Intent outIntent = new Intent();
                        outIntent.setAction("com.ElnoBex.djmundur.alonalon.AudioCache.broadcast.DOWNLOADING");
                        outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        outIntent.putExtra("com.ElnoBex.djmundur.alonalon.extra.FROM_URI", key);
                        outIntent.putExtra("com.ElnoBex.djmundur.alonalon.extra.TO_PATH", path);
                        broadcastManager.sendBroadcast(outIntent);
                    }
                }
            }
            if ("com.ElnoBex.djmundur.alonalon.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra("com.ElnoBex.djmundur.alonalon.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    // shouldProcess starts true and, inside the branch, is reused to decide
                    // whether this reply lowers the download count.
                    boolean shouldProcess = true;
                    if ((sameAudioCacheFile ||
                            cache.isDownloaded(key))) {
                        String path = intent.getStringExtra("com.ElnoBex.djmundur.alonalon.extra.TO_PATH");
                        // Flag and state are set before the autoplay PendingIntent is sent, so
                        // anything it starts finds the entry already marked downloaded.
                        cache.setFlag(key, true);
                        cache.setState(key, CacheItem.CacheState.DOWNLOADED);
                        boolean autoplay = intent.
                                getBooleanExtra("com.ElnoBex.djmundur.alonalon.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent pi = intent.
                                    getParcelableExtra("com.ElnoBex.djmundur.alonalon.extra.AUTOPLAY_INTENT");
                            if (pi != null) {
                                // A PendingIntent that has been cancelled means no autoplay; the
                                // reply is still processed.
                                try {
                                    pi.send();
                                } catch (PendingIntent.CanceledException ex) {
                                }
                            }
                        }
                        // Evaluated before the key is removed below, since isDownloading would
                        // return false afterwards.
                        shouldProcess = sameAudioCacheFile || isDownloading(key);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        // Example: with a count of 1 and a reply for a tracked key, the count
                        // drops to 0, the cache is saved if changed, and the foreground
                        // notification is removed. With a count of 0, a second reply clamps back
                        // to 0 and repeats the save check.
                        if (shouldProcess) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCache();
                                stopForeground(true);
                            }
                        }
                    }
                    if (!sameAudioCacheFile) {
                        // the download belongs to another cache file: let the updater record it there
                        String path = intent.getStringExtra("com.ElnoBex.djmundur.alonalon.extra.TO_PATH");
                        // A name, key and path are all needed; without them the download is not
                        // recorded in any other cache file. This runs even after the block above
                        // applied the reply to the active map, as happens when
                        // cache.isDownloaded(key) was true.
                        if (audioCacheFileName != null &&
                                audioCacheFileName.length() > 0) {
                            if (key != null && key.length() > 0) {
                                if (path != null && path.length() > 0) {
                                    Intent setDownloadedIntent = new Intent("com.ElnoBex.djmundur.alonalon.AudioCacheUpdater.action.SET_DOWNLOADED",
                                            null, getApplicationContext(), AudioCacheUpdater.class);
                                    if (intent != null) {
                                        // All downloader extras, AUTOPLAY and AUTOPLAY_INTENT
                                        // among them, travel with the request, and the explicit
                                        // KEY, PATH and file name extras follow them.
                                        setDownloadedIntent.putExtras(intent.getExtras());
                                    }
                                    setDownloadedIntent.putExtra("com.ElnoBex.djmundur.alonalon.extra.AUDIO_CACHE_FILENAME", audioCacheFileName);
                                    setDownloadedIntent.putExtra("com.ElnoBex.djmundur.alonalon.extra.KEY", key);
                                    setDownloadedIntent.putExtra("com.ElnoBex.djmundur.alonalon.extra.PATH", path);
                                    ContextCompat.startForegroundService(AudioCacheService.this, setDownloadedIntent);
                                }
                            }
                        }
                    }
                }
            }
            // Only the notification changes; the map is not touched. The name shown is the part
            // after the last slash, or after the last backslash if there is no slash, and the
            // whole path if there is neither. Example: a/b/track.mp3 shows track.mp3. The byte
            // counts arrive as longs and are cast to int for the progress bar.
            if ("com.ElnoBex.djmundur.alonalon.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra("com.ElnoBex.djmundur.alonalon.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    boolean shouldProcess = sameAudioCacheFile ||
                            cache.isDownloaded(key);
                    if (shouldProcess) {
                        long downloadedBytes = intent.
                                getLongExtra("com.ElnoBex.djmundur.alonalon.extra.PROGRESS_BYTES", 0);
                        long fullBytes = intent.
                                getLongExtra("com.ElnoBex.djmundur.alonalon.extra.TOTAL_BYTES", 0);
                        String path = intent.getStringExtra("com.ElnoBex.djmundur.alonalon.extra.TO_PATH");
                        String fileName = "";
                        if (path != null) {
                            fileName = path;
                            int i = fileName.lastIndexOf('/');
                            if (i < 0) {
                                i = fileName.lastIndexOf('\\');
                            }
                            if (i >= 0) {
                                fileName = fileName.substring(i + 1);
                            }
                        }
                        Notification notification = getNotificationBuilder().
                                setContentText(fileName)
                                .setProgress((int) fullBytes, (int) downloadedBytes,
                                false)
                                .build();
                        // Posting under the id used by startForeground updates the foreground
                        // notification in place.
                        notificationManager.
                                notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            // Marks the entry CANCELLED. For a tracked key, or a reply for the current file, it
            // then drops the tracking and lowers the count the same way DOWNLOADED does.
            if ("com.ElnoBex.djmundur.alonalon.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.ElnoBex.djmundur.alonalon.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    boolean shouldProcess = sameAudioCacheFile ||
                            cache.isDownloaded(key);
                    if (shouldProcess) {
                        cache.setState(key, CacheItem.CacheState.CANCELLED);
                        shouldProcess = sameAudioCacheFile || isDownloading(key);
                        if (shouldProcess) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCache();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            // Marks the entry ERROR and forwards the downloader's message as AudioCache ERROR, or
            // sends a bare sendError when the message is missing. The counter handling that
            // follows is the same as for CANCELLED.
            if ("com.ElnoBex.djmundur.alonalon.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.ElnoBex.djmundur.alonalon.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    boolean shouldProcess = sameAudioCacheFile ||
                            cache.isDownloaded(key);
                    if (shouldProcess) {
                        cache.setState(key, CacheItem.CacheState.ERROR);
                        String message =
                                intent.getStringExtra("com.ElnoBex.djmundur.alonalon.extra.ERROR_MESSAGE");
                        if (message != null && message.length() > 0) {
                            Intent outIntent = new Intent();
                            outIntent.setAction("com.ElnoBex.djmundur.alonalon.AudioCache.broadcast.ERROR");
                            outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            outIntent.putExtra("com.ElnoBex.djmundur.alonalon.extra.ERROR_MESSAGE", message);
                            outIntent.putExtra("com.ElnoBex.djmundur.alonalon.extra.FILE", key);
                            broadcastManager.sendBroadcast(outIntent);
                        } else {
                            sendError();
                        }
                        shouldProcess = sameAudioCacheFile || isDownloading(key);
                        if (shouldProcess) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCache();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }

    }

    /**
     * Only replies about savingFileName are handled. SAVED stamps lastSaveTime with the time the
     * save started, which makes isCacheChanged false for the changes made before then. Every
     * outcome frees savingFileName and starts a waiting load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ElnoBex.djmundur.alonalon.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.ElnoBex.djmundur.alonalon.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    // The saver echoes the time the save started: changes made while it ran
                    // stay unsaved.
                    lastSaveTime = intent.getLongExtra("com.ElnoBex.djmundur.alonalon.extra.TIMESTAMP", 0);
                    Intent outIntent = new Intent();
                    outIntent.setAction("com.ElnoBex.djmundur.alonalon.AudioCache.broadcast.SAVED");
                    outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    outIntent.putExtra("com.ElnoBex.djmundur.alonalon.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(outIntent);
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadFile(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
            if ("com.ElnoBex.djmundur.alonalon.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.ElnoBex.djmundur.alonalon.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastCancelled(filename);
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadFile(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
            if ("com.ElnoBex.djmundur.alonalon.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.ElnoBex.djmundur.alonalon.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    sendError();
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadFile(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }

        }

    }

    /**
     * Handles the replies of AudioCacheUpdater about downloads recorded into a cache file that is
     * not current. The active map is not changed; only autoplay and the download bookkeeping are
     * settled. SAVED always broadcasts DOWNLOADED for the key, but only a tracked key lowers
     * activeDownloads. CANCELLED and ERROR send no broadcast.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ElnoBex.djmundur.alonalon.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.ElnoBex.djmundur.alonalon.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.ElnoBex.djmundur.alonalon.extra.PATH");
                    boolean autoplay = intent.
                            getBooleanExtra("com.ElnoBex.djmundur.alonalon.extra.AUTOPLAY", false);
                    // Autoplay is read from the updater's reply itself, so it fires only if that
                    // reply carries AUTOPLAY and the PendingIntent.
                    if (autoplay) {
                        PendingIntent pi = intent.
                                getParcelableExtra("com.ElnoBex.djmundur.alonalon.extra.AUTOPLAY_INTENT");
                        if (pi != null) {
                            try {
                                pi.send();
                            } catch (PendingIntent.CanceledException ex) {
                            }
                        }
                    }
                    // Checked before the key is removed from pendingDownloads, which is what
                    // decides whether this reply lowers the count.
                    if (isDownloading(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCache();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            }
            if ("com.ElnoBex.djmundur.alonalon.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.ElnoBex.djmundur.alonalon.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isDownloading(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCache();
                            stopForeground(true);
                        }
                    }
                }
            }
            if ("com.ElnoBex.djmundur.alonalon.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.ElnoBex.djmundur.alonalon.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isDownloading(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCache();
                            stopForeground(true);
                        }
                    }
                }
            }
        }

    }

    /**
     * A plain LOADED for the current file installs the loaded map through switchCache. A
     * merge-and-delete LOADED folds the active entries into the loaded file's map and retires that
     * file. CANCELLED, FILE_NOT_FOUND and ERROR act only when they name the load in progress,
     * except for merge-and-delete FILE_NOT_FOUND replies, which only mark the file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ElnoBex.djmundur.alonalon.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.ElnoBex.djmundur.alonalon.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.
                            getBooleanExtra("com.ElnoBex.djmundur.alonalon.extra.MERGE_AND_DELETE", false);
                    // Merge-and-delete replies leave loadingFileName as it is, matching
                    // mergeAndDelete, which never sets it.
                    if (mergeAndDelete) {
                        boolean deleted = false;
                        if (filename != null && filename.length() > 0 &&
                                !filename.equals(currentFileName)) {
                            // The loaded map is looked up in cacheMaps. With none there, nothing
                            // is merged, the file is kept, it is not marked, and nothing is
                            // broadcast.
                            final AudioCacheMap map = getCacheMap(filename);
                            if (map != null) {
                                if (map != null) {
                                    map.deleteListener = mapCallback;
                                    map.itemListener = itemCallback;
                                    if (map != cache && cache != null) {
                                        // The active entries are copied into the loaded map, which
                                        // then becomes the active map and is parked under
                                        // currentFileName, so the merged result is what the next
                                        // save writes.
                                        map.mergeFrom(cache);
                                    }
                                    cache = map;
                                }
                                storeCacheMap(currentFileName, cache);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The delete runs in FileDeleteTask, and its
                                // result is ignored.
                                File file =
                                        getFileStreamPath(filename);
                                final String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    FileDeleteTask task =
                                            new FileDeleteTask(
                                                    new FileDeleteTask.DeleteResultListener() {
                                                        @Override
                                                        public void onResult(boolean result) {
                                                        }
                                                    });
                                    task.execute(path);
                                }
                                // Once marked, mergeAndDelete skips this file from then on. Its
                                // map is also dropped from cacheMaps, since its entries now live
                                // in the active map.
                                markFileNotFound(AudioCacheService.this, filename);
                                if (filename != null && filename.length() > 0 &&
                                        cacheMaps != null) {
                                    cacheMaps.remove(filename);
                                }
                                deleted = true;
                            }
                        }
                        if (deleted) {
                            // The stamp makes isCacheChanged true, so the merged map is written
                            // under the current file by the next saveCache.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        // A plain LOADED for a file that is no longer current only ends the load.
                        // switchCache merges the in-memory entries into the map stored for
                        // filename when that map differs from the active one.
                        if (filename.equals(currentFileName)) {
                            switchCache(filename, true);
                            if (filename.equals(pendingFileName)) {
                                pendingFileName = "";
                            }
                            // The stamp makes the next saveCache write the installed map, merged
                            // entries included, even if no item changes afterwards.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                        // Cleared for any LOADED filename, even one that doesn't match
                        // loadingFileName.
                        loadingFileName = "";
                    }
                }
            }
            if ("com.ElnoBex.djmundur.alonalon.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.ElnoBex.djmundur.alonalon.extra.FILENAME");
                // Only a reply for the load in progress is reported, as AudioCache CANCELLED.
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            }
            if ("com.ElnoBex.djmundur.alonalon.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.ElnoBex.djmundur.alonalon.extra.FILENAME");
                boolean mergeAndDelete = intent.
                        getBooleanExtra("com.ElnoBex.djmundur.alonalon.extra.MERGE_AND_DELETE", false);
                // A missing file in merge-and-delete mode is marked so that mergeAndDelete stops
                // asking for it; no error is broadcast.
                if (mergeAndDelete) {
                    markFileNotFound(AudioCacheService.this, fileName);
                } else {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        sendError();
                        loadingFileName = "";
                    }
                }
            }
            if ("com.ElnoBex.djmundur.alonalon.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.ElnoBex.djmundur.alonalon.extra.FILENAME");
                boolean mergeAndDelete = intent.
                        getBooleanExtra("com.ElnoBex.djmundur.alonalon.extra.MERGE_AND_DELETE", false);
                // Merge-and-delete errors are dropped without a broadcast and without marking the
                // file, so a later mergeAndDelete asks for it again.
                if (!mergeAndDelete) {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        sendError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

}
