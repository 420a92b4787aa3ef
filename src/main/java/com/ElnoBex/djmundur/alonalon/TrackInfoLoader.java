package com.ElnoBex.djmundur.alonalon;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Base of the track info lookups: {@link #load} runs in the background and its result, or the
 * exception it threw, reaches the {@link LoadCallback} on the UI thread.
 */
abstract class TrackInfoLoader<P> extends AsyncTask<P, Void, ItemResult> {

    private final LoadCallback callback;
    private Exception failure;

    TrackInfoLoader(LoadCallback callback) {
        this.callback = callback;
    }

    /** Looks up the info of the one source the task was executed with. */
    abstract ItemResult load(P source) throws Exception;

    @Override
    protected final ItemResult doInBackground(P... sources) {
        try {
            return load(sources[0]);
        } catch (Exception e) {
            failure = e;
            return null;
        }
    }

    @Override
    protected final void onPostExecute(ItemResult result) {
        if (failure != null) {
            callback.onFailed(failure);
        } else {
            callback.onLoaded(result);
        }
    }

    /** The file tags of the retriever's data source, or {@link ItemResult#empty()} when it has none. */
    static ItemResult readTags(MediaMetadataRetriever retriever) {
        ItemResult result = new ItemResult(false);
        result.songTitle = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
        result.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        result.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        result.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
        String all = result.songTitle + result.artist + result.album + result.year;
        return all.isEmpty() ? ItemResult.empty() : result;
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        return value != null ? value : "";
    }
}
