/*
 * write serializes the map through toJson as UTF-8 bytes and replaces the private file. The
 * outcome goes out as a local broadcast whose action ends in SAVED or ERROR. AudioCacheUpdater
 * reuses both write and notification.
 */
package com.ElnoBex.djmundur.alonalon;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map AudioCacheService keeps for FILENAME (getCacheMap) to that index file in private
 * storage and answers SAVED or ERROR with FILENAME. It is started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // startForeground runs before the superclass queues the intent, so the notification is up
        // while the work is pending.
        startForeground(R.id.audio_cache_saver_notification, notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        String filename = request.getStringExtra("com.ElnoBex.djmundur.alonalon.extra.FILENAME");
        String outcome = "SAVED";
        try {
            // The map is written as it stands when this runs, and JSON and file failures alike
            // become ERROR.
            write(this, filename, AudioCacheService.getCacheMap(filename));
        } catch (IOException | JSONException e) {
            outcome = "ERROR";
        }
        Intent intent = new Intent("com.ElnoBex.djmundur.alonalon.AudioCacheSaver.broadcast." + outcome);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The request's extras are copied, so receivers get FILENAME back and can tell which index
        // was saved.
        intent.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    static void write(Context context, String filename, AudioCacheMap map) throws IOException, JSONException {
        // The text is built in full before the file is opened, so a JSONException leaves the old
        // index file as it was.
        byte[] data = map.toJson().toString().getBytes("UTF-8");
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write(data);
        }
    }

    /**
     * The foreground notification of the saver and the updater, on AudioCacheService's channel.
     */
    static Notification notification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .build();
    }
}
