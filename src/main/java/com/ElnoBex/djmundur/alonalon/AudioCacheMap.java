package com.ElnoBex.djmundur.alonalon;

import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The offline cache index: one CacheItem per track uri (its key). The service, its receivers, the
 * index services and the activities' sync tasks share maps across threads, so every access holds
 * the map's lock. A downloaded track's file lives in getDirectory() under its item's fileName.
 */
public class AudioCacheMap {

    /**
     * Held for the map's owner; the map itself deletes no file and does not call it.
     */
    public interface DeleteListener {
        void onDelete(String key, String path, boolean result);
    }

    /**
     * A map that stays empty; AudioCacheService never attaches its listeners to it.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Told of every setState.
     */
    public volatile AudioCacheControl.ItemListener itemListener;
    public volatile DeleteListener deleteListener;
    private final Map<String, CacheItem> items = new HashMap<>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    public synchronized boolean isDownloaded(String key) {
        CacheItem item = items.get(key);
        return item != null && item.downloaded;
    }

    /**
     * A copy of key's entry, or an empty item when there is none.
     */
    public synchronized CacheItem getItem(String key) {
        return copy(items.get(key));
    }

    public synchronized CacheItem.CacheState getState(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    public String getDirectory() {
        return new File(AudioApplication.context.getFilesDir(), "audio_cache").getPath();
    }

    /**
     * The path a download of key goes to: the uri's last path segment behind a hash of the whole
     * uri, so that two tracks of one name keep two files.
     */
    public String makePath(String key) {
        String name = Uri.parse(key).getLastPathSegment();
        return new File(getDirectory(),
                Integer.toHexString(key.hashCode()) + (name != null ? "_" + name : "")).getPath();
    }

    /**
     * The path of key's file, or of a bare file name (an item's fileName) inside getDirectory();
     * "" when key's entry has no file yet.
     */
    public synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        String name = item != null ? item.fileName : key;
        return name == null || name.length() == 0 ? "" : new File(getDirectory(), name).getPath();
    }

    /**
     * Records the file of key's download; the entry keeps its name inside getDirectory().
     */
    public synchronized void setPath(String key, String path) {
        item(key).fileName = new File(path).getName();
    }

    public synchronized void setFlag(String key, boolean value) {
        item(key).downloaded = value;
    }

    /**
     * Stores the playback position (ms) of key's track.
     */
    public synchronized void setProgress(String key, int value) {
        item(key).position = value;
    }

    public void setState(String key, CacheItem.CacheState state) {
        synchronized (this) {
            item(key).state = state;
        }
        AudioCacheControl.ItemListener listener = itemListener;
        if (listener != null) {
            listener.setItemStatus(key, state);
        }
    }

    /**
     * Takes in other's entries, as the newer ones, except that an entry downloaded here is not
     * replaced by one that is not.
     */
    public void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> entries = new HashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                entries.put(entry.getKey(), copy(entry.getValue()));
            }
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries.entrySet()) {
                if (!isDownloaded(entry.getKey()) || entry.getValue().downloaded) {
                    items.put(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    /**
     * The index file's form: {"<uri>": {"downloaded": true, "state": "DOWNLOADED",
     * "fileName": "<name in getDirectory()>", "position": 0}, ...}.
     */
    synchronized JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            json.put(entry.getKey(), new JSONObject().put("downloaded", item.downloaded)
                    .put("state", item.state.name()).put("fileName", item.fileName)
                    .put("position", item.position));
        }
        return json;
    }

    static AudioCacheMap fromJson(JSONObject json) throws JSONException {
        AudioCacheMap map = new AudioCacheMap(null);
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            JSONObject entry = json.getJSONObject(key);
            CacheItem item = map.item(key);
            item.downloaded = entry.getBoolean("downloaded");
            item.state = CacheItem.CacheState.valueOf(entry.getString("state"));
            item.fileName = entry.getString("fileName");
            item.position = entry.getInt("position");
        }
        return map;
    }

    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    private static CacheItem copy(CacheItem item) {
        CacheItem copy = CacheItem.empty();
        if (item != null) {
            copy.downloaded = item.downloaded;
            copy.state = item.state;
            copy.fileName = item.fileName;
            copy.position = item.position;
        }
        return copy;
    }
}
