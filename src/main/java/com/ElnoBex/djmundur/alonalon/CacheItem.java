package com.ElnoBex.djmundur.alonalon;

/**
 * One entry of the offline cache index, kept by AudioCacheMap under its track's uri.
 */
public class CacheItem {

    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
    }

    /**
     * True once the track's file is complete in the cache directory.
     */
    public boolean downloaded;
    public CacheState state = CacheState.NONE;
    /**
     * The name of the track's file inside the cache directory, "" before a download is queued.
     * AudioCacheService.getCachePath(fileName) gives its full path.
     */
    public String fileName = "";
    /**
     * The playback position in ms (AudioCacheService.setItemProgress).
     */
    public int position;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
