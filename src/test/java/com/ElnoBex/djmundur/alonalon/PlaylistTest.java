/*
 * Tests Playlist and its nested builder, store and expander classes directly, with no manager
 * service. The assets helper builds small lists of asset tracks for stepping through repeat modes
 * and shuffle. Other tests save and reload through PlaylistStore, tell a missing file from a
 * corrupt one and expand a podcast feed from a local HTTP server. The last cancels a build from
 * another thread while a feed served by hand is only half sent.
 */
package com.ElnoBex.djmundur.alonalon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import stubs.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private static final String ID = "Audio543868/playlist_985371_417767_543868";

    /** A playlist of count asset tracks, built as the manager builds one. */
    private static Playlist assets(int count) {
        // Four parallel arrays describe one track per index; count 2 gives track0.mp3 "Track 0"
        // and track1.mp3 "Track 1", each with an empty description.
        String[] files = new String[count], titles = new String[count], descs = new String[count], types = new String[count];
        for (int i = 0; i < count; i++) {
            files[i] = "track" + i + ".mp3";
            titles[i] = "Track " + i;
            descs[i] = "";
            // Asset tracks need no network, so these playlists build without a server.
            types[i] = "asset";
        }
        return new Playlist.PlaylistBuilder(ID, "Test").addTracks(files, titles, descs, types).build();
    }

    @Test
    public void nextAndPreviousAtBothEndsFollowTheRepeatMode() {
        Playlist playlist = assets(3);

        // OFF: the first next starts at the first track; the list ends after the last one.
        assertTrue(playlist.next(Playlist.AdvanceReason.AUTOMATIC));
        assertEquals(0, playlist.getCurrentIndex());
        // With repeat OFF, previous at index 0 stays at 0.
        playlist.previous();
        assertEquals(0, playlist.getCurrentIndex());
        playlist.setCurrentIndex(2);
        // At the last track with OFF, both AUTOMATIC and MANUAL return false and leave the index
        // at 2.
        assertFalse(playlist.next(Playlist.AdvanceReason.AUTOMATIC));
        assertFalse(playlist.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, playlist.getCurrentIndex());

        // ALL_TRACKS wraps at both ends.
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // Next from index 2 wraps to 0, and the previous call below wraps back to 2.
        assertTrue(playlist.next(Playlist.AdvanceReason.AUTOMATIC));
        assertEquals(0, playlist.getCurrentIndex());
        playlist.previous();
        assertEquals(2, playlist.getCurrentIndex());

        // ONE_TRACK replays the track that ended, but the listener's next moves on.
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(playlist.next(Playlist.AdvanceReason.AUTOMATIC));
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void shufflePlaysEveryTrackOnceFromTheCurrentOne() {
        Playlist playlist = assets(10);
        // The shuffle starts from index 4, so that track counts as played before the loop.
        playlist.setCurrentIndex(4);
        playlist.shuffleMode = Playlist.PlaylistOrder.SHUFFLE;
        playlist.shuffle();

        Set<Integer> played = new HashSet<>();
        played.add(playlist.getCurrentIndex());
        // The loop ends when next returns false. add returns false on a repeat, so the message
        // names the track that came twice.
        while (playlist.next(Playlist.AdvanceReason.AUTOMATIC)) {
            assertTrue("played twice: " + playlist.getCurrentIndex(), played.add(playlist.getCurrentIndex()));
        }
        // Ten distinct indexes from a ten-track list means every track was played once.
        assertEquals(10, played.size());

        // The service's copy takes the activity's order and then steps through it alike.
        Playlist copy = assets(10);
        copy.shuffleMode = Playlist.PlaylistOrder.SHUFFLE;
        // The copy takes the order only from a playlist of the same size; the nine-track list
        // refuses it.
        assertTrue(copy.copyShuffleOrderFrom(playlist));
        assertTrue(copy.hasSameShuffle(playlist));
        assertFalse(assets(9).copyShuffleOrderFrom(playlist));
        // Both lists are reset to index 4 so one MANUAL step must land on the same index if the
        // shuffle orders match.
        playlist.setCurrentIndex(4);
        copy.setCurrentIndex(4);
        playlist.next(Playlist.AdvanceReason.MANUAL);
        copy.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(playlist.getCurrentIndex(), copy.getCurrentIndex());
    }

    @Test
    public void storeSavesAndLoadsThePlaylistWithItsSaveTime() throws IOException {
        Context context = RuntimeEnvironment.getApplication();
        Playlist playlist = new Playlist.PlaylistBuilder(ID, "Test")
                .addTracks(new String[] {"intro.mp3", "http://localhost:8750/tones.mp3", "http://localhost:8750/live"},
                        new String[] {"Intro", "Tones", "Live"}, new String[] {"first", "", "on air"},
                        new String[] {"asset", "remote", "stream"})
                .build();
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.author = "Someone";

        // before and after bracket the save, so the stored timestamp must fall between them.
        long before = System.currentTimeMillis();
        new Playlist.PlaylistStore(playlist).save(context, "Audio543868_playlist.json");
        long after = System.currentTimeMillis();

        // A fresh store reads the file, so every checked value comes from disk, not from the saved
        // object.
        Playlist.PlaylistStore store = new Playlist.PlaylistStore();
        store.load(context, "Audio543868_playlist.json");
        assertFalse(store.isFailed() || store.isCancelled());
        assertTrue(store.timestamp >= before && store.timestamp <= after);
        Playlist loaded = store.getPlaylist(context);
        assertTrue(loaded.matches(playlist));
        assertEquals("Audio543868", loaded.folder);
        assertEquals("com.ElnoBex.djmundur.alonalon.Audio543868", loaded.ownerClassName);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals("Someone", loaded.author);
        assertTrue(loaded.getItem(0).isAsset());
        assertTrue(loaded.getItem(1).isDownloadable());
        // The stream track is a live stream and, unlike the remote mp3, not downloadable.
        assertTrue(loaded.getItem(2).type.isLiveStream() && !loaded.getItem(2).isDownloadable());
    }

    @Test
    public void storeTellsAMissingFileFromAnUnreadableOne() throws IOException {
        Context context = RuntimeEnvironment.getApplication();
        Playlist.PlaylistStore store = new Playlist.PlaylistStore();
        try {
            // A missing file must throw FileNotFoundException and leave the store marked failed.
            store.load(context, "missing.json");
            fail("loaded a missing file");
        } catch (FileNotFoundException expected) {
            assertTrue(store.isFailed());
        }

        try (OutputStream out = context.openFileOutput("broken.json", Context.MODE_PRIVATE)) {
            // The JSON ends inside the items array, so the file exists but cannot be parsed.
            out.write("{\"timestamp\": 1, \"items\": [".getBytes("UTF-8"));
        }
        store = new Playlist.PlaylistStore();
        try {
            store.load(context, "broken.json");
            fail("loaded an unreadable file");
        } catch (FileNotFoundException wrong) {
            fail("an unreadable file reported as missing");
        } catch (IOException expected) {
            assertTrue(store.isFailed());
        }
    }

    @Test
    public void builderExpandsTheFeedOfTheStandInServer() throws IOException {
        int port;
        // Port 0 gets a free port from the system; the socket is closed before the server reuses
        // that port.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        String base = "http://localhost:" + port + "/";
        StandInServer server = StandInServer.start(port, new File("stubs/media"));
        try {
            Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(ID, "Test");
            // metadata set before build is expected to survive, while the feed's channel title
            // replaces title.
            builder.metadata = "kept";
            builder.title = "replaced";
            Playlist playlist = builder.addTracks(new String[] {"intro.mp3", base + "feed.xml"},
                    new String[] {"Intro", "Feed"}, new String[] {"", ""}, new String[] {"asset", "podcast"}).build();

            // One asset, then three tracks from the feed's episodes at indexes 1 to 3.
            assertEquals(4, playlist.size());
            assertTrue(playlist.getItem(0).isAsset());
            AudioItem first = playlist.getItem(1);
            assertEquals(base + "chime.mp3", first.uri);
            assertEquals("chime", first.title);
            assertEquals("The generated file chime.mp3.", first.description);
            assertTrue(first.isDownloadable());
            assertEquals(base + "tones.mp3", playlist.getUri(3));
            // The channel's fields fill the carried attributes; the others are kept.
            assertEquals("Stand-in Podcast", playlist.title);
            assertEquals("Stand-in Server", playlist.author);
            assertEquals(base + "cover.png", playlist.artwork);
            assertEquals("en", playlist.language);
            assertEquals("Music", playlist.category);
            assertEquals("kept", playlist.metadata);

            // A feed that cannot be fetched fails the expansion.
            assertNull(new Playlist.PlaylistBuilder(ID, "Test").addTracks(new String[] {base + "missing.xml"},
                    new String[] {"Feed"}, new String[] {""}, new String[] {"podcast"}).build());
        } finally {
            server.stop();
        }
    }

    @Test
    public void cancelFromAnotherThreadStopsTheBuild() throws Exception {
        // A bare socket serves the feed by hand, so the test decides when each part is sent.
        try (ServerSocket server = new ServerSocket(0)) {
            final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(ID, "Test").addTracks(
                    new String[] {"http://localhost:" + server.getLocalPort() + "/feed.xml"},
                    new String[] {"Feed"}, new String[] {""}, new String[] {"podcast"});
            // The reference starts non-null, so the final assertNull shows that build itself
            // returned null.
            final AtomicReference<Playlist> result = new AtomicReference<>(assets(1));
            Thread worker = new Thread(new Runnable() {
                @Override
                public void run() {
                    result.set(builder.build());
                }
            });
            // Before build runs, the builder reports pending.
            assertTrue(builder.isPending());
            worker.start();
            // A feed that arrives in two parts, the build being cancelled in between.
            try (Socket request = server.accept()) {
                BufferedReader lines = new BufferedReader(new InputStreamReader(request.getInputStream(), "UTF-8"));
                // Reads the request up to the blank line that ends the headers; the request is
                // otherwise ignored.
                while (!lines.readLine().isEmpty()) {
                    // the request line and headers
                }
                OutputStream out = request.getOutputStream();
                // HTTP/1.0 with no Content-Length: the body ends only when the socket closes, so
                // the reader waits after the first item.
                out.write(("HTTP/1.0 200 OK\r\nContent-Type: application/rss+xml\r\n\r\n<rss><channel><title>Slow</title>"
                        + "<item><title>One</title><enclosure url=\"http://localhost/1.mp3\"/></item>").getBytes("UTF-8"));
                out.flush();
                // The first part has been sent, so the build counts as running when cancel is
                // called.
                assertTrue(builder.isRunning());
                builder.cancel();
                // The rest makes the feed valid, so only the cancel can explain the null result;
                // closing the socket at the end of the try ends the body.
                out.write("<item><title>Two</title><enclosure url=\"http://localhost/2.mp3\"/></item></channel></rss>".getBytes("UTF-8"));
            }
            // The join waits at most five seconds, and the isAlive check turns a hung build into a
            // failure.
            worker.join(5000);
            assertFalse(worker.isAlive());
            assertTrue(builder.isCancelled() && !builder.isRunning());
            assertNull(result.get());
        }
    }
}
