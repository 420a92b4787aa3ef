package com.ElnoBex.djmundur.alonalon;

/**
 * The app's offline cache settings. The app has no settings screen, so these are fixed defaults.
 */
public class CacheSettings {

    /**
     * Downloaded copies are kept and played.
     */
    public static boolean isCacheEnabled() {
        return true;
    }

    /**
     * Entries left QUEUED, e.g. by a download an earlier run did not finish, are downloaded again.
     */
    public static boolean isAutoDownloadEnabled() {
        return true;
    }
}
