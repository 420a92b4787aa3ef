/*
 * Tests AudioCacheService against a StandInServer that serves the files of stubs/media over HTTP
 * on a free local port. Each test calls the service's methods directly. It then runs the services
 * those calls started through runStartedServices, which invokes each one's onHandleIntent on the
 * test thread and idles the main looper so the answers arrive. The recorder keeps the DOWNLOADED
 * and DELETED broadcasts in arrival order for lastAnswer to read. tearDown destroys every
 * controller the test built and calls storeCacheMap with null for the three index names the tests
 * use.
 */
package com.ElnoBex.djmundur.alonalon;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.util.DataSource;

import stubs.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * The index file the tests make current; AppHost resets the stored map under this same name.
     */
    private static final String INDEX = "audio_cache.dat";
    private static final String LEGACY = "Audio543868_cache.dat";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds every controller a test builds, including the later ones from startCacheService, so
     * tearDown can destroy each one.
     */
    private final List<ServiceController<AudioCacheService>> controllers = new ArrayList<>();
    private final List<Intent> answers = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            answers.add(intent);
        }
    };
    private StandInServer server;
    private String base;
    private AudioCacheService service;

    @Before
    public void setUp() throws IOException {
        int port;
        // Binding port 0 lets the system pick a free port; the socket is closed before the server
        // binds that port.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        server = StandInServer.start(port, new File("stubs/media"));
        base = "http://localhost:" + port + "/";
        // FileDeleteTask deletes at once; its result still comes through the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        IntentFilter filter = new IntentFilter("com.ElnoBex.djmundur.alonalon.AudioCache.broadcast.DOWNLOADED");
        filter.addAction("com.ElnoBex.djmundur.alonalon.AudioCache.broadcast.DELETED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
        // This service has no current index until a test calls setCurrentFile;
        // entriesSetBeforeTheFirstIndexIsSetAreMergedIntoIt depends on that.
        service = startCacheService();
    }

    @After
    public void tearDown() {
        for (ServiceController<AudioCacheService> controller : controllers) {
            controller.destroy();
        }
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        for (String name : new String[] {INDEX, LEGACY, "other.dat"}) {
            AudioCacheService.storeCacheMap(name, null);
        }
        server.stop();
    }

    private AudioCacheService startCacheService() {
        // create() runs onCreate only, with no onStartCommand, so each test drives the service
        // through its methods.
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        controllers.add(controller);
        return controller.get();
    }

    // Runs the services the code under test started, in order, as Android would: each is an
    // IntentService whose work is its onHandleIntent. The main looper then delivers their answers.
    @SuppressWarnings("unchecked")
    private void runStartedServices() throws Exception {
        // The queue is polled again on every pass, so a service that one handler starts, such as a
        // saver or updater, also runs in this loop, after the ones already queued.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            ServiceController<? extends Service> started = Robolectric.buildService(type, intent).create();
            // getDeclaredMethod finds onHandleIntent only if the started class declares it itself;
            // an inherited one would throw NoSuchMethodException.
            type.getDeclaredMethod("onHandleIntent", Intent.class).invoke(started.get(), intent);
            started.destroy();
            // Idling after each service delivers its answers before the next service runs, so
            // later services see their effects.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    // An index file of one downloaded track, as AudioCacheMap.toJson writes it.
    private void writeIndex(String name, String track, String fileName) throws IOException {
        // openFileOutput writes to the app's private files directory, which is where
        // getFileStreamPath looks in the legacy test.
        try (FileOutputStream out = app.openFileOutput(name, Context.MODE_PRIVATE)) {
            out.write(("{\"" + track + "\": {\"downloaded\": true, \"state\": \"DOWNLOADED\","
                    + " \"fileName\": \"" + fileName + "\", \"position\": 0}}").getBytes("UTF-8"));
        }
    }

    /**
     * Gives the FROM_URI extra of the latest broadcast whose action ends in "." plus what, or null
     * if there is none; for example, lastAnswer("DOWNLOADED") matches the action ending in
     * ".broadcast.DOWNLOADED".
     */
    private String lastAnswer(String what) {
        for (int i = answers.size() - 1; i >= 0; i--) {
            if (answers.get(i).getAction().endsWith("." + what)) {
                return answers.get(i).getStringExtra("com.ElnoBex.djmundur.alonalon.extra.FROM_URI");
            }
        }
        return null;
    }

    @Test
    public void aDownloadEndsDownloadedWithItsFileAndTheIndexSavedAndAPageIsRefused() throws Exception {
        service.setCurrentFile(INDEX);
        String track = base + "chime.mp3";
        // True means the download was accepted; nothing is fetched until runStartedServices runs
        // the downloader that was started.
        assertTrue(service.downloadFile(track, false, false, null));
        runStartedServices();
        CacheItem item = service.getCacheItem(track);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertTrue(item.downloaded);
        // The activities' CacheSyncTask keeps the flag only while this file is there.
        File file = new File(service.getCachePath(item.fileName));
        assertArrayEquals(Files.readAllBytes(new File("stubs/media/chime.mp3").toPath()), Files.readAllBytes(file.toPath()));
        assertEquals(track, lastAnswer("DOWNLOADED"));
        // Reading the index back from its file shows that the save ran during runStartedServices,
        // and not only in memory.
        assertTrue(AudioCacheLoader.read(app, INDEX).isDownloaded(track));

        String page = base + "7.html";
        // The server's HTML page is accepted as a request but fails as a track, leaving its item
        // in ERROR.
        assertTrue(service.downloadFile(page, false, false, null));
        runStartedServices();
        assertEquals(CacheItem.CacheState.ERROR, service.getCacheItem(page).state);
        assertFalse(new File(service.getCachePath(page)).exists());
    }

    @Test
    public void aCancelledDownloadEndsCancelledWithoutItsFile() throws Exception {
        String track = base + "sweep.mp3";
        service.downloadFile(track, false, false, null);
        // Both calls only queue intents, so the download intent is taken first and the cancel
        // intent second.
        service.cancelDownload(track);
        Intent download = shadowOf(app).getNextStartedService();
        Intent cancel = shadowOf(app).getNextStartedService();
        // The cancel reaches the downloader while the download waits in its queue.
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
        // The cancel goes through onStartCommand, not onHandleIntent, so the downloader knows of
        // it before it handles the queued download.
        downloader.onStartCommand(cancel, 0, 2);
        downloader.onHandleIntent(download);
        // Idling delivers the downloader's result to the cache service.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CacheItem.CacheState.CANCELLED, service.getCacheItem(track).state);
        assertFalse(service.isDownloaded(track));
        assertFalse(new File(service.getCachePath(track)).exists());
    }

    @Test
    public void aDeleteRemovesTheFileAndOfflineNothingIsDownloadedOrDeleted() throws Exception {
        String track = base + "tones.mp3";
        service.downloadFile(track, false, false, null);
        runStartedServices();
        File file = new File(service.getCachePath(track));
        assertTrue(file.exists());

        ShadowConnectivityManager network = shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE));
        NetworkInfo online = ((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        network.setActiveNetworkInfo(null);
        // Offline, downloadFile and deleteCachedFile both return false and start no service, and
        // the file stays where it was.
        assertFalse(service.downloadFile(base + "sweep.mp3", false, false, null));
        assertFalse(service.deleteCachedFile(track));
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(file.exists());

        network.setActiveNetworkInfo(online);
        // With setUp's inline executor the FileDeleteTask deletes at once; the idle that follows
        // delivers its result.
        assertTrue(service.deleteCachedFile(track));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(file.exists());
        assertFalse(service.isDownloaded(track));
        // After the delete the item is still in the map, in READY rather than DOWNLOADED.
        assertEquals(CacheItem.CacheState.READY, service.getCacheItem(track).state);
        assertEquals(track, lastAnswer("DELETED"));
    }

    @Test
    public void theIndexIsSavedLoadedBackAndMergedFromALegacyFile() throws Exception {
        String played = base + "chime.mp3";
        String legacy = base + "sweep.mp3";
        service.setCurrentFile(INDEX);
        service.setItemStatus(played, CacheItem.CacheState.STOPPED);
        // Destroying the service leaves a save among the started services, and the
        // runStartedServices that follows writes the index.
        controllers.get(0).destroy();
        runStartedServices();
        // A new process: only the files are left.
        AudioCacheService.storeCacheMap(INDEX, null);
        writeIndex(LEGACY, legacy, "sweep.mp3");

        AudioCacheService next = startCacheService();
        next.setCurrentFile(INDEX);
        // The legacy entries are added to the current map, and the legacy file is removed.
        next.mergeAndDelete(LEGACY);
        runStartedServices();
        assertEquals(CacheItem.CacheState.STOPPED, next.getCacheItem(played).state);
        assertTrue(next.isDownloaded(legacy));
        assertFalse(app.getFileStreamPath(LEGACY).exists());
        controllers.get(1).destroy();
        // The second service's own save on destroy must keep both the played entry and the legacy
        // entry.
        runStartedServices();
        AudioCacheMap saved = AudioCacheLoader.read(app, INDEX);
        assertTrue(saved.contains(played) && saved.isDownloaded(legacy));
    }

    @Test
    public void aDownloadThatStartsNoDownloaderLeavesNoNotification() throws Exception {
        String track = base + "chime.mp3";
        service.downloadFile(track, false, false, null);
        runStartedServices();
        assertNull(shadowOf(service).getLastForegroundNotification());
        // Already in the cache, or no key: nothing is downloaded, so nothing stays in the foreground.
        assertTrue(service.downloadFile(track, false, false, null));
        // An empty key is refused with false.
        assertFalse(service.downloadFile("", false, false, null));
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void entriesSetBeforeTheFirstIndexIsSetAreMergedIntoIt() throws Exception {
        String played = base + "chime.mp3";
        String saved = base + "sweep.mp3";
        writeIndex(INDEX, saved, "sweep.mp3");
        service.setItemStatus(played, CacheItem.CacheState.STOPPED);
        service.setCurrentFile(INDEX);
        runStartedServices();
        assertEquals(CacheItem.CacheState.STOPPED, service.getCacheItem(played).state);
        assertTrue(service.isDownloaded(saved));
    }

    @Test
    public void aChangeMadeWhileTheIndexIsSavedIsSavedLater() throws Exception {
        String played = base + "chime.mp3";
        String paused = base + "sweep.mp3";
        service.setCurrentFile(INDEX);
        runStartedServices();
        service.setItemStatus(played, CacheItem.CacheState.STOPPED);
        // SAVE_CACHE sent through onStartCommand starts an AudioCacheSaver, which the next line
        // takes from the queue.
        service.onStartCommand(new Intent("com.ElnoBex.djmundur.alonalon.AudioCache.action.SAVE_CACHE"), 0, 1);
        Intent save = shadowOf(app).getNextStartedService();
        // The saver has written the index when, a second later and before its answer arrives, an
        // item changes.
        Robolectric.buildService(AudioCacheSaver.class, save).create().get().onHandleIntent(save);
        // The clock moves forward so the change is later than the save the saver has just done.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        service.setItemStatus(paused, CacheItem.CacheState.PAUSED);
        shadowOf(Looper.getMainLooper()).idle();
        // The save on destroy has to write the PAUSED change, even though the saver's answer
        // arrived after the change was made.
        controllers.get(0).destroy();
        runStartedServices();
        assertEquals(CacheItem.CacheState.PAUSED, AudioCacheLoader.read(app, INDEX).getState(paused));
    }

    @Test
    public void aDownloadThatBelongsToAnotherIndexIsMarkedThereByTheUpdater() throws Exception {
        String track = base + "chime.mp3";
        service.setCurrentFile("other.dat");
        service.downloadFile(track, false, false, null);
        // The download was asked for under other.dat; switching the index before it runs leaves
        // the finished track to be marked in other.dat, both in its file and in its stored map.
        service.setCurrentFile(INDEX);
        runStartedServices();
        assertFalse(service.isDownloaded(track));
        assertTrue(AudioCacheLoader.read(app, "other.dat").isDownloaded(track));
        assertTrue(AudioCacheService.getCacheMap("other.dat").isDownloaded(track));
        assertEquals(track, lastAnswer("DOWNLOADED"));
    }

    @Test
    public void aDownloadedTrackPlaysFromItsFile() throws Exception {
        String track = base + "chime.mp3";
        service.setCurrentFile(INDEX);
        service.downloadFile(track, false, false, null);
        runStartedServices();
        // The host's decoder knows the downloaded file only: the URL would not play.
        String copy = service.getCachePath(service.getCacheItem(track).fileName);
        // Only the downloaded copy's path is registered with the decoder, at 1000 ms, so playback
        // works only if the service opens that file.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(copy), new ShadowMediaPlayer.MediaInfo(1000, 0));
        ServiceController<AudioService> controller = Robolectric.buildService(AudioService.class).create();
        AudioService player = controller.get();
        player.setPlaylist(new Playlist.PlaylistBuilder("Audio543868/cached", "Cached").addTracks(new String[] {track},
                new String[] {"Chime"}, new String[] {""}, new String[] {"remote"}).build());
        player.onStartCommand(new Intent(player.getPlayAction(), null, app, AudioService.class), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(player.isPlaying());
        // Playing but not streaming shows that the track came from the local copy, though its
        // playlist type is remote.
        assertFalse(player.isStreaming());
        controller.destroy();
    }
}
