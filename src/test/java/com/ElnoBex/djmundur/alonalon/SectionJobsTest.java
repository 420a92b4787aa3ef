package com.ElnoBex.djmundur.alonalon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubs.StandInServer;

/**
 * One test per job of a section, through the section as the app joins it: the launcher starts
 * the section, and the test acts on its screen, menus and row context menus. Each section is a
 * row of the parameters: its activity class.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class SectionJobsTest {

    /**
     * Each row holds, in the order the constructor takes them, the test name shown by {0}, the
     * section's activity class, expandable and tagTitle; adding a section means one more row of
     * four.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> sections() {
        return Arrays.asList(new Object[][] {
                {"Audio543868", Audio543868.class, true, false},
                {"Audio543869", Audio543869.class, false, true},
                {"Audio543873", Audio543873.class, true, false},
                {"Audio543874", Audio543874.class, false, true},
                {"Audio543876", Audio543876.class, true, false},
                {"Audio543872", Audio543872.class, false, false},
                {"Audio543875", Audio543875.class, false, false},
                {"Audio543871", Audio543871.class, true, true},
        });
    }

    /**
     * The activity class the host launches; its simple name also prefixes the section's track-type
     * array and its saved playlist file.
     */
    private final Class<? extends Activity> section;
    /** Whether the section's tracks take the podcast feed, so that its playlist is expanded. */
    private final boolean expandable;
    /** Whether the section's track info of a file shows the file's title tag in place of the track's title. */
    private final boolean tagTitle;
    /**
     * Replaced by a new server when a test stops and restarts it, so end() stops whichever one is
     * current.
     */
    private StandInServer server;
    private AppHost host;
    /**
     * Swapped by relaunch() and by tests that launch the section themselves; end() pauses, stops
     * and destroys whatever controller is current, so a test must not leave a destroyed one here.
     */
    private ActivityController<? extends Activity> controller;
    private Activity activity;

    /**
     * The name is used only by the runner's display pattern and is not kept.
     */
    public SectionJobsTest(String name, Class<? extends Activity> section, boolean expandable, boolean tagTitle) {
        this.section = section;
        this.expandable = expandable;
        this.tagTitle = tagTitle;
    }

    @Before
    public void launch() throws IOException {
        server = StandInServer.start(8750, new File("stubs/media"));
        host = new AppHost();
        controller = host.launch(section);
        activity = controller.get();
    }

    @After
    public void end() {
        // The finally block shuts the host and the server down even when destroying the activity
        // throws, so a failing test does not leave the port taken for the next one.
        try {
            controller.pause().stop().destroy();
        } finally {
            host.shutDown();
            server.stop();
        }
    }

    // ---------- the screen

    private PlaylistAdapter adapter() {
        // Looked up afresh on each call, since a relaunch or recreate replaces the activity and
        // its recycler; the adapter can be null while no playlist has been built, as one test
        // checks.
        return (PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
    }

    /** The position of the first row of the track type. */
    private int rowOf(AudioItem.TrackType type) {
        // Scans in adapter order, so with two rows of the same type the lower position wins; a
        // section without such a row fails the calling test with an AssertionError instead of
        // returning a position.
        for (int i = 0; i < adapter().getItemCount(); i++) {
            if (((AudioItem) adapter().getItem(i)).type == type) {
                return i;
            }
        }
        throw new AssertionError("no " + type + " row");
    }

    private View row(int position) {
        // findViewHolderForAdapterPosition gives null for a position that has no bound view, so
        // this serves only rows the recycler has laid out.
        return ((RecyclerView) activity.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(View parent, int id) {
        TextView view = (TextView) parent.findViewById(id);
        // A view that is INVISIBLE or GONE reads as the empty string, so a test can assert "" for
        // a hidden label.
        return (view.getVisibility() == View.VISIBLE) ? view.getText().toString() : "";
    }

    private String text(int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    private boolean shown(int id) {
        return shown(activity.getWindow().getDecorView(), id);
    }

    private static boolean shown(View parent, int id) {
        return parent.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * The click goes through performClick, so the view's listener runs as on a tap, and the host
     * is settled before the caller asserts.
     */
    private void click(int id) {
        activity.findViewById(id).performClick();
        host.settle();
    }

    /** Picks an item of the toolbar's options menu or of one of its sub-menus. */
    private void menu(int id) {
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
        host.settle();
    }

    /** The labels of a row's context menu, opened by a long press. */
    private List<String> contextMenu(int position) {
        // The long press must be consumed, or no menu opened; idling the main looper lets the
        // dialog show, so that getLatestDialog returns it.
        assertTrue(row(position).performLongClick());
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = dialog.getListView();
        // Labels come from the list adapter's items by toString, in the order the menu shows them.
        String[] labels = new String[list.getAdapter().getCount()];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = list.getAdapter().getItem(i).toString();
        }
        // Dismissing here means each call opens its own dialog, which contextItem relies on when
        // it long-presses the row a second time.
        dialog.dismiss();
        return Arrays.asList(labels);
    }

    /** Picks the item labelled labelId of a row's context menu. */
    private void contextItem(int position, int labelId) {
        // This first long press only reads the labels to find the wanted label's position; that
        // dialog is already dismissed, so a second long press opens a fresh menu whose list gets
        // the click at that index.
        int index = contextMenu(position).indexOf(activity.getString(labelId));
        assertTrue(activity.getString(labelId) + " offered", index >= 0);
        row(position).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        // performItemClick goes through the list's item click listener, as a tap on the label
        // would.
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(index);
        host.settle();
    }

    private AudioService player() {
        return host.service(AudioService.class);
    }

    /** Ends the section and starts it again from the launcher. */
    /** The rows the section shows: its tracks, and the feed's three episodes when it is expandable. */
    private int expectedRows() {
        // Three rows are counted for the feed's episodes when the section is expandable, then one
        // for each entry of the section's track-types array that is not "podcast". For example, an
        // expandable section whose array holds four types, one of them podcast, expects 3 + 3 = 6
        // rows, and a non-expandable one with three non-podcast types expects 3.
        int tracks = expandable ? 3 : 0;
        // The array is found by name at run time; getIdentifier gives 0 for a section without one,
        // and getStringArray then throws.
        for (String type : activity.getResources().getStringArray(activity.getResources().getIdentifier(
                section.getSimpleName() + "_track_types", "array", activity.getPackageName()))) {
            tracks += type.equals("podcast") ? 0 : 1;
        }
        return tracks;
    }

    private void relaunch() {
        // The old activity goes through pause, stop and destroy first, so the section sees a full
        // end before the launcher starts it again.
        controller.pause().stop().destroy();
        controller = host.launch(section);
        activity = controller.get();
    }

    /** Lets the player's clock run, e.g. while a track plays. */
    private void play(long millis) {
        // idleFor moves the main looper's clock on by the given time and runs the posts that fall
        // due within it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        host.settle();
    }

    /** Allows or refuses the app to change the system settings, as the settings screen does. */
    private void writeSettings(int mode) {
        // The mode is set for the app's own uid and package; the tests pass MODE_ERRORED to refuse
        // and MODE_ALLOWED to allow.
        shadowOf((AppOpsManager) activity.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                android.os.Process.myUid(), activity.getPackageName(), mode);
    }

    // ---------- one test per job

    @Test
    public void openShowsTitleRowsAndControls() {
        // The expected title is the label the package manager resolves for the launch intent, so
        // the toolbar must show the section's own activity label.
        assertEquals(activity.getPackageManager().resolveActivity(activity.getIntent(), 0).loadLabel(activity.getPackageManager()),
                ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        AudioItem first = (AudioItem) adapter().getItem(0);
        assertEquals(first.title, text(row(0), R.id.row_title));
        assertEquals(first.description, text(row(0), R.id.row_description));
        // The podcast feed of the section's tracks is expanded into its episodes.
        assertEquals(expectedRows(), adapter().getItemCount());
        if (expandable) {
            assertEquals("http://localhost:8750/tones.mp3", ((AudioItem) adapter().getItem(adapter().getItemCount() - 1)).uri);
        }
        // Before any playback the player bar shows no_track and offers play but not pause.
        assertEquals(activity.getString(R.string.no_track), text(R.id.track_title));
        assertTrue(shown(R.id.play));
        assertFalse(shown(R.id.pause));
    }

    @Test
    public void controlButtonsPlayPauseAndStep() {
        // The first click on play starts the first row's track, a 30-second stub, so the total
        // reads 0:30.
        click(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, player().getState());
        assertEquals(((AudioItem) adapter().getItem(0)).title, text(R.id.track_title));
        assertEquals("0:30", text(R.id.time_total));
        assertTrue(shown(R.id.pause));
        // Two seconds of looper time move the position on: the label reads 0:02, and the seek bar,
        // which counts milliseconds, holds between 2000 and 2999, i.e. 2 after dividing by 1000.
        play(2000);
        assertEquals("0:02", text(R.id.time_current));
        assertEquals(2, ((SeekBar) activity.findViewById(R.id.seekbar)).getProgress() / 1000);

        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, player().getState());
        assertTrue(shown(R.id.play));
        // While paused, the current time blinks: it is hidden after the first 500 ms and shown
        // again after the next 500 ms.
        play(500);
        assertFalse(shown(R.id.time_current));
        play(500);
        assertTrue(shown(R.id.time_current));

        // next and prev move the playlist's current index by one, from 0 to 1 and back, and the
        // shown title follows the row.
        click(R.id.next);
        assertEquals(1, player().getPlaylist().getCurrentIndex());
        assertEquals(((AudioItem) adapter().getItem(1)).title, text(R.id.track_title));
        click(R.id.prev);
        assertEquals(0, player().getPlaylist().getCurrentIndex());
    }

    @Test
    public void blinkingWhilePausedEndsWithTheSection() {
        // The section is paused after playing, so the current time is blinking when the activity
        // is destroyed.
        click(R.id.play);
        click(R.id.pause);
        View time = activity.findViewById(R.id.time_current);
        controller.pause().stop().destroy();
        // The visibility is read right after destroy and again after a half period; equal values
        // show that the blinking stopped with the activity.
        int visibility = time.getVisibility();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        int later = time.getVisibility();
        // The section is launched again before asserting, so that end() finds a live controller
        // even if the assertion fails.
        controller = host.launch(section);
        activity = controller.get();
        assertEquals(visibility, later);
    }

    @Test
    public void rowClickPlaysItsTrackAndMarksIt() {
        int remote = rowOf(AudioItem.TrackType.REMOTE);
        row(remote).performClick();
        host.settle();
        // After the click the player's current item has the row's uri; only that row shows
        // track_playing, and row 0's state label reads empty.
        assertEquals(((AudioItem) adapter().getItem(remote)).uri, player().getCurrentItem().uri);
        assertEquals(activity.getString(R.string.track_playing), text(row(remote), R.id.row_play_state));
        assertEquals("", text(row(0), R.id.row_play_state));
    }

    @Test
    public void seekBarDragSeeks() {
        click(R.id.play);
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        // The listener is called directly with fromUser true and a progress of 12000 ms, as a drag
        // would end; the player seeks to 12000 and the label shows 0:12.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 12000, true);
        host.settle();
        assertEquals(12000, player().getCurrentPosition());
        assertEquals("0:12", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatFromButtonsAndMenu() {
        // Each indicator click confirms its new mode with a toast; the modes are in the player by
        // the time play is clicked.
        click(R.id.indicator_shuffle);
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        click(R.id.play);
        assertEquals(Playlist.PlaylistOrder.SHUFFLE, player().getShuffleMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player().getRepeatMode());

        // The toolbar menu sets the same modes: repeat all and shuffle off replace ONE_TRACK and
        // SHUFFLE.
        menu(R.id.repeat_mode_all);
        menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player().getRepeatMode());
        assertEquals(Playlist.PlaylistOrder.SEQUENTIAL, player().getShuffleMode());
        // The modes are kept: a new start of the section reads them back.
        relaunch();
        assertTrue(((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void stopAndGoToCurrentTrackFromTheMenu() {
        click(R.id.play);
        // Stop from the menu leaves the state Stopped and play shown; with nothing current, going
        // to the current track answers only with the no_current_track toast.
        menu(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, player().getState());
        assertTrue(shown(R.id.play));
        menu(R.id.goto_current_track);
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void notificationReturnsToTheSection() throws Exception {
        click(R.id.play);
        // The service's last foreground notification carries the intent that brings the section
        // back; sending it starts an activity through the application, so the start is read from
        // the application's shadow.
        Notification notification = shadowOf(player()).getLastForegroundNotification();
        notification.contentIntent.send();
        Intent started = shadowOf(activity.getApplication()).getNextStartedActivity();
        // The started intent names this section's class and carries fromNotification set to true.
        assertEquals(section.getName(), started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra("fromNotification", false));
    }

    @Test
    public void trackInfoOfALiveStreamShowsItsStatus() {
        contextItem(rowOf(AudioItem.TrackType.STREAM), R.string.audio_context_menu_track_info);
        // A progress dialog shows while the lookup runs; once the latest dialog is no longer a
        // ProgressDialog, the info dialog has replaced it.
        assertTrue(host.await(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog)));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(text(dialog.getWindow().getDecorView(), R.id.title_text).endsWith("chime"));
        assertTrue(text(dialog.getWindow().getDecorView(), R.id.shoutcast_text).startsWith(activity.getString(R.string.metadata_status_online)));
        assertEquals(((AudioItem) adapter().getItem(rowOf(AudioItem.TrackType.STREAM))).description, text(dialog.getWindow().getDecorView(), R.id.description_text));
    }

    @Test
    public void trackInfoOfAnAssetOutlivesARotation() {
        // The lookups are held back, so that the screen turns while the asset's info is looked up.
        List<Runnable> lookups = new ArrayList<>();
        // Collecting the runnables instead of running them keeps the asset lookup from finishing
        // until after the screen has turned.
        ShadowPausedAsyncTask.overrideExecutor(lookups::add);
        contextItem(rowOf(AudioItem.TrackType.ASSET), R.string.audio_context_menu_track_info);
        controller.recreate();
        activity = controller.get();
        // Android restores the progress dialog: it creates and prepares dialog 3 again, before an
        // expandable playlist is loaded (Robolectric's activity leaves that step to the test).
        activity.showDialog(3);
        // The executor is restored before the held lookups run; waiting for dialog 3 to be gone
        // from the new activity checks that the end of the lookup still closes the progress after
        // the turn.
        ShadowPausedAsyncTask.overrideExecutor(null);
        lookups.forEach(Runnable::run);
        assertTrue(host.await(() -> shadowOf(activity).getDialogById(3) == null));
    }

    @Test
    public void trackInfoWhoseLookupFailsEndsItsProgress() throws IOException {
        // The decoder can't read the remote track.
        int remote = rowOf(AudioItem.TrackType.REMOTE);
        // The decoder throws for the remote uri, as it would for a file it can't read.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(((AudioItem) adapter().getItem(remote)).uri),
                new IllegalArgumentException("unreadable"));
        contextItem(remote, R.string.audio_context_menu_track_info);
        // Progress dialog 3 has to close when the lookup fails, as well as when it succeeds.
        assertTrue(host.await(() -> shadowOf(activity).getDialogById(3) == null));
        // The live stream's host is away.
        server.stop();
        contextItem(rowOf(AudioItem.TrackType.STREAM), R.string.audio_context_menu_track_info);
        assertTrue(host.await(() -> shadowOf(activity).getDialogById(3) == null));
        // A new server on the same port and folder replaces the stopped one, so end() stops a
        // running server.
        server = StandInServer.start(8750, new File("stubs/media"));
    }

    @Test
    public void setAsRingtoneThroughBothPermissions() {
        // Write-settings is refused at first, so asking for a ringtone opens the dialog that leads
        // to the system's settings screen.
        writeSettings(AppOpsManager.MODE_ERRORED);
        contextItem(0, R.string.audio_context_menu_ringtone);
        // The write-settings dialog leads to the system's settings screen; the listener allows it there.
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        // The mode is switched to allowed before the result is delivered, as the settings screen
        // would have done, so the activity finds the permission when it gets RESULT_OK.
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        // Then the system asks for the storage permission, and the listener grants it.
        ShadowActivity.PermissionsRequest storage = shadowOf(activity).getLastRequestedPermission();
        assertEquals(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, storage.requestedPermissions[0]);
        // The permission is granted in the shadow application before onRequestPermissionsResult is
        // called, so a later check of the permission also passes.
        shadowOf(activity.getApplication()).grantPermissions(storage.requestedPermissions);
        activity.onRequestPermissionsResult(storage.requestCode, storage.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        host.settle();
        // Once both permissions are in place, the ringtone is set, so the default ringtone uri is
        // no longer null.
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void shareATrackAndWhatPlays() {
        // A row's share text is listening_to filled with the title, a space and the uri; sharing
        // from the toolbar while the first row plays uses its title alone.
        AudioItem remote = (AudioItem) adapter().getItem(rowOf(AudioItem.TrackType.REMOTE));
        contextItem(rowOf(AudioItem.TrackType.REMOTE), R.string.audio_context_menu_share);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(activity.getString(R.string.listening_to, remote.title + " " + remote.uri), share.getStringExtra(Intent.EXTRA_TEXT));
        click(R.id.play);
        menu(R.id.share);
        share = shadowOf(activity).getNextStartedActivity();
        assertEquals(activity.getString(R.string.listening_to, ((AudioItem) adapter().getItem(0)).title), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void refreshExpandsThePlaylistAgain() {
        if (!expandable) {
            // A playlist without a feed has nothing to expand: the menu offers no refresh.
            assertEquals(null, ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh));
            return;
        }
        // The saved playlist file is deleted first, so its presence afterwards shows that refresh
        // expanded the feed again and saved it.
        activity.getFileStreamPath(section.getSimpleName() + "_playlist.json").delete();
        menu(R.id.refresh);
        assertTrue(activity.getFileStreamPath(section.getSimpleName() + "_playlist.json").isFile());
        assertEquals("http://localhost:8750/tones.mp3", ((AudioItem) adapter().getItem(adapter().getItemCount() - 1)).uri);
        // Once refresh is done, the refresh item carries no action view.
        assertEquals(null, ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh).getActionView());
    }

    @Test
    public void downloadATrackThenRemoveIt() {
        int remote = rowOf(AudioItem.TrackType.REMOTE);
        contextItem(remote, R.string.audio_context_menu_download);
        // The download runs in the background, so the row's cache label is awaited instead of read
        // at once.
        assertTrue(host.await(() -> text(row(remote), R.id.row_cache_state).equals(activity.getString(R.string.track_downloaded))));
        AudioCacheService cache = host.service(AudioCacheService.class);
        // The file's path comes from the cache service's entry for the row's uri, whose fileName
        // getCachePath resolves.
        File file = new File(cache.getCachePath(cache.getCacheItem(((AudioItem) adapter().getItem(remote)).uri).fileName));
        assertTrue(file.isFile());
        // Removing from cache clears the row's label and deletes that same file.
        contextItem(remote, R.string.audio_context_menu_remove_from_cache);
        assertTrue(host.await(() -> text(row(remote), R.id.row_cache_state).isEmpty()));
        assertFalse(file.exists());
    }

    @Test
    public void adSpaceStaysEmpty() {
        // The ad layout is read once and checked again after a pause, stop, restart, start and
        // resume cycle, so no ad view appears on open or on coming back.
        LinearLayout ads = (LinearLayout) activity.findViewById(R.id.contentAdLayout);
        assertEquals(0, ads.getChildCount());
        controller.pause().stop().restart().start().resume();
        host.settle();
        assertEquals(0, ads.getChildCount());
    }

    // ---------- the rules the jobs rest on

    @Test
    public void savedPlaylistIsUsedForADayThenExpandedAgain() throws IOException {
        // The server is stopped before the relaunch, so the playlist can come only from the
        // section's arrays or from its saved file.
        server.stop();
        relaunch();
        if (!expandable) {
            // Without a feed the playlist is built at once from the section's arrays, server or not.
            assertEquals(expectedRows(), adapter().getItemCount());
            // The server is restarted before returning, so that end() has a running one to stop.
            server = StandInServer.start(8750, new File("stubs/media"));
            return;
        }
        // Loaded from the saved file: the feed's episodes are there without the feed's server.
        assertEquals("http://localhost:8750/tones.mp3", ((AudioItem) adapter().getItem(adapter().getItemCount() - 1)).uri);
        // The section saves its playlist when it stops; it is made two days old.
        controller.pause().stop().destroy();
        // The host is settled after destroy so that the save made on stop is in the file before it
        // is read.
        host.settle();
        File saved = activity.getFileStreamPath(section.getSimpleName() + "_playlist.json");
        String json = new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8);
        // The first "timestamp":<digits> pair in the saved JSON is taken as the save time.
        Matcher timestamp = Pattern.compile("\"timestamp\":(\\d+)").matcher(json);
        assertTrue(timestamp.find());
        // Two days are 172,800,000 ms; subtracting them, and writing the JSON back with only that
        // number replaced, makes the file look older than the day it may be used for.
        long twoDaysOld = Long.parseLong(timestamp.group(1)) - Duration.ofDays(2).toMillis();
        Files.write(saved.toPath(), timestamp.replaceFirst("\"timestamp\":" + twoDaysOld).getBytes(StandardCharsets.UTF_8));
        controller = host.launch(section);
        activity = controller.get();
        // Too old: it is expanded again, which fails while the feed's server is away.
        assertTrue((adapter() == null) || (adapter().getItemCount() == 0));
        // The server comes back for end() and for the next test.
        server = StandInServer.start(8750, new File("stubs/media"));
    }

    @Test
    public void rowMenusOfferWhatAppliesToTheTrack() {
        String download = activity.getString(R.string.audio_context_menu_download);
        String play = activity.getString(R.string.audio_context_menu_play);
        // A remote row offers download, download and play, and play; the stream row and row 0
        // offer no download.
        List<String> remote = contextMenu(rowOf(AudioItem.TrackType.REMOTE));
        assertTrue(remote.containsAll(Arrays.asList(download, activity.getString(R.string.audio_context_menu_download_and_play), play)));
        assertFalse(contextMenu(rowOf(AudioItem.TrackType.STREAM)).contains(download));
        assertFalse(contextMenu(0).contains(download));

        click(R.id.play);
        // While row 0 plays, its menu ends with pause, stop and restart in that order; contextMenu
        // is called three times here, each call opening and dismissing its own menu.
        assertEquals(Arrays.asList(activity.getString(R.string.audio_context_menu_pause), activity.getString(R.string.audio_context_menu_stop),
                activity.getString(R.string.audio_context_menu_restart)), contextMenu(0).subList(contextMenu(0).size() - 3, contextMenu(0).size()));
        click(R.id.pause);
        // Once paused, row 0 offers resume, and row 1, which isn't current, still offers play.
        assertTrue(contextMenu(0).contains(activity.getString(R.string.audio_context_menu_resume)));
        assertTrue(contextMenu(1).contains(play));
    }

    @Test
    public void ringtoneRefusedForALiveStreamAndWithoutAPhoneRadio() {
        // The storage permission is granted first, so the refusal comes only from the track being
        // live, which the toast names together with the ringtone label.
        shadowOf(activity.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        contextItem(rowOf(AudioItem.TrackType.STREAM), R.string.audio_context_menu_ringtone);
        assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.ringtone)), ShadowToast.getTextOfLatestToast());
        assertEquals(null, RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE));

        // With no phone radio, row 0's menu drops the ringtone entry, but the notification sound
        // can still be set, as the awaited default notification uri shows.
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertFalse(contextMenu(0).contains(activity.getString(R.string.audio_context_menu_ringtone)));
        contextItem(0, R.string.audio_context_menu_notification_sound);
        assertTrue(host.await(() -> RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_NOTIFICATION) != null));
    }

    @Test
    public void trackInfoOfATaggedFileHasNoStreamStatus() {
        // The host's decoder knows a tag of the remote track.
        int remote = rowOf(AudioItem.TrackType.REMOTE);
        // The decoder is given a title tag for the remote uri; sections with tagTitle show that
        // tag, the others keep the row's title, and neither shows the stream status heading for a
        // file.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(((AudioItem) adapter().getItem(remote)).uri),
                MediaMetadataRetriever.METADATA_KEY_TITLE, "A tag");
        contextItem(remote, R.string.audio_context_menu_track_info);
        assertTrue(host.await(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog)));
        View info = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals(tagTitle ? "A tag" : ((AudioItem) adapter().getItem(remote)).title, text(info, R.id.title_text));
        assertFalse(shown(info, R.id.shoutcast_heading));
    }

    @Test
    public void downloadAndPlayPlaysTheDownloadedCopy() {
        int remote = rowOf(AudioItem.TrackType.REMOTE);
        contextItem(remote, R.string.audio_context_menu_download_and_play);
        // Download and play is awaited until the player plays; the current uri is still the row's
        // remote uri, but isStreaming false shows it plays the downloaded copy.
        assertTrue(host.await(() -> player().isPlaying()));
        assertEquals(((AudioItem) adapter().getItem(remote)).uri, player().getCurrentItem().uri);
        assertFalse(player().isStreaming());
    }

    @Test
    public void aDownloadedTrackKeepsItsMarkWhileItsFileIsThere() {
        int remote = rowOf(AudioItem.TrackType.REMOTE);
        contextItem(remote, R.string.audio_context_menu_download);
        assertTrue(host.await(() -> text(row(remote), R.id.row_cache_state).equals(activity.getString(R.string.track_downloaded))));
        // After a relaunch the mark is read back while the file exists; deleting the file found
        // through the cache service and relaunching again clears it.
        relaunch();
        assertEquals(activity.getString(R.string.track_downloaded), text(row(remote), R.id.row_cache_state));
        AudioCacheService cache = host.service(AudioCacheService.class);
        assertTrue(new File(cache.getCachePath(cache.getCacheItem(((AudioItem) adapter().getItem(remote)).uri).fileName)).delete());
        relaunch();
        assertEquals("", text(row(remote), R.id.row_cache_state));
    }
}
