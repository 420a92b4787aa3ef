/*
 * Reads the tags of a bundled asset: load opens a retriever on the descriptor's byte range, hands
 * it to readTags and releases it afterwards, even when reading fails.
 */
package com.ElnoBex.djmundur.alonalon;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/** Reads the tags of a bundled asset through its file descriptor. */
class AssetInfoTask extends TrackInfoLoader<AssetFileDescriptor> {

    AssetInfoTask(LoadCallback cb) {
        super(cb);
    }

    @Override
    ItemResult load(AssetFileDescriptor fd) throws Exception {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Offset and length limit reading to the asset's own span within the descriptor's
            // file.
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            return readTags(retriever);
        } finally {
            retriever.release();
        }
    }
}
