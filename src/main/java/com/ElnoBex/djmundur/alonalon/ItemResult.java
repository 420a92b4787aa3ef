package com.ElnoBex.djmundur.alonalon;

/**
 * What a track info lookup found: a live stream's SHOUTcast statistics and song title, or a file's
 * tags. Only a stream result {@link #isStream()}; {@link #empty()} stands for nothing found.
 */
final class ItemResult {

    private static final ItemResult EMPTY = new ItemResult(false);

    private final boolean stream;
    int status;
    int currentListeners;
    int peakListeners;
    int maxListeners;
    int uniqueListeners;
    int bitrate;
    String songTitle = "";
    String artist = "";
    String album = "";
    String year = "";

    ItemResult(boolean stream) {
        this.stream = stream;
    }

    /** The one result meaning nothing was found; callers compare it by identity. */
    static ItemResult empty() {
        return EMPTY;
    }

    /** True for a stream's status page, false for file tags and {@link #empty()}. */
    boolean isStream() {
        return stream;
    }

    /** The stream's current song, or a file's title tag; never null. */
    String getSongTitle() {
        return songTitle;
    }

    String getArtist() {
        return artist;
    }

    String getAlbum() {
        return album;
    }

    String getYear() {
        return year;
    }

    /** MediaMetadataRetriever reads no comment or description tag, so this is always empty. */
    String getDescription() {
        return "";
    }
}
