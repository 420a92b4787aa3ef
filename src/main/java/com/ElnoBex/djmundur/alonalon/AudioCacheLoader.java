package com.ElnoBex.djmundur.alonalon;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the cache index file FILENAME from private storage, puts its map where AudioCacheService
 * looks for it (storeCacheMap) and answers LOADED, FILE_NOT_FOUND or ERROR, each with FILENAME and
 * MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent request) {
        String filename = request.getStringExtra("com.ElnoBex.djmundur.alonalon.extra.FILENAME");
        String outcome = "LOADED";
        try {
            AudioCacheService.storeCacheMap(filename, read(this, filename));
        } catch (FileNotFoundException e) {
            outcome = "FILE_NOT_FOUND";
        } catch (IOException | JSONException | IllegalArgumentException e) {
            outcome = "ERROR";
        }
        Intent intent = new Intent("com.ElnoBex.djmundur.alonalon.AudioCacheLoader.broadcast." + outcome);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * The map of the index file filename, in the form of AudioCacheMap.toJson.
     */
    static AudioCacheMap read(Context context, String filename) throws IOException, JSONException {
        try (InputStream in = context.openFileInput(filename)) {
            return AudioCacheMap.fromJson(new JSONObject(TextStreams.read(in)));
        }
    }
}
