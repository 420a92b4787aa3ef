/*
 * Tests AudioService by calling setPlaylist, its start actions and its other methods directly, and
 * records every local broadcast it sends in heard as "NAME extra" strings. The decoder knows only
 * the chime.mp3 asset, which lasts LENGTH ms, so every other file fails to prepare. idle advances
 * the main looper's clock, which moves the playback position and reaches the end of tracks. The
 * tests build asset playlists with assets and drive them through send, which always passes start
 * id 1 and then runs whatever is due.
 */
package com.ElnoBex.djmundur.alonalon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * The playlist id used by assets and sent as the PLAYLIST_ID extra of the autoplay request.
     */
    private static final String ID = "Audio543868/playlist_985371_417767_543868";
    private static final String BROADCAST = "com.ElnoBex.djmundur.alonalon.broadcast.";
    private static final String EXTRA = "com.ElnoBex.djmundur.alonalon.extra.";
    /**
     * The manager's action and broadcast prefix: LOAD and PLAYLIST_LOADED are built on it, and it
     * is sent as PLAYLIST_MANAGER_PREFIX.
     */
    private static final String PREFIX = "com.ElnoBex.djmundur.alonalon.Audio543868.PlaylistManager.";
    /** How long the host's decoder takes chime.mp3 to be. */
    private static final int LENGTH = 1000;

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> heard = new ArrayList<>();
    private AudioService service;

    @Before
    public void setUp() throws IOException {
        try (AssetFileDescriptor chime = context.getAssets().openFd("Audio543868/chime.mp3")) {
            // The info is registered under the asset's descriptor source, so it applies when the
            // service opens the asset that way; the descriptor is closed afterwards.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(chime), new ShadowMediaPlayer.MediaInfo(LENGTH, 0));
        }
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"STATE_CHANGED", "TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "ERROR"}) {
            filter.addAction(BROADCAST + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // An action ending in STATE_CHANGED with STATE "Playing" is recorded as
                // "STATE_CHANGED Playing".
                String name = intent.getAction().substring(BROADCAST.length());
                // The first extra found among STATE, NOW_PLAYING_TEXT and ERROR_MESSAGE is used,
                // and SEEK_POSITION overrides it, giving for example "POSITION_CHANGED 800".
                String extra = intent.getStringExtra(EXTRA + "STATE");
                if (extra == null) {
                    extra = intent.getStringExtra(EXTRA + "NOW_PLAYING_TEXT");
                }
                if (extra == null) {
                    extra = intent.getStringExtra(EXTRA + "ERROR_MESSAGE");
                }
                if (intent.hasExtra(EXTRA + "SEEK_POSITION")) {
                    extra = String.valueOf(intent.getIntExtra(EXTRA + "SEEK_POSITION", -1));
                }
                heard.add(extra == null ? name : name + " " + extra);
            }
        }, filter);
        // The service is created but not started; each test starts it through send or
        // onStartCommand.
        service = Robolectric.buildService(AudioService.class).create().get();
    }

    /** Asset tracks of section 68 named by their file names, as its manager builds them. */
    private static Playlist assets(String... files) {
        String[] titles = new String[files.length], descs = new String[files.length], types = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            // Titles run "Track 0", "Track 1" and so on, which the expected now playing and error
            // texts name.
            titles[i] = "Track " + i;
            descs[i] = "";
            types[i] = "asset";
        }
        return new Playlist.PlaylistBuilder(ID, "Test").addTracks(files, titles, descs, types).build();
    }

    /** What a section does: hand the playlist over, then start the service with an action. */
    private void send(String action, int trackIndex) {
        Intent intent = new Intent(action, null, context, AudioService.class);
        // A negative index leaves the extra out, as the pause and stop actions do.
        if (trackIndex >= 0) {
            intent.putExtra(EXTRA + "TRACK_INDEX", trackIndex);
        }
        service.onStartCommand(intent, 0, 1);
        // idle(0) runs what is already due without moving the clock.
        idle(0);
    }

    private static void idle(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void anAssetTrackPlaysPausesResumesAndStops() {
        Playlist playlist = assets("chime.mp3");
        service.setPlaylist(playlist);
        send(service.getPlayAction(), 0);
        assertEquals("[TRACK_CHANGED, NOW_PLAYING_TEXT_CHANGED Track 0, STATE_CHANGED Preparing, STATE_CHANGED Playing]",
                heard.toString());
        assertEquals(LENGTH, service.getDuration());

        // The track plays for 300 ms, and the 300 ms after the pause do not count, so on resume
        // the position is from 300 up to, but not including, 600.
        idle(300);
        send(service.getPauseAction(), -1);
        idle(300);
        heard.clear();
        send(service.getPlayAction(), 0);
        assertEquals("[STATE_CHANGED Playing]", heard.toString());
        assertTrue(service.getCurrentPosition() >= 300 && service.getCurrentPosition() < 600);
        service.seekTo(800);
        send(service.getStopAction(), -1);
        // heard was not cleared after the resume, so the list opens with its "Playing"; the seek
        // to 800 is reported before the stop.
        assertEquals("[STATE_CHANGED Playing, POSITION_CHANGED 800, STATE_CHANGED Stopped]", heard.toString());
        assertEquals(AudioService.PlaybackState.Stopped, playlist.playerState);
        // Once stopped, the service reports position -1.
        assertEquals(-1, service.getCurrentPosition());
    }

    @Test
    public void theEndOfATrackFollowsTheRepeatMode() {
        Playlist playlist = assets("chime.mp3", "chime.mp3");
        service.setPlaylist(playlist);

        // OFF: the next track, then the end of the list stops.
        send(service.getPlayAction(), 0);
        // Idling LENGTH ms ends track 0, so track 1 starts under OFF; the second end stops with
        // index 1 kept.
        idle(LENGTH);
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals("Track 1", service.getNowPlayingText());
        assertTrue(service.isPlaying());
        idle(LENGTH);
        assertTrue(service.isStopped());
        assertEquals(1, playlist.getCurrentIndex());

        // ONE_TRACK plays the same track again.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(service.getPlayAction(), 0);
        idle(LENGTH);
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        // ALL_TRACKS goes from the last track to the first.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // Starting at the last index, 1, under ALL_TRACKS wraps round to index 0 when it ends.
        send(service.getPlayAction(), 1);
        idle(LENGTH);
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
    }

    @Test
    public void anUnplayableTrackGivesAnErrorAndIsSkippedUntilEveryTrackHasFailed() {
        Playlist playlist = assets("missing.mp3", "chime.mp3");
        service.setPlaylist(playlist);
        send(service.getPlayAction(), 0);
        // The error names the track's title; play then moves on to index 1, which can be played.
        assertTrue(heard.contains("ERROR Cannot play Track 0"));
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        // Under ALL_TRACKS a list of bad tracks would go round forever.
        heard.clear();
        playlist = assets("missing.mp3", "gone.mp3");
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        service.setPlaylist(playlist);
        send(service.getPlayAction(), 0);
        // Both tracks fail, so errorCount reaches 2, the number of tracks, and the service stops
        // rather than going round again.
        assertEquals(2, service.errorCount);
        assertTrue(service.isStopped());
        assertEquals("ERROR Cannot play Track 1", heard.get(heard.size() - 1));
    }

    @Test
    public void anAutoplayRequestLoadsItsPlaylistThenPlaysTheTrack() throws Exception {
        Intent load = new Intent(PREFIX + "action.LOAD").setClassName(context, "com.ElnoBex.djmundur.alonalon.Audio543868_PlaylistManager");
        Intent autoplay = new Intent(service.getPlayAction(), null, context, AudioService.class)
                .putExtra(EXTRA + "TRACK_INDEX", 1)
                .putExtra(EXTRA + "PLAYLIST_ID", ID)
                .putExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX", PREFIX)
                .putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 7, load, 0));
        // With no playlist loaded, the service sends the PendingIntent it was given, so the
        // manager's LOAD intent appears among the started services.
        service.onStartCommand(autoplay, 0, 1);
        idle(0);
        assertEquals(load.getAction(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getAction());

        // The manager loads on its worker thread, tells the service, then broadcasts.
        final Playlist loaded = assets("chime.mp3", "chime.mp3");
        Thread worker = new Thread() {
            @Override
            public void run() {
                AudioService.onPlaylistLoaded(loaded);
                LocalBroadcastManager.getInstance(context).sendBroadcast(
                        new Intent(PREFIX + "broadcast.PLAYLIST_LOADED").addCategory(Intent.CATEGORY_DEFAULT));
            }
        };
        worker.start();
        // join makes sure the playlist is handed over and the broadcast is sent before idle
        // delivers the broadcast on the main looper.
        worker.join();
        idle(0);
        assertEquals(loaded, service.getPlaylist());
        // The TRACK_INDEX of 1 from the request is applied to the playlist that arrived later.
        assertEquals(1, loaded.getCurrentIndex());
        assertTrue(service.isPlaying());
    }

    @Test
    public void theNotificationOpensTheSectionThatOwnsThePlaylist() {
        service.setPlaylist(assets("chime.mp3"));
        send(service.getPlayAction(), 0);
        // The content intent of the service's last foreground notification is taken apart into the
        // intent it will start.
        Intent opened = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals("com.ElnoBex.djmundur.alonalon.Audio543868", opened.getComponent().getClassName());
        // The section receives fromNotification as true when it is opened from the notification.
        assertTrue(opened.getBooleanExtra("fromNotification", false));
    }
}
