package com.ElnoBex.djmundur.alonalon;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the tags of a local file (by its path) or of a remote one (by its http or https URL). */
class FileInfoTask extends TrackInfoLoader<String> {

    FileInfoTask(LoadCallback cb) {
        super(cb);
    }

    @Override
    ItemResult load(String path) throws Exception {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (path.startsWith("http://") || path.startsWith("https://")) {
                retriever.setDataSource(path, new HashMap<String, String>());
            } else {
                retriever.setDataSource(path);
            }
            return readTags(retriever);
        } finally {
            retriever.release();
        }
    }
}
