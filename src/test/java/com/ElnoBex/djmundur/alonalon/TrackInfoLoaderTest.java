package com.ElnoBex.djmundur.alonalon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import stubs.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoLoaderTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Holds the last result or failure and is not reset between runs, so a run whose callback
     * isn't called returns the one before.
     */
    private Object outcome;

    private final LoadCallback callback = new LoadCallback() {
        @Override
        public void onLoaded(ItemResult result) {
            outcome = result;
        }

        @Override
        public void onFailed(Exception e) {
            outcome = e;
        }
    };

    // Runs the background part, then lets the main looper deliver the outcome to the callback.
    private <P> Object run(TrackInfoLoader<P> task, P source) throws Exception {
        // get waits up to 20 seconds for the background part and throws TimeoutException past
        // that; the callback is delivered on the main looper, hence the idle that follows.
        task.execute(source).get(20, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        return outcome;
    }

    @Test
    public void aFilesTagsComeBackAndAnUntaggedFileGivesTheEmptyResult() throws Exception {
        File song = folder.newFile("song.mp3");
        AssetFileDescriptor fd = new AssetFileDescriptor(
                ParcelFileDescriptor.open(song, ParcelFileDescriptor.MODE_READ_ONLY), 0, song.length());
        // The host's decoder knows these tags of the data source, as the task sets it.
        DataSource source = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Morning");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "First");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");

        // The asset task reads the descriptor's tags; an untagged file given to the file task
        // yields the very ItemResult.empty() instance.
        ItemResult tags = (ItemResult) run(new AssetInfoTask(callback), fd);

        assertEquals("Morning", tags.getSongTitle());
        assertEquals("The Band", tags.getArtist());
        assertEquals("First", tags.getAlbum());
        assertEquals("2001", tags.getYear());
        assertFalse(tags.isStream());
        assertSame(ItemResult.empty(), run(new FileInfoTask(callback), folder.newFile("plain.mp3").getPath()));
    }

    @Test
    public void theLiveStreamsStatusPageGivesItsListenersAndTitle() throws Exception {
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        String live = "http://localhost:" + port + "/live";
        StandInServer server = StandInServer.start(port, new File("stubs/media"));
        try (InputStream listener = new URL(live).openStream()) {
            // Its first byte means the server counts this listener.
            listener.read();

            // With one listener connected, the status page reports status 1, one current listener
            // and chime as the song title.
            ItemResult status = (ItemResult) run(new ShoutcastInfoTask(callback), live);

            assertTrue(status.isStream());
            assertEquals(1, status.status);
            assertEquals(1, status.currentListeners);
            assertEquals("chime", status.getSongTitle());
        } finally {
            server.stop();
        }
    }

    @Test
    public void aPageThatIsNoStatusPageFails() throws Exception {
        // The server binds a free port and answers every path with a small HTML page, so the task
        // reaches a page with no stream status; the failure comes back through onFailed as an
        // IOException.
        HttpServer site = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        site.createContext("/", exchange -> {
            byte[] page = "<html><body>Welcome, listener</body></html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        site.start();
        try {
            String stream = "http://localhost:" + site.getAddress().getPort() + "/live";
            assertTrue(run(new ShoutcastInfoTask(callback), stream) instanceof IOException);
        } finally {
            // stop(0) closes the server at once, also when the assertion fails.
            site.stop(0);
        }
    }
}
