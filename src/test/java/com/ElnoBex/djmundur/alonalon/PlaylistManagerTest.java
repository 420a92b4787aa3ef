/*
 * Runs the same tests against each of the eight playlist manager services, wrapping each class's
 * differently named static methods in a Manager built by row. setUp starts a local HTTP server
 * over stubs/media and registers a local broadcast receiver for the manager's five answer actions.
 * It also registers a preferences listener that logs the stored status after each write, then
 * creates the service. handle clears both logs, calls onHandleIntent directly, then idles the main
 * looper so the queued local broadcasts arrive. The tests then compare the answer names, their
 * extras and the status log. Covered cases: loading a missing file; expanding, saving and
 * reloading a playlist as fresh or stale; handing the result to a running AudioService; and a
 * CANCEL before queued work.
 */
package com.ElnoBex.djmundur.alonalon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import stubs.StandInServer;

/**
 * The eight playlist managers, each through its own static names. Intents go to onHandleIntent on
 * the test thread, as the IntentService worker would run them; a CANCEL goes through onStartCommand.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Extra keys are this constant plus a name such as FILENAME or STATUS for every manager.
     * Action names use each manager's own prefix instead.
     */
    private static final String EXTRA = "com.ElnoBex.djmundur.alonalon.PlaylistManager.extra.";
    /**
     * The tests save and load this file in the app's private files, which is where
     * getFileStreamPath finds it after an expand.
     */
    private static final String FILE = "playlist.json";

    /** A manager's class and its own names for what the test calls. */
    static final class Manager {
        /**
         * The class Robolectric builds; its simple name labels the run and, in source, picks the
         * playlist folder.
         */
        Class<? extends IntentService> type;
        /**
         * Takes the created service as a plain IntentService; row wraps the typed method reference
         * with a cast.
         */
        BiConsumer<IntentService, Intent> handle;
        /**
         * The prefix must end in one separator character: actions append "action." or "broadcast."
         * to it, and setUp drops its last character to name the preferences file.
         */
        Supplier<String> prefix;
        Consumer<Playlist> setPlaylist;
        Supplier<Playlist> getPlaylist;
        BiFunction<Context, String, Intent> loadIntent;
        /**
         * Reads the stored status; the three predicates below are logged as L, S and E in
         * statuses.
         */
        Function<ContextWrapper, PlaylistStatus> status;
        /**
         * Some managers map these to isLoadingOrExpanding and isSavingOrExpanding, others to
         * isLoading and isSaving. The tests expect the same logs from both kinds, such as
         * "EXPANDING LSE".
         */
        Predicate<ContextWrapper> loading, saving, expanding;
    }

    /**
     * The type parameter ties the class to its method references, so each row is checked against
     * its own manager's signatures.
     */
    private static <S extends IntentService> Object[] row(Class<S> type, BiConsumer<S, Intent> handle,
            Supplier<String> prefix, Consumer<Playlist> setPlaylist, Supplier<Playlist> getPlaylist,
            BiFunction<Context, String, Intent> loadIntent, Function<ContextWrapper, PlaylistStatus> status,
            Predicate<ContextWrapper> loading, Predicate<ContextWrapper> saving, Predicate<ContextWrapper> expanding) {
        Manager m = new Manager();
        m.type = type;
        // The cast lets the untyped Manager call a method reference declared for the concrete
        // class; a service of another class would throw ClassCastException.
        m.handle = (service, intent) -> handle.accept(type.cast(service), intent);
        m.prefix = prefix;
        m.setPlaylist = setPlaylist;
        m.getPlaylist = getPlaylist;
        m.loadIntent = loadIntent;
        m.status = status;
        m.loading = loading;
        m.saving = saving;
        m.expanding = expanding;
        // The first element fills {0} in the run name and the constructor ignores it; the second
        // becomes m.
        return new Object[] {type.getSimpleName(), m};
    }

    /**
     * Each row yields one test instance, so every test runs once per manager and is reported under
     * that manager's simple name.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> managers() {
        return Arrays.asList(
                row(Audio543868_PlaylistManager.class, Audio543868_PlaylistManager::onHandleIntent,
                        Audio543868_PlaylistManager::getActionPrefix, Audio543868_PlaylistManager::setCurrentPlaylist,
                        Audio543868_PlaylistManager::getCurrentPlaylist, Audio543868_PlaylistManager::createLoadIntent,
                        Audio543868_PlaylistManager::readStatus, Audio543868_PlaylistManager::isLoadingOrExpanding,
                        Audio543868_PlaylistManager::isSavingOrExpanding, Audio543868_PlaylistManager::isExpanding),
                row(Audio543869_PlaylistManager.class, Audio543869_PlaylistManager::onHandleIntent,
                        Audio543869_PlaylistManager::getActionPrefix, Audio543869_PlaylistManager::setCurrentPlaylist,
                        Audio543869_PlaylistManager::getCurrentPlaylist, Audio543869_PlaylistManager::createLoadIntent,
                        Audio543869_PlaylistManager::readStatus, Audio543869_PlaylistManager::isLoadingOrExpanding,
                        Audio543869_PlaylistManager::isSavingOrExpanding, Audio543869_PlaylistManager::isExpanding),
                row(Audio543871_PlaylistManager.class, Audio543871_PlaylistManager::onHandleIntent,
                        Audio543871_PlaylistManager::getActionPrefix, Audio543871_PlaylistManager::setSharedPlaylist,
                        Audio543871_PlaylistManager::getSharedPlaylist, Audio543871_PlaylistManager::createLoadIntent,
                        Audio543871_PlaylistManager::readStatus, Audio543871_PlaylistManager::isLoading,
                        Audio543871_PlaylistManager::isSaving, Audio543871_PlaylistManager::isExpanding),
                row(Audio543872_PlaylistManager.class, Audio543872_PlaylistManager::onHandleIntent,
                        Audio543872_PlaylistManager::getActionPrefix, Audio543872_PlaylistManager::setCurrentPlaylist,
                        Audio543872_PlaylistManager::getCurrentPlaylist, Audio543872_PlaylistManager::createLoadIntent,
                        Audio543872_PlaylistManager::readStatus, Audio543872_PlaylistManager::isLoadingOrExpanding,
                        Audio543872_PlaylistManager::isSavingOrExpanding, Audio543872_PlaylistManager::isExpanding),
                row(Audio543873_PlaylistManager.class, Audio543873_PlaylistManager::onHandleIntent,
                        Audio543873_PlaylistManager::getActionPrefix, Audio543873_PlaylistManager::setLastPlaylist,
                        Audio543873_PlaylistManager::getLastPlaylist, Audio543873_PlaylistManager::newLoadIntent,
                        Audio543873_PlaylistManager::getStatus, Audio543873_PlaylistManager::isLoadingOrExpanding,
                        Audio543873_PlaylistManager::isSavingOrExpanding, Audio543873_PlaylistManager::isExpanding),
                row(Audio543874_PlaylistManager.class, Audio543874_PlaylistManager::onHandleIntent,
                        Audio543874_PlaylistManager::getPrefix, Audio543874_PlaylistManager::setCurrentPlaylist,
                        Audio543874_PlaylistManager::getCurrentPlaylist, Audio543874_PlaylistManager::createLoadIntent,
                        Audio543874_PlaylistManager::getStatus, Audio543874_PlaylistManager::isLoadingOrExpanding,
                        Audio543874_PlaylistManager::isSavingOrExpanding, Audio543874_PlaylistManager::isExpanding),
                row(Audio543875_PlaylistManager.class, Audio543875_PlaylistManager::onHandleIntent,
                        Audio543875_PlaylistManager::getActionPrefix, Audio543875_PlaylistManager::setCurrentPlaylist,
                        Audio543875_PlaylistManager::getCurrentPlaylist, Audio543875_PlaylistManager::createLoadIntent,
                        Audio543875_PlaylistManager::readStatus, Audio543875_PlaylistManager::isLoading,
                        Audio543875_PlaylistManager::isSaving, Audio543875_PlaylistManager::isExpanding),
                row(Audio543876_PlaylistManager.class, Audio543876_PlaylistManager::onHandleIntent,
                        Audio543876_PlaylistManager::getActionPrefix, Audio543876_PlaylistManager::setCachedPlaylist,
                        Audio543876_PlaylistManager::getCachedPlaylist, Audio543876_PlaylistManager::loadIntent,
                        Audio543876_PlaylistManager::readStatus, Audio543876_PlaylistManager::isLoading,
                        Audio543876_PlaylistManager::isSaving, Audio543876_PlaylistManager::isExpanding));
    }

    private final Manager m;
    /**
     * Robolectric's application context; the receiver, the preferences and the stored files all go
     * through it.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Intent> answers = new ArrayList<>();
    /** Each stored status as the manager's helpers read it: status, then L, S, E for loading, saving, expanding. */
    private final List<String> statuses = new ArrayList<>();
    /**
     * Records the answers in delivery order, and the tests compare that order as a list.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            answers.add(intent);
        }
    };
    /**
     * Held in a field because SharedPreferences keeps listeners only weakly; a listener passed
     * inline could be collected and stop logging.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener statusListener = this::statusChanged;
    private ServiceController<? extends IntentService> controller;
    private StandInServer server;

    public PlaylistManagerTest(String name, Manager manager) {
        m = manager;
    }

    @Before
    public void setUp() throws IOException {
        server = StandInServer.start(8750, new File("stubs/media"));
        IntentFilter filter = new IntentFilter();
        // A filter with no categories rejects intents that carry one, so DEFAULT is added to let
        // answers sent with that category through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String answer : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            // All five answers are registered, so an unexpected answer still appears in the lists
            // the tests compare.
            filter.addAction(m.prefix.get() + "broadcast." + answer);
        }
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
        // The preferences file is the prefix without its final separator, e.g. a prefix "a.b."
        // names the file "a.b".
        String prefs = m.prefix.get().substring(0, m.prefix.get().length() - 1);
        context.getSharedPreferences(prefs, Context.MODE_PRIVATE).registerOnSharedPreferenceChangeListener(statusListener);
        // Only onCreate runs here; intents reach the service through handle, or through an
        // explicit onStartCommand for CANCEL.
        controller = Robolectric.buildService(m.type).create();
    }

    @After
    public void tearDown() {
        controller.destroy();
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        // The server is stopped at the end of each test because the next setUp starts a fresh one
        // on the same port.
        server.stop();
    }

    /**
     * The key is ignored and all four values are read after each write. So an entry such as
     * "SAVING -S-" shows status SAVING with only the saving flag true.
     */
    private void statusChanged(SharedPreferences prefs, String key) {
        // The managers' status helpers take a ContextWrapper, which the application is.
        ContextWrapper c = (ContextWrapper) context;
        statuses.add(m.status.apply(c) + " " + (m.loading.test(c) ? "L" : "-") + (m.saving.test(c) ? "S" : "-")
                + (m.expanding.test(c) ? "E" : "-"));
    }

    /** Runs the intent as the worker would, then delivers the broadcasts; returns the answers' names. */
    private List<String> handle(Intent intent) {
        // Both logs are cleared so the results describe only this intent.
        answers.clear();
        statuses.clear();
        m.handle.accept(controller.get(), intent);
        // LocalBroadcastManager delivers asynchronously through the main looper, so answers stays
        // empty until the looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> names = new ArrayList<>();
        for (Intent answer : answers) {
            // Strips the manager's prefix, so prefix + "broadcast.PLAYLIST_SAVED" becomes
            // "broadcast.PLAYLIST_SAVED".
            names.add(answer.getAction().substring(m.prefix.get().length()));
        }
        return names;
    }

    private String extra(int answer, String name) {
        // answer is the position in delivery order; asking past the number received throws
        // IndexOutOfBoundsException.
        return answers.get(answer).getStringExtra(EXTRA + name);
    }

    /**
     * Built by hand rather than through loadIntent so it carries a maximum age; the tests pass
     * 60000 for a fresh load and 10 for a stale one.
     */
    private Intent load(long maxAgeMillis) {
        return new Intent(m.prefix.get() + "action.LOAD").putExtra(EXTRA + "FILENAME", FILE)
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAgeMillis);
    }

    @Test
    public void loadOfAMissingFileAnswersNotLoadedNotFound() {
        assertEquals(Arrays.asList("broadcast.PLAYLIST_NOT_LOADED"), handle(m.loadIntent.apply(context, "missing.json")));
        assertEquals("NOT_FOUND", extra(0, "STATUS"));
        assertEquals("missing.json", extra(0, "FILENAME"));
        // The loading flag is set only while the status is LOADING and is cleared together with
        // NOT_FOUND.
        assertEquals(Arrays.asList("LOADING L--", "NOT_FOUND ---"), statuses);
    }

    /** The section's playlist before expanding, handed to the manager as the section does. */
    private Playlist source() {
        Playlist.PlaylistExpander source = new Playlist.PlaylistExpander(context);
        // Keeps the first eleven characters, the length of "Audio5438NN", e.g.
        // Audio543871_PlaylistManager gives "Audio543871/playlist_test".
        source.path = m.type.getSimpleName().substring(0, "Audio5438NN".length()) + "/playlist_test";
        Playlist playlist = source.build();
        // The expand intent carries no playlist, so the manager expands the one set here.
        m.setPlaylist.accept(playlist);
        return playlist;
    }

    private Intent expand() {
        // Every manager gets Audio543868's arrays. SAVE_AFTER_EXPANDING makes it also write FILE,
        // which yields the second answer, PLAYLIST_SAVED.
        return new Intent(m.prefix.get() + "action.EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio543868_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio543868_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio543868_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio543868_track_types)
                .putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    @Test
    public void expandReadsTheFeedSavesAndLoadsBackFreshOrStale() throws InterruptedException {
        Playlist source = source();
        assertEquals(Arrays.asList("broadcast.PLAYLIST_EXPANDED", "broadcast.PLAYLIST_SAVED"), handle(expand()));
        assertEquals(source.id, extra(0, "PLAYLIST_ID"));
        assertEquals(FILE, extra(1, "FILENAME"));
        // During expansion all three flags read true; once saving starts, only the saving flag
        // does.
        assertEquals(Arrays.asList("EXPANDING LSE", "EXPANDED ---", "SAVING -S-", "SAVED ---"), statuses);
        Playlist expanded = m.getPlaylist.get();
        // The asset, remote and stream tracks, then one track per episode of the feed.
        assertEquals(6, expanded.size());
        // Index 5 is the last of the six tracks, taken from the feed's episodes.
        assertEquals("http://localhost:8750/tones.mp3", expanded.getUri(5));
        assertTrue(context.getFileStreamPath(FILE).isFile());

        assertEquals(Arrays.asList("broadcast.PLAYLIST_LOADED"), handle(load(60000)));
        assertEquals(source.id, extra(0, "PLAYLIST_ID"));
        assertEquals(Arrays.asList("LOADING L--", "FRESH ---"), statuses);
        // The load builds a new object whose content matches the expanded one.
        assertNotSame(expanded, m.getPlaylist.get());
        assertTrue(m.getPlaylist.get().matches(expanded));

        // After 20 ms the saved file is older than the 10 ms maximum age below, so the same file
        // now reads as STALE and answers NOT_LOADED.
        Thread.sleep(20);
        assertEquals(Arrays.asList("broadcast.PLAYLIST_NOT_LOADED"), handle(load(10)));
        assertEquals("STALE", extra(0, "STATUS"));
    }

    @Test
    public void expandHandsThePlayingServiceTheExpandedPlaylist() {
        // Creates the player service and gives it the unexpanded source, so the assertSame below
        // shows the expansion replaced the service's playlist with the manager's object.
        ServiceController<AudioService> player = Robolectric.buildService(AudioService.class).create();
        player.get().setPlaylist(source());
        handle(expand());
        assertSame(m.getPlaylist.get(), player.get().getPlaylist());
        assertEquals(6, player.get().getPlaylist().size());
        player.destroy();
    }

    @Test
    public void cancelBeforeTheQueuedExpandRunsAnswersCancelledExpandingOnce() {
        source();
        // CANCEL goes through onStartCommand, as it would outside the worker. The EXPAND handled
        // next still sets EXPANDING, then answers one ERROR instead of expanding and saving.
        controller.get().onStartCommand(new Intent(m.prefix.get() + "action.CANCEL"), 0, 1);
        assertEquals(Arrays.asList("broadcast.ERROR"), handle(expand()));
        assertEquals("CANCELLED_EXPANDING", extra(0, "STATUS"));
        assertEquals(Arrays.asList("EXPANDING LSE", "CANCELLED_EXPANDING ---"), statuses);
    }

    @Test
    public void cancelBeforeTheQueuedLoadRunsAnswersCancelledLoading() {
        controller.get().onStartCommand(new Intent(m.prefix.get() + "action.CANCEL"), 0, 1);
        // A cancelled load answers ERROR, not PLAYLIST_NOT_LOADED, although the file is missing,
        // and it still reports the file name it was given.
        assertEquals(Arrays.asList("broadcast.ERROR"), handle(m.loadIntent.apply(context, "missing.json")));
        assertEquals("CANCELLED_LOADING", extra(0, "STATUS"));
        assertEquals("missing.json", extra(0, "FILENAME"));
    }
}
