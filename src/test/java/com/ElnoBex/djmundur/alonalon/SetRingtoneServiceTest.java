/*
 * Checks that SetRingtoneService, started with the intent the sections build, copies an asset into
 * the public ringtone, notification or alarm folder, inserts it into the media store, makes it the
 * matching default sound and answers with a local broadcast. set() registers a receiver for the
 * service's two answers, starts the service through Robolectric and idles the main looper until an
 * answer arrives. The tests then read the shadow resolver's recorded inserts and RingtoneManager's
 * default uris.
 */
package com.ElnoBex.djmundur.alonalon;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    /**
     * The service's actions and extras all begin with this prefix, so both the receiver's filter
     * and the intent's extras are built from it.
     */
    private static final String PREFIX = "com.ElnoBex.djmundur.alonalon.SetRingtoneService.";

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Written by the receiver on the main looper and polled by set(); it is reset to null before
     * each start, so an earlier answer isn't read.
     */
    private String answer;

    // The host's own media provider follows the scoped storage of API 29 and refuses the _data
    // column that an app targeting API 28 writes; without it the host's resolver records the
    // inserts and numbers them.
    @Before
    public void withoutTheHostsMediaProvider() {
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, null);
    }

    // Starts the service with the intent the sections build and waits for its local broadcast.
    private String set(String assetFile, int type) throws Exception {
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        // With the default category in the filter, it matches a broadcast that carries that
        // category as well as one that carries none.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                answer = intent.getAction();
            }
        };
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
        Intent intent = new Intent(context, SetRingtoneService.class);
        intent.putExtra(PREFIX + "AUDIO_ITEM", new AudioItem(assetFile, "Chime", "", AudioItem.TrackType.ASSET));
        intent.putExtra(PREFIX + "AUDIO_FOLDER", "Audio543868");
        intent.putExtra(PREFIX + "RINGTONE_TYPE", type);
        answer = null;
        Robolectric.buildService(SetRingtoneService.class, intent).create().startCommand(0, 1);
        // Waits at most 1000 rounds of 10 ms, about ten seconds, idling the main looper each time
        // so the local broadcast is delivered; null comes back on timeout.
        for (int i = 0; i < 1000 && answer == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        return answer;
    }

    @Test
    public void anAssetBecomesTheRingtoneTheNotificationSoundAndTheAlarm() throws Exception {
        ShadowContentResolver resolver = shadowOf(context.getContentResolver());
        byte[] chime = Files.readAllBytes(new File("src/main/assets/Audio543868/chime.mp3").toPath());
        String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_ALARM};
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        // The three types run in order against one resolver, so its inserts accumulate: after type
        // t there are t + 1, and the newest is at index t.
        for (int t = 0; t < types.length; t++) {
            assertEquals(PREFIX + "RINGTONE_SET", set("chime.mp3", types[t]));
            List<ShadowContentResolver.InsertStatement> inserts = resolver.getInsertStatements();
            assertEquals(t + 1, inserts.size());
            // The host's resolver numbers its inserts 1, 2, 3 under the table's uri.
            Uri inserted = Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, String.valueOf(t + 1));
            assertEquals(inserted, RingtoneManager.getActualDefaultRingtoneUri(context, types[t]));
            ContentValues values = inserts.get(t).getContentValues();
            File copy = new File(values.getAsString(MediaStore.MediaColumns.DATA));
            // The copy lies directly in the public folder for that type and holds the asset's
            // bytes unchanged.
            assertEquals(Environment.getExternalStoragePublicDirectory(folders[t]), copy.getParentFile());
            assertArrayEquals(chime, Files.readAllBytes(copy.toPath()));
            assertEquals("Chime", values.getAsString(MediaStore.MediaColumns.TITLE));
            // Only the flag of the current type is true; for t = 1, for example, IS_NOTIFICATION
            // is true while IS_RINGTONE and IS_ALARM are false.
            for (int f = 0; f < flags.length; f++) {
                assertEquals(flags[f], f == t, values.getAsBoolean(flags[f]));
            }
        }
    }

    @Test
    public void anUnreadableSourceAnswersError() throws Exception {
        // An asset name with no file behind it gives ERROR, no insert and no default ringtone.
        assertEquals(PREFIX + "ERROR", set("missing.mp3", RingtoneManager.TYPE_RINGTONE));
        assertTrue(shadowOf(context.getContentResolver()).getInsertStatements().isEmpty());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE));
    }
}
