/*
 * Runs a screen that lists a fixed set of audio tracks and drives a bound playback service from a
 * control bar, a per-track context menu and an options menu. onCreate either builds the playlist
 * straight from resource arrays or asks the playlist manager service to load or expand it. onStart
 * binds the player and cache services and registers local broadcast receivers, and onStop undoes
 * all of it. The receivers, the two service connections and a background cache sync keep
 * currentPlaylist, the service's playlist, the cache records and the on-screen controls agreeing.
 * Repeat and shuffle modes live in shared preferences and are pushed to both playlists whenever
 * they change.
 */
package com.ElnoBex.djmundur.alonalon;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ElnoBex.djmundur.alonalon.AudioService.PlaybackState;
import com.ElnoBex.djmundur.alonalon.CacheItem.CacheState;
import com.ElnoBex.djmundur.alonalon.Playlist.AdvanceReason;
import com.ElnoBex.djmundur.alonalon.Playlist.ExpandMode;
import com.ElnoBex.djmundur.alonalon.Playlist.RepeatMode;
import com.ElnoBex.djmundur.alonalon.Playlist.PlaylistOrder;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control bar buttons, and it also receives row
 * taps and context-menu creation from PlaylistAdapter. The rows pass the track index through as
 * the menu item id.
 */
@SuppressWarnings({"EmptyMethod", "RedundantCast", "PointlessBooleanExpression",
        "SimplifiableIfStatement", "ConstantConditions", "UnnecessaryLocalVariable"})

public class Audio543869 extends AndromoActivity implements
        View.OnClickListener,
        PlaylistAdapter.OnTrackClickListener,
        PlaylistAdapter.OnTrackContextMenuListener {

    // Created once in the static initializer and shared by every instance. In this class it is
    // read by isParentReachable.
    private static NavigationHelper navigationHelper;

    private static boolean enabled = true;

    static {
        navigationHelper = new NavigationHelper();
    }

    private boolean retainingConfig;
    private LocalBroadcastManager localBroadcastManager;
    // Each receiver field is non-null only between its registration in onStart and its
    // unregistration in onStop. The null checks in onStart keep a receiver from being registered
    // twice.
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    // The track-info fields are filled by setTrackInfo or by the file lookup callback, read by
    // onPrepareDialog when dialog 2 is shown, and written to the saved-instance bundle so a
    // recreated dialog shows the same text.
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoTitle;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    // Vertical scroll offset of the info dialog's ScrollView. It is captured in
    // onSaveInstanceState, reset to 0 whenever new info arrives, and reapplied after layout in
    // onPrepareDialog.
    int trackInfoScrollY;
    private View trackInfoView;
    // True while dialog 2 has content to show. The OK button and cancel clear it, and the saved
    // copy decides whether onCreate loads the playlist with a zero age limit.
    boolean showingTrackInfo;
    // These hold the sound type (1 ringtone, 2 notification, 3 alarm) and the track index while a
    // permission or settings grant is awaited; -1 means nothing is pending. They are cleared once
    // the request resolves either way.
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    // The running metadata lookup. It is kept so that cancelling the progress dialog or destroying
    // the activity can cancel it.
    TrackInfoLoader loadTask;
    private int toolbarColor;
    // Both tints start at the same value and keep it until applyTheme runs. activeColor marks
    // enabled or selected controls, and inactiveColor marks the shuffle and repeat icons when
    // those modes are off.
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    private String statusText;
    // These switches gate the context-menu entries and the share action. They are set here and
    // assigned nowhere else in this class.
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    // Looked up lazily from the layout by onCreate and updatePlayButtons. Exactly one of the two
    // is shown at a time.
    private ImageButton playButton;
    private ImageButton pauseButton;

    // serviceBinding is set as soon as bindService is requested, and serviceBound once the
    // connection reports in. onStart binds only when neither is set, and onStop unbinds whenever
    // serviceBinding is set.
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    // Taken from the binder on connection. It stays set after a disconnect and is cleared only in
    // onDestroy, so each use checks it for null rather than relying on serviceBound.
    private AudioService audioService;
    private TextView trackTitleView;
    private SeekBar seekBar;

    // True when the track resources have to be expanded by the playlist manager rather than built
    // in place. It decides between loadPlaylist and a direct build, whether onStop saves, and
    // whether onRestart reloads. It is kept across recreation.
    private boolean playlistIsExpandable;
    // When set, the first track starts as soon as both the service and the playlist are ready. The
    // check happens in the connection callback or in refreshPlaylistView, whichever runs with both
    // present.
    private boolean autoPlayPending;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    // refreshSpinning records that the spinner should start once the refresh menu item exists.
    // needRefreshAction decides whether that item stays in the menu at all. Both are kept across
    // recreation.
    private boolean refreshSpinning;
    private boolean needRefreshAction;
    private MenuItem refreshItem;

    // The playlist this screen shows. After the service connects it can become the very object the
    // service plays, so index and mode changes made here are seen by the service.
    private Playlist currentPlaylist;

    // URL of the last live stream whose info lookup failed. isNewHtml compares against it to skip
    // a repeat network lookup. It is volatile because the lookup callbacks set it, and it is kept
    // across recreation.
    volatile String lastBadHtml;

    // The track whose info is being fetched. It is non-null while progress dialog 3 should be up,
    // and it is saved so that a recreated activity starts the lookup again.
    AudioItem trackInfoItem;

    // The most recent cache sync. onStop cancels it; a new one is created after each cache service
    // connection and each playlist view refresh.
    private CacheSyncTask cacheSyncTask;
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    private AudioCacheControl cacheControl;

    // Re-read from the podcast preferences on each onStart.
    private PlayerType playerType = PlayerType.STREAM;

    // Builds share text for a track. Example: title "Song", artist "Band", no album, year "1999"
    // gives "Song (Band, 1999)". With a shareable URL, the URL follows after one space. Without a
    // title only the URL is used. The inner text is wrapped in the listening_to string; with
    // neither title nor URL the result is empty, so the caller falls back to the app name.
    private String getNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        if (item != null) {
            String baseText = item.title;
            if (baseText != null && baseText.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                // Example with only album "Live" and no artist: "Song (Live)". With only a year
                // "1999": "Song (1999)".
                if (haveArtist || haveAlbum || haveYear) {
                    String extra = baseText + " (";
                    if (haveArtist) {
                        extra += artist;
                        if (haveAlbum) {
                            extra += ", " + album;
                        }
                        if (haveYear) {
                            extra += ", " + year;
                        }
                    } else if (haveAlbum) {
                        extra += album;
                        if (haveYear) {
                            extra += ", " + year;
                        }
                    } else if (haveYear) {
                        extra += year;
                    }
                    extra += ")";
                    baseText = extra;
                }
                // A link item gets its URL appended even after the parenthesised extras, for
                // example "Song (Band) " followed by the URL.
                if (item.isLink()) {
                    if (baseText.length() > 0) {
                        baseText += " ";
                    }
                    baseText += item.uri;
                }
                nowPlayingText = baseText;
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    nowPlayingText = item.uri;
                }
            }
        }
        return nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : "";
    }

    // Records the request first so the permission callbacks can find the track. When external
    // storage write permission is lacking, it either asks at once using the type as request code,
    // or first shows a rationale whose OK asks. With permission already held it maps the type to a
    // RingtoneManager type, calls setAsSound directly and clears the pending pair.
    private void requestSetSound(int type, int index) {
        pendingRequestCode = type;
        pendingTrackIndex = index;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // When a rationale is due, the dialog's OK button makes the request instead, so the
            // direct request below is skipped.
            boolean requestPermission = true;
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                requestPermission = false;
                String prompt = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener =
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Any button other than OK clears the pending request. The default
                                // and negative cases do the same thing.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio543869.this,
                                                new String[] {
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                }, pendingRequestCode);
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        };

                DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        };

                showConfirmDialog(prompt, listener, cancelListener);
            }
            if (requestPermission) {
                ActivityCompat.requestPermissions(this, new String[] {
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                }, type);
            }
        } else {
            // Type codes 1, 2 and 3 match the context-menu groups and the permission request
            // codes; any other type does nothing.
            switch (type) {
                case 1:
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // The pair is cleared here because no permission callback will follow a direct call.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    // Redraws every row on any of the cache broadcasts registered in onStart, so rows reflect the
    // download or cached state. The action itself is not inspected.
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    // Toggles the elapsed-time label on and off while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // The label is looked up lazily and may not exist yet. Each tick flips blinkVisible,
            // and since it starts false the first tick hides the label.
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Current phase of the blink. stopBlinking forces the label visible but leaves this flag as it
    // is.
    private boolean blinkVisible = false;

    // Bound to the thread that constructs the activity. Lookup callbacks post to it so dialog
    // changes happen on that thread.
    private final Handler handler = new Handler();

    // -1 means not yet resolved; onCreate fills it from ColorUtils. It feeds the label used when
    // share text would otherwise be empty.
    int themeColor = -1;

    // Fills the info fields for a live stream. A null result, or the ItemResult.empty() value,
    // gives the plain item title and no stream block. Otherwise a non-empty song title goes after
    // the item title with a blank line between, for example "Radio", blank line, "Tune". A status
    // block lists online state, listeners, peak, max and bitrate. Artist, album and year are
    // blanked because this path has none.
    private void setTrackInfo(AudioItem item, ItemResult result) {
        String shoutcast;
        if (result != null && result != ItemResult.empty()) {
            String newLine = System.getProperty("line.separator");
            trackInfoTitle = result.getSongTitle().length() > 0
                    ? item.title + newLine + newLine + result.getSongTitle()
                    : item.title;
            // A non-zero status reads as online and zero as offline. Each following line comes
            // from a formatted string resource.
            shoutcast = getString(result.status != 0
                    ? R.string.metadata_status_online
                    : R.string.metadata_status_offline) + newLine
                    + getString(R.string.metadata_current_listeners,
                    result.currentListeners, result.uniqueListeners) + newLine
                    + getString(R.string.metadata_peak_listeners, result.peakListeners) + newLine
                    + getString(R.string.metadata_max_listeners, result.maxListeners) + newLine
                    + getString(R.string.metadata_bitrate, result.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    // Called from the stream-info callback. The work is posted to handler, which belongs to the
    // thread that created the activity, so the dialogs change there. loadTask and trackInfoItem
    // are cleared first, so a later recreation doesn't restart the lookup.
    void showTrackInfo(final AudioItem item, final ItemResult result) {
        loadTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed before the info dialog is shown, so only one
                    // of the two is up.
                    removeDialog(3);
                    setTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    // Clears the same two fields that showTrackInfo clears, for callers outside this class.
    static void clearTrackInfoLoading(Audio543869 a) {
        a.loadTask = null;
        a.trackInfoItem = null;
    }

    // Resets the scroll so the next showing of the info dialog starts at the top.
    static void refreshTrackInfo(Audio543869 a) {
        a.trackInfoScrollY = 0;
    }

    static void prepareTrackInfoDialog(Audio543869 a) {
    }

    // SEQUENTIAL restores the plain shuffle icon and the inactive tint. SHUFFLE keeps the current
    // drawable and uses the active tint. Any other value tints inactive and returns before the
    // shared tint line.
    private void updateShuffleIcon(PlaylistOrder shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(
                            inactiveColor,
                            PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    // Applies the mode to both the screen's playlist and the service's playlist, shuffling each
    // when the mode turns on. It then updates the icon and stores the mode name under
    // PLAYLIST_MODE, where getShuffleMode reads it first. Menu choices pass a null message, so no
    // toast is shown for them.
    private void setShuffleMode(PlaylistOrder mode, String message) {
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = mode;
            if (mode == PlaylistOrder.SHUFFLE) {
                currentPlaylist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // When the service already plays this very playlist object, it was shuffled just
            // above, so it is not shuffled a second time.
            if (mode == PlaylistOrder.SHUFFLE &&
                    (currentPlaylist != null ?
                            !(servicePlaylist == currentPlaylist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor prefsEdit = prefs.edit();
            if (prefsEdit != null) {
                // The stored string is the enum name, which getShuffleMode turns back with
                // valueOf. commit writes synchronously, so an immediate read sees the new value.
                prefsEdit.putString("PLAYLIST_MODE", mode.name());
                prefsEdit.commit();
            }
        }
        // Only the button toggles pass a message; the toast reuses one Toast through showToast.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    // OFF shows the plain icon tinted inactive. ONE_TRACK shows the repeat-one icon and ALL_TRACKS
    // the plain icon, and both end with the active tint from the shared line after the switch. Any
    // other value tints inactive and returns early.
    private void updateRepeatIcon(RepeatMode mode) {
        ImageView repeatView =
                (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            int color;
            switch (mode) {
                case OFF:
                    repeatView.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    repeatView.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(
                            inactiveColor,
                            PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    // Pushes the mode to the service so it takes effect for the playing list. It then sets it on
    // the screen's playlist, updates the icon and stores it under REPEAT_MODE for getRepeatMode.
    private void setRepeatMode(RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (currentPlaylist != null) {
            currentPlaylist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor prefsEdit = prefs.edit();
            if (prefsEdit != null) {
                prefsEdit.putString("REPEAT_MODE", mode.name());
                prefsEdit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    // OK and Cancel share one listener, so the listener has to branch on the button code. The
    // cancel listener covers back presses and outside taps, which reach no button.
    private void showConfirmDialog(String msg,
                                   DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(msg)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    // On connection it stores the service, refreshes the controls and resumes blinking when this
    // playlist is paused. It then reconciles playlists: a non-empty service playlist that is the
    // same list replaces currentPlaylist, while an empty or absent one receives currentPlaylist. A
    // different non-empty list is left playing. Last, a pending auto-play runs and the mode icons
    // are refreshed.
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The service is reached through the reference held by its ServiceBinder, and the get
            // can yield null.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            updateControls();
            if (audioService != null && isPlayingThisPlaylist() &&
                    audioService.getState() == PlaybackState.Paused) {
                startBlinking();
            }
            if (currentPlaylist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A null or empty service playlist takes the else branch below, so the service is
                // handed this screen's list.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Adopting the service's object makes later index and mode changes here act on
                    // what is actually playing. The adapter is switched to it as well.
                    if (currentPlaylist.isSamePlaylist(servicePlaylist)) {
                        currentPlaylist = servicePlaylist;
                        audioService.errorCount = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)
                                recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The error count and auto-resume are reset each time a playlist is handed
                    // over, as playTrack also does.
                    audioService.setPlaylist(currentPlaylist);
                    audioService.errorCount = 0;
                    audioService.setAutoResume(false);
                }
                // The track requested by the launching intent is consumed once and reset to -1, so
                // a later reconnection does not replay it. If the playlist is not ready yet,
                // refreshPlaylistView handles it instead.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // This runs outside the playlist check, so the icons follow the stored modes even
            // before a playlist exists.
            updateModeIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is reset here. audioService and serviceBinding keep their
            // values, so onStop still unbinds.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // As soon as the service connects, audio_cache.dat becomes its current file, and
            // this activity's own Audio543869_cache.dat is merged into it and deleted.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio543869_cache.dat");
            // The sync starts after the merge so it sees the merged cache records.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio543869.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag and cacheControl are reset; audioCacheService keeps its last
            // reference.
            cacheServiceBound = false;
            cacheControl = null;
        }
    };

    private int displayRotation = -1;
    // Index from the AutoPlayTrack extra of the launching intent; -1 means no auto-play was
    // requested.
    private int autoPlayTrack = -1;

    // Resolves the two control tints and applies them to the control bar. A color of -1 means the
    // active tint comes from the toolbar theme's primary color, and it keeps its current value
    // when no toolbar theme is set. The inactive tint is the theme's secondary color derived from
    // the active one. onCreate calls this with -1 and onToolbarSwatchReady with the swatch's role
    // color.
    private void applyTheme(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.getAttrResourceId(this,
                    R.attr.toolbar_theme);
            if (themeId != 0) {
                activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
            }
        } else {
            activeColor = color;
        }
        // Seeding inactive from active makes both tints equal when no toolbar theme attribute is
        // found.
        inactiveColor = activeColor;
        int themeId = ThemeUtils.getAttrResourceId(this,
                R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId),
                    activeColor);
        }
        ImageView iconView = (ImageView) findViewById(R.id.play);
        if (iconView != null) {
            iconView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        iconView = (ImageView) findViewById(R.id.pause);
        if (iconView != null) {
            iconView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        iconView = (ImageView) findViewById(R.id.prev);
        if (iconView != null) {
            iconView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        iconView = (ImageView) findViewById(R.id.next);
        if (iconView != null) {
            iconView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        // The shuffle and repeat icons are reset to inactive here regardless of mode. They show
        // the active tint again only after a later updateModeIcons call.
        iconView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (iconView != null) {
            iconView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        iconView = (ImageView) findViewById(R.id.indicator_repeat);
        if (iconView != null) {
            iconView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

    }

    // Registered in onStart for the ringtone service's success and error actions and unregistered
    // in onStop.
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.ElnoBex.djmundur.alonalon.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.ElnoBex.djmundur.alonalon.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    // Handles the player service's broadcasts, but only while the service holds this screen's
    // playlist, so another screen's playback leaves these controls alone. STATE_CHANGED drives the
    // buttons, progress and blink, POSITION_CHANGED moves the seek bar, NOW_PLAYING_TEXT_CHANGED
    // sets the title, and ERROR shows the message. TRACK_CHANGED matches none of the branches.
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            // valueOf throws on a null or unknown name, so the STATE extra has to carry a
            // PlaybackState name.
            if ("com.ElnoBex.djmundur.alonalon.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra(
                        "com.ElnoBex.djmundur.alonalon.extra.STATE");
                intent.getIntExtra("com.ElnoBex.djmundur.alonalon.extra.PLAYER_TYPE", 0);
                // valueOf throws on a missing or unknown name, so the service must send a
                // PlaybackState name.
                PlaybackState playerState = PlaybackState.valueOf(stateName);
                switch (playerState) {
                    // A new track is loading: the title comes from the service, the pause button
                    // shows, and progress and elapsed time return to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // The title is blanked unless it already shows the no-track text. An error
                    // message left by the ERROR branch is cleared this way as well.
                    case Stopped:
                        resetProgress();
                        updatePlayButtons(false);
                        stopBlinking();
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // updateControls reloads the duration and title and schedules the progress
                        // poll that ticks while playing.
                        updateControls();
                        updatePlayButtons(true);
                        stopBlinking();
                        break;
                    // Paused keeps the progress where it is and starts the blink on the
                    // elapsed-time label.
                    case Paused:
                        updatePlayButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Every state change redraws the list so the rows show their play state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ElnoBex.djmundur.alonalon.broadcast.POSITION_CHANGED".equals(action)) {
                // seekBar is dropped in onStop and found again by updateControls, so it can be
                // null here.
                if (seekBar != null) {
                    int seekPos = intent.getIntExtra(
                            "com.ElnoBex.djmundur.alonalon.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTime(TimeFormat.format(seekPos));
                }
            } else if ("com.ElnoBex.djmundur.alonalon.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra(
                        "com.ElnoBex.djmundur.alonalon.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no-track placeholder. Non-empty text arriving while the
                // service is stopped blanks the title, unless the title already shows the
                // placeholder. For example, with a title of "Song" and the service stopped, the
                // title becomes empty.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() == PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);
            } else if (!"com.ElnoBex.djmundur.alonalon.broadcast.TRACK_CHANGED".equals(action) &&
                    "com.ElnoBex.djmundur.alonalon.broadcast.ERROR".equals(action)) {
                // The error text replaces the title and is kept in statusText. A later Stopped
                // state then clears it.
                String text = intent.getStringExtra(
                        "com.ElnoBex.djmundur.alonalon.extra.ERROR_MESSAGE");
                if (text != null) {
                    setTrackTitle(text);
                }
            }
        }
    }

    // Handles the playlist manager's replies. LOADED and EXPANDED both adopt the manager's current
    // playlist with the stored modes, merge it into the service and redraw. LOADED also saves and
    // refreshes the controls, and EXPANDED stops the spinner. NOT_LOADED falls back to a full
    // expansion. An ERROR whose status is ERROR_EXPANDING stops the spinner.
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ElnoBex.djmundur.alonalon.Audio543869.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // This is computed against the list shown before the swap. It ends true when the
                // service exists and holds either no playlist or the same one, and false when
                // there is no service or it plays another list. When true, the new list is handed
                // to the service after the merge.
                boolean mergeFailed = true;
                if (audioService == null ||
                        (audioService.getPlaylist() != null &&
                                !audioService.getPlaylist().isSamePlaylist(currentPlaylist))) {
                    mergeFailed = false;
                }
                // The modes are read before the swap so the new list takes the stored modes
                // instead of whatever it came with.
                RepeatMode currentRepeatMode = getRepeatMode();
                PlaylistOrder currentShuffleMode = getShuffleMode();
                Playlist expandedPlaylist =
                        Audio543869_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    currentPlaylist = expandedPlaylist;
                    currentPlaylist.repeatMode = currentRepeatMode;
                    currentPlaylist.shuffleMode = currentShuffleMode;
                    mergePlaylist(currentPlaylist);
                    refreshPlaylistView();
                    updateModeIcons();
                    // Writes the adopted list back through the manager's SAVE action under the
                    // same file name.
                    savePlaylist();
                    // audioService is non-null whenever this flag is true, so the call is reached
                    // only with a service present.
                    if (mergeFailed) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.errorCount = 0;
                    }
                    updateControls();
                    if (audioService != null && isPlayingThisPlaylist() &&
                            audioService.getState() == PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.ElnoBex.djmundur.alonalon.Audio543869.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // The saved list could not be used, so the tracks are rebuilt from the resource
                // arrays.
                expandPlaylist();
            } else if ("com.ElnoBex.djmundur.alonalon.Audio543869.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean mergeFailed = true;
                if (audioService == null ||
                        (audioService.getPlaylist() != null &&
                                !audioService.getPlaylist().isSamePlaylist(currentPlaylist))) {
                    mergeFailed = false;
                }
                RepeatMode currentRepeatMode = getRepeatMode();
                PlaylistOrder currentShuffleMode = getShuffleMode();
                Playlist expandedPlaylist =
                        Audio543869_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    currentPlaylist = expandedPlaylist;
                    currentPlaylist.repeatMode = currentRepeatMode;
                    currentPlaylist.shuffleMode = currentShuffleMode;
                    mergePlaylist(currentPlaylist);
                    refreshPlaylistView();
                    updateModeIcons();
                    if (mergeFailed) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.errorCount = 0;
                    }
                }
                // The spinner stops whether or not an expanded playlist came back.
                stopRefreshSpinner();
            } else if (!"com.ElnoBex.djmundur.alonalon.Audio543869.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action) &&
                    "com.ElnoBex.djmundur.alonalon.Audio543869.PlaylistManager.broadcast.ERROR"
                            .equals(action)) {
                // PLAYLIST_SAVED matches neither branch. valueOf throws on a status name that is
                // not a PlaylistStatus constant.
                String statusName = intent.getStringExtra(
                        "com.ElnoBex.djmundur.alonalon.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // True only when the service exists and holds the same playlist (isSamePlaylist). Most
    // controls and all service broadcasts are gated on it.
    private boolean isPlayingThisPlaylist() {
        return audioService != null && currentPlaylist != null &&
                currentPlaylist.isSamePlaylist(audioService.getPlaylist());
    }

    // Below Android M, modifying system settings is granted with the app. From M on,
    // Settings.System.canWrite reports whether the user has allowed it.
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    // A device without a TelephonyManager is treated as having a phone. PHONE_TYPE_NONE counts as
    // no phone, which hides the ringtone entry and rejects setting a ringtone.
    private boolean hasTelephony() {
        boolean hasPhone = true;
        TelephonyManager telephonyManager = (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            if (telephonyManager.getPhoneType() ==
                    TelephonyManager.PHONE_TYPE_NONE) {
                hasPhone = false;
            }
        }
        return hasPhone;
    }

    // Builds the row's menu with the track index as each item id and the group id as the action: 6
    // info, 1 ringtone, 2 notification, 3 alarm, 4 share, and 11 to 19 for cache and player
    // actions. onContextItemSelected decodes the same ids. An invalid index leaves the menu empty,
    // and the ringtone entry also needs telephony.
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int index) {
        if (currentPlaylist != null &&
                currentPlaylist.isValidIndex(index)) {
            AudioItem item = currentPlaylist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, index, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, index, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, index, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
            // The cache items (11, 12, 13, 19) by the track's cache state, and the player items
            // (14 to 18) by its play state.
            if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                // Without a bound cache service CacheItem.empty() is used, and its fields then
                // choose which cache entries appear.
                CacheItem cacheItem = audioCacheService != null ?
                        audioCacheService.getCacheItem(item.uri) : CacheItem.empty();
                if (cacheItem.downloaded) {
                    menu.add(19, index, 0, R.string.audio_context_menu_remove_from_cache);
                } else if (cacheItem.state == CacheState.QUEUED ||
                        cacheItem.state == CacheState.DOWNLOADING) {
                    menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
                } else {
                    menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(12, index, 0, R.string.audio_context_menu_download);
                }
            }
            // The real state counts only when the service holds this playlist and this row is its
            // current track. Any other row is treated as stopped and offers Play only; for
            // example, row 3 while row 5 plays shows just Play.
            PlaybackState state = isPlayingThisPlaylist() && currentPlaylist.isCurrentIndex(index) ?
                    audioService.getState() : PlaybackState.Stopped;
            if (state == PlaybackState.Stopped) {
                menu.add(14, index, 0, R.string.audio_context_menu_play);
            } else {
                if (state == PlaybackState.Paused) {
                    menu.add(15, index, 0, R.string.audio_context_menu_resume);
                } else {
                    menu.add(16, index, 0, R.string.audio_context_menu_pause);
                }
                menu.add(17, index, 0, R.string.audio_context_menu_stop);
                menu.add(18, index, 0, R.string.audio_context_menu_restart);
            }
        }
    }

    // Sets the playlist's current index first, so the service and adapter agree on the track. It
    // looks the item up through the adapter and does nothing without both an item and a service.
    // Then it hands over the playlist, resets the error count and auto-resume, and starts the
    // service with the PLAY action and the index.
    private void playTrack(int trackIndex) {
        if (currentPlaylist != null) {
            currentPlaylist.setCurrentIndex(trackIndex);
        }
        AudioItem trackItem = null;
        PlaylistAdapter adapter = (PlaylistAdapter)
                recyclerView.getAdapter();
        if (adapter != null) {
            trackItem = (AudioItem) adapter.getItem(trackIndex);
        }
        // The error count and auto-resume are reset before each manual play, as they are on every
        // playlist handover in this class.
        if (trackItem != null && audioService != null) {
            audioService.setPlaylist(currentPlaylist);
            audioService.errorCount = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(),
                    null, Audio543869.this, audioService.getClass());
            intent.putExtra("com.ElnoBex.djmundur.alonalon.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Dropping the cached title view makes updateControls treat the title as unset and
            // take the service's now-playing text.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateControls();
            }
        }
    }

    // The item id carries the track index and the group the action. Any group that falls out of
    // the switch still returns true below, so the tap is consumed even when a precondition fails.
    // Only unknown groups and an id of -1 reach the superclass.
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index != -1) {
            int groupId = item.getGroupId();
            // Group 6 is the track-info entry, handled after the switch by opening progress dialog
            // 3.
            if (groupId != 6) {
                Intent intent = null;
                switch (groupId) {
                    case 1:
                        // When settings cannot be written yet, the request detours through
                        // requestWriteSettings with the same code and comes back through
                        // onActivityResult.
                        if (ringtoneEnabled) {
                            if (canWriteSettings()) {
                                requestSetSound(1, index);
                            } else {
                                requestWriteSettings(1, index);
                            }
                            return true;
                        }
                        break;
                    case 2:
                        if (notificationEnabled) {
                            if (canWriteSettings()) {
                                requestSetSound(2, index);
                            } else {
                                requestWriteSettings(2, index);
                            }
                            return true;
                        }
                        break;
                    case 3:
                        if (alarmEnabled) {
                            if (canWriteSettings()) {
                                requestSetSound(3, index);
                            } else {
                                requestWriteSettings(3, index);
                            }
                            return true;
                        }
                        break;
                    // The share text comes from getNowPlayingText. When that is empty it falls
                    // back to the listening-to string around the theme label.
                    case 4:
                        if (shareEnabled) {
                            if (currentPlaylist != null) {
                                AudioItem trackItem = currentPlaylist.getItem(index);
                                if (trackItem != null) {
                                    String nowPlayingText = getNowPlayingText(trackItem);
                                    if (nowPlayingText.length() == 0) {
                                        nowPlayingText = getString(R.string.listening_to,
                                                ColorUtils.getLabel(this, themeColor));
                                    }
                                    intent = new Intent(Intent.ACTION_SEND);
                                    intent.setType("text/plain");
                                    intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                            Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist,
                                        Toast.LENGTH_LONG).show();
                            }
                            if (intent != null) {
                                startActivity(intent);
                                return true;
                            }
                        }
                        break;
                    // Download-and-play builds the PLAY intent to run once the download finishes.
                    // It carries the track index, playlist id, manager prefix, title, and a load
                    // intent that lets the service reread the saved playlist file. The intent is
                    // wrapped in a PendingIntent and passed to the cache service, directly when
                    // bound or through a DOWNLOAD intent otherwise.
                    case 11:
                        if (currentPlaylist != null) {
                            AudioItem ai = currentPlaylist.getItem(index);
                            if (ai != null && ai.isDownloadable() &&
                                    !ai.type.isLiveStream()) {
                                // Each PendingIntent gets its own request code from
                                // IdGenerator.nextId(), since PendingIntents with matching intents
                                // and the same request code resolve to the same token and would
                                // overwrite each other.
                                int paIndex = IdGenerator.nextId();
                                Playlist playlist = currentPlaylist;
                                String title = ai.title;
                                intent = new Intent("com.ElnoBex.djmundur.alonalon.audio.action.PLAY", null,
                                        Audio543869.this, AudioService.class);
                                intent.putExtra("com.ElnoBex.djmundur.alonalon.extra.TRACK_INDEX", index);
                                intent.putExtra("com.ElnoBex.djmundur.alonalon.extra.PLAYER_TYPE", 0);
                                if (playlist != null) {
                                    intent.putExtra("com.ElnoBex.djmundur.alonalon.extra.PLAYLIST_ID",
                                            playlist.id);
                                }
                                intent.putExtra("com.ElnoBex.djmundur.alonalon.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio543869_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    intent.putExtra("com.ElnoBex.djmundur.alonalon.extra.TITLE", title);
                                }
                                // The load intent points at the same playlist file that
                                // savePlaylist writes.
                                Intent loadIntent = Audio543869_PlaylistManager.
                                        createLoadIntent(Audio543869.this, "Audio543869_playlist.json");
                                intent.putExtra("com.ElnoBex.djmundur.alonalon.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(Audio543869.this,
                                                IdGenerator.nextId(),
                                                loadIntent, 0));
                                // Flags 0 leave an existing matching PendingIntent as it is, so
                                // the distinct request code keeps this callback separate.
                                PendingIntent callbackIntent = PendingIntent.getService(
                                        Audio543869.this, paIndex,
                                        intent, 0);
                                if (callbackIntent != null) {
                                    // A bound cache service is called directly. Otherwise the same
                                    // request goes to the service as a started-service intent with
                                    // the auto-play extras.
                                    if (audioCacheService != null) {
                                        audioCacheService.downloadFile(
                                                ai.uri,
                                                false,
                                                true,
                                                callbackIntent);
                                    } else {
                                        intent = new Intent("com.ElnoBex.djmundur.alonalon.AudioCache.action.DOWNLOAD",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class);
                                        intent.putExtra("com.ElnoBex.djmundur.alonalon.extra.FROM_URI",
                                                ai.uri);
                                        intent.putExtra("com.ElnoBex.djmundur.alonalon.extra.AUTOPLAY", true);
                                        intent.putExtra("com.ElnoBex.djmundur.alonalon.extra.AUTOPLAY_INTENT",
                                                callbackIntent);
                                        startService(intent);
                                    }
                                    getEventName();
                                    getActivityTitleForAnalytics();
                                    return true;
                                }
                                Toast.makeText(Audio543869.this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                                return true;
                            }
                        }
                        break;
                    // Download only: the same two routes as above, but with auto-play off and no
                    // callback.
                    case 12:
                        if (currentPlaylist != null) {
                            AudioItem ai = currentPlaylist.getItem(index);
                            if (ai != null && ai.isDownloadable() &&
                                    !ai.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(ai.uri);
                                    return true;
                                }
                                intent = new Intent("com.ElnoBex.djmundur.alonalon.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.ElnoBex.djmundur.alonalon.extra.FROM_URI",
                                        ai.uri);
                                intent.putExtra("com.ElnoBex.djmundur.alonalon.extra.AUTOPLAY", false);
                                startService(intent);
                                return true;
                            }
                        }
                        break;
                    // Cancelling needs the bound cache service; without it the tap is consumed and
                    // nothing happens.
                    case 13:
                        if (currentPlaylist != null && audioCacheService != null) {
                            AudioItem ai = currentPlaylist.getItem(index);
                            if (ai != null) {
                                audioCacheService.cancelDownload(ai.uri);
                                return true;
                            }
                        }
                        break;
                    // Resume goes through playTrack too, sending PLAY with the row's index to the
                    // service.
                    case 14:
                    case 15:
                        playTrack(index);
                        getEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    // Pause applies only when the row is the current track of this playlist in the
                    // service, the same condition that made the menu offer Pause.
                    case 16:
                        if (audioService != null && currentPlaylist != null &&
                                currentPlaylist.isSamePlaylist(audioService.getPlaylist()) &&
                                currentPlaylist.isCurrentIndex(index)) {
                            audioService.errorCount = 0;
                            audioService.setAutoResume(false);
                            intent = new Intent(audioService.getPauseAction(),
                                    null, Audio543869.this, audioService.getClass());
                            startService(intent);
                            return true;
                        }
                        break;
                    case 17:
                        if (audioService != null && currentPlaylist != null &&
                                currentPlaylist.isSamePlaylist(audioService.getPlaylist()) &&
                                currentPlaylist.isCurrentIndex(index)) {
                            audioService.errorCount = 0;
                            audioService.setAutoResume(false);
                            intent = new Intent(audioService.getStopAction(),
                                    null, Audio543869.this, audioService.getClass());
                            startService(intent);
                            return true;
                        }
                        break;
                    // Restart on the playing row seeks the player to 0 and zeroes its cached
                    // progress. On any other row it only zeroes the stored progress, and it needs
                    // the cache service for that.
                    case 18:
                        if (audioService != null && currentPlaylist != null) {
                            boolean change = false;
                            if (currentPlaylist.isSamePlaylist(audioService.getPlaylist()) &&
                                    currentPlaylist.isCurrentIndex(index)) {
                                audioService.errorCount = 0;
                                audioService.setAutoResume(false);
                                audioService.seekTo(0);
                                // The cached progress for the row is zeroed so the row's stored
                                // position also starts from the beginning.
                                if (audioCacheService != null) {
                                    audioCacheService.setItemProgress(
                                            currentPlaylist.getUri(index), 0);
                                }
                                change = true;
                            } else if (audioCacheService != null) {
                                // Without a player match the only effect is the stored position,
                                // so nothing changes unless the cache service is bound.
                                audioCacheService.setItemProgress(
                                        currentPlaylist.getUri(index), 0);
                                change = true;
                            }
                            if (change) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                    return true;
                                }
                            }
                        }
                        break;
                    // Removal calls the bound cache service directly, or sends a DELETE intent
                    // when it is not bound.
                    case 19:
                        if (currentPlaylist != null) {
                            AudioItem ai = currentPlaylist.getItem(index);
                            if (ai != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.deleteCachedFile(ai.uri);
                                    return true;
                                }
                                intent = new Intent("com.ElnoBex.djmundur.alonalon.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.ElnoBex.djmundur.alonalon.extra.FROM_URI",
                                        ai.uri);
                                startService(intent);
                                return true;
                            }
                        }
                        break;
                    default:
                        return super.onContextItemSelected(item);
                }
            } else if (currentPlaylist != null) {
                // The item is stored and progress dialog 3 shown; onPrepareDialog for that dialog
                // starts the actual lookup.
                AudioItem ai = currentPlaylist.getItem(index);
                if (ai != null) {
                    ai.type.isLiveStream();
                    trackInfoItem = ai;
                    showDialog(3);
                }
            }
            // Every group id except unknown ones ends here, whether or not an action ran.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    // Requires mounted external storage and a valid track that is not a live stream. A ringtone
    // also needs telephony. Work is handed to SetRingtoneService with the item, the playlist's
    // audio folder and the RingtoneManager type. Every rejection shows a toast naming the sound
    // type.
    private void setAsSound(int index, final int soundType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            AudioItem selectedItem = null;

            if (currentPlaylist != null) {
                if (currentPlaylist.isValidIndex(index)) {
                    selectedItem = currentPlaylist.getItem(index);
                }
                if (selectedItem != null) {
                    // A live stream has no file to copy, so the request is rejected with the sound
                    // type's name in the message.
                    if (selectedItem.type.isLiveStream()) {
                        String err = getString(
                                R.string.unable_to_set_live_stream,
                                getSoundTypeName(soundType));
                        Toast.makeText(Audio543869.this,
                                err,
                                Toast.LENGTH_LONG).show();
                    } else {
                        boolean hasTelephony = hasTelephony();
                        // Notification and alarm sounds are allowed without telephony; only the
                        // ringtone needs a phone.
                        if (hasTelephony || soundType != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(
                                    Audio543869.this,
                                    SetRingtoneService.class);
                            intent.putExtra("com.ElnoBex.djmundur.alonalon.SetRingtoneService.AUDIO_ITEM",
                                    selectedItem);
                            intent.putExtra("com.ElnoBex.djmundur.alonalon.SetRingtoneService.AUDIO_FOLDER",
                                    currentPlaylist.folder);
                            intent.putExtra("com.ElnoBex.djmundur.alonalon.SetRingtoneService.RINGTONE_TYPE",
                                    soundType);
                            startService(intent);
                        } else {
                            Toast.makeText(Audio543869.this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(Audio543869.this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio543869.this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            String err = getString(
                    R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(soundType));
            Toast.makeText(Audio543869.this,
                    err,
                    Toast.LENGTH_LONG).show();
        }
    }

    // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
    @Override
    public void onTrackClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    // A single Toast is reused, so quick repeated mode toggles replace the text instead of
    // queueing several toasts.
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "",
                        Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    private Toast toast = null;

    // Lower-casing the prefix gives "audio_event".
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    // Maps a RingtoneManager type to its display name. Any other value throws
    // IllegalArgumentException; the callers pass only the three types.
    private String getSoundTypeName(int type) {
        int n;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                n = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                n = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                n = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(n);
    }

    // The requested state is combined with isPlayingThisPlaylist, so this screen shows Play
    // whenever another playlist is in the service.
    private void updatePlayButtons(boolean isPlaying) {
        isPlaying = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)
                    findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)
                    findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    // The label is forced visible because a stopped blink may have left it hidden. The method acts
    // only once the label view has been looked up.
    private void stopBlinking() {
        if (blinkTimer != null && timeCurrentView != null) {
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    // Zeroes the bar and the elapsed label, looking the bar up again if onStop dropped it.
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    // Both modes come from the preference-backed getters, so the icons follow what was stored
    // rather than either playlist object.
    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    private void setCurrentTime(String s) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)
                    findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(s);
        }
    }

    private void setTotalTime(String s) {
        if (timeTotalView == null) {
            timeTotalView = (TextView)
                    findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(s);
        }
    }

    // statusText is recorded even when the view is not found yet, so it can be saved and compared
    // with the no-track placeholder.
    private void setTrackTitle(String s) {
        statusText = s;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(s);
        }
    }

    // Polls the service position once a second. It reschedules itself on the seek bar only while
    // the service reports playing, so a pause or stop ends the chain after one more run.
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPos = audioService.getCurrentPosition();
                    // A position of -1 shows "0:00" in the elapsed label.
                    if (seekPos != -1) {
                        seekBar.setProgress(seekPos);
                        setCurrentTime(TimeFormat.format(seekPos));
                    } else {
                        seekBar.setProgress(seekPos);
                        setCurrentTime("0:00");
                    }
                    // The next tick is scheduled 1000 ms later. updateControls also schedules it,
                    // so each call made while playing starts a poll.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    // Asks the manager to load the saved playlist file, passing maxAge in milliseconds as its age
    // limit. The reply arrives at PlaylistManagerReceiver as PLAYLIST_LOADED or
    // PLAYLIST_NOT_LOADED.
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.ElnoBex.djmundur.alonalon.Audio543869.PlaylistManager.action.LOAD", null,
                this, Audio543869_PlaylistManager.class);
        intent.putExtra("com.ElnoBex.djmundur.alonalon.PlaylistManager.extra.FILENAME",
                "Audio543869_playlist.json");
        intent.putExtra("com.ElnoBex.djmundur.alonalon.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge);
        startService(intent);
    }

    // Publishes a fresh expander playlist, carrying the path, modes and owner class, as the
    // manager's current playlist. It then sends the four resource array ids so the manager builds
    // and saves the tracks. The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status
    // arrives.
    private void expandPlaylist() {
        Intent intent = new Intent("com.ElnoBex.djmundur.alonalon.Audio543869.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio543869_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio543869/playlist_985371_417767_543869";
        expander.expandMode = ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        // The manager's static current playlist is replaced before the EXPAND intent is sent.
        Audio543869_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.ElnoBex.djmundur.alonalon.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio543869_track_files);
        intent.putExtra("com.ElnoBex.djmundur.alonalon.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio543869_track_titles);
        intent.putExtra("com.ElnoBex.djmundur.alonalon.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio543869_track_descriptions);
        intent.putExtra("com.ElnoBex.djmundur.alonalon.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio543869_track_types);
        intent.putExtra("com.ElnoBex.djmundur.alonalon.PlaylistManager.extra.FILENAME",
                "Audio543869_playlist.json");
        intent.putExtra("com.ElnoBex.djmundur.alonalon.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        // The spinner starts after the request is sent and shows right away if the refresh item
        // exists.
        startService(intent);
        startRefreshSpinner();
    }

    // Creates the adapter on the first call, with this activity as both listeners, and afterwards
    // swaps the playlist into it. It starts a new cache sync, restores the saved scroll row, and
    // consumes any auto-play request. A requested track plays only when the service is stopped, or
    // paused on a different playlist, so active playback is not interrupted.
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            // The adapter gets the activity three times, as context, row-click listener and
            // context-menu listener.
            recyclerView.setAdapter(new PlaylistAdapter(
                    this, this, this, currentPlaylist,
                    R.layout.audio_list_row_audio543869));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)
                    recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(currentPlaylist);
            }
        }
        // A new sync starts on each refresh; earlier ones are cancelled only in onStop.
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
        // getPreferences(0) is the activity's own preferences file, kept apart from the shared one
        // that holds the modes. savePosition writes listIndex there.
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            final int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
        // Without a service this is skipped, and the connection callback handles auto-play
        // instead.
        if (currentPlaylist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playlistsAreTheSame = currentPlaylist.isSamePlaylist(
                        audioService.getPlaylist());
                // Example: AutoPlayTrack 2 with the service paused on this same playlist does not
                // play, but autoPlayTrack is still cleared to -1.
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !playlistsAreTheSame)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // With no request pending the method returns here and leaves autoPlayPending as it
                // is.
                if (!autoPlayPending) {
                    return;
                }
                boolean playlistsAreTheSame = currentPlaylist.isSamePlaylist(
                        audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !playlistsAreTheSame)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    // The preferences file holding PLAYLIST_MODE and REPEAT_MODE, under a fixed name rather than
    // this activity's own preferences.
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences(
                "com.ElnoBex.djmundur.alonalon.AudioActivity", Context.MODE_PRIVATE);
    }

    // Preferences take precedence, and valueOf throws if the stored string isn't a PlaylistOrder
    // name. The playlist, service and SEQUENTIAL fallbacks apply only when no preferences object
    // is returned.
    private PlaylistOrder getShuffleMode() {
        PlaylistOrder shuffleMode = null;
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            String prefValue = prefs.getString(
                    "PLAYLIST_MODE",
                    PlaylistOrder.SEQUENTIAL.name());
            shuffleMode = PlaylistOrder.valueOf(prefValue);
        }
        if (shuffleMode == null) {
            if (currentPlaylist != null) {
                shuffleMode = currentPlaylist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = PlaylistOrder.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    // Works like getShuffleMode, with the REPEAT_MODE key, RepeatMode names and OFF as the
    // default.
    private RepeatMode getRepeatMode() {
        RepeatMode repeatMode = null;
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            String prefValue = prefs.getString(
                    "REPEAT_MODE",
                    RepeatMode.OFF.name());
            repeatMode = RepeatMode.valueOf(prefValue);
        }
        if (repeatMode == null) {
            if (currentPlaylist != null) {
                repeatMode = currentPlaylist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    // Stores the first fully visible row, plus the playlist's player state name and current index.
    // Nothing is written before the layout manager exists.
    private void savePosition() {
        if (layoutManager != null) {
            int firstCompletelyVisibleIndex =
                    layoutManager.findFirstCompletelyVisibleItemPosition();
            int index = 0;
            // When no row is fully visible the stored index is 0, so the list reopens at the top.
            if (firstCompletelyVisibleIndex != RecyclerView.NO_POSITION) {
                index = firstCompletelyVisibleIndex;
            }
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor prefsEdit = prefs.edit();
                if (prefsEdit != null) {
                    prefsEdit.putInt("listIndex", index);
                    if (currentPlaylist != null) {
                        prefsEdit.putString("playerState",
                                currentPlaylist.playerState.name());
                        prefsEdit.putInt("currentTrack",
                                currentPlaylist.getCurrentIndex());
                    }
                    prefsEdit.commit();
                }
            }
        }
    }

    // Publishes currentPlaylist as the manager's current playlist and asks it to save to the same
    // file name that loadPlaylist reads.
    private void savePlaylist() {
        Intent intent = new Intent("com.ElnoBex.djmundur.alonalon.Audio543869.PlaylistManager.action.SAVE",
                null,
                Audio543869.this, Audio543869_PlaylistManager.class);
        intent.putExtra("com.ElnoBex.djmundur.alonalon.PlaylistManager.extra.FILENAME",
                "Audio543869_playlist.json");
        // The manager saves the playlist set here, so it has to be set before the intent is
        // started.
        Audio543869_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        startService(intent);
    }

    // Hands newPlaylist to the service while keeping playback on the same track. If the service's
    // list doesn't match the one shown here, the current track must be carried over. This only
    // happens for the same playlist as newPlaylist; an unrelated playlist returns early without
    // touching the service. The position comes first from the service's own current index. When
    // that index is -1, or points at an item other than the one playing, the playing item is
    // looked up in newPlaylist, first by identity and then by URL. An index that isn't valid in
    // newPlaylist is not applied.
    private void mergePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist playlistInService = audioService.getPlaylist();
            if (playlistInService != null) {
                Playlist.prepare();
                if (!playlistInService.matches(currentPlaylist)) {
                    if (!playlistInService.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Example: the service plays item X at index 4 of its list. In newPlaylist a
                    // track was inserted above X, so index 4 holds a different item, and the
                    // lookup finds X at index 5 and sets that as current.
                    int position = playlistInService.getCurrentIndex();
                    if (position == -1 ||
                            !AudioItem.areEqual(playlistInService.getItem(position),
                                    audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            position = newPlaylist.indexOf(currentItem);
                            if (position == -1) {
                                position = newPlaylist.indexOfUri(
                                        currentItem.uri);
                            }
                        } else {
                            position = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(position)) {
                        newPlaylist.setCurrentIndex(position);
                    }
                }
                // The service's playback state is copied onto the new list so the rows can show
                // it.
                newPlaylist.playerState = audioService.getState();
            }
            // The service receives newPlaylist on every path that reaches this line, and its error
            // count restarts at 0.
            audioService.setPlaylist(newPlaylist);
            audioService.errorCount = 0;
        }
    }

    // With the refresh item present the progress view is shown and the pending flag cleared.
    // Otherwise the flag is set so onCreateOptionsMenu starts the spinner once the item exists.
    private void startRefreshSpinner() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }

    // Clears the action view if the item exists, and always clears the pending flag, so a spinner
    // requested before the menu exists is dropped too.
    private void stopRefreshSpinner() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        refreshSpinning = false;
    }

    // Looks up the seek bar again each time. When this playlist is in the service it enables
    // seeking, loads the duration, position and title, schedules the poll and attaches the drag
    // listener. Otherwise it disables and zeroes everything, shows the no-track title, stops the
    // blink and redraws the list. Without a seek bar in the layout nothing is changed.
    private void updateControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is only filled from the service when it is unset or shows the
                    // placeholder, so an error message shown meanwhile stays.
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int seekPos = audioService.getCurrentPosition();
                    String seekPosStr;
                    if (seekPos != -1) {
                        seekBar.setProgress(seekPos);
                        seekPosStr = TimeFormat.format(seekPos);
                    } else {
                        seekBar.setProgress(0);
                        seekPosStr = "0:00";
                    }
                    setCurrentTime(seekPosStr);
                    int totalDuration = audioService.getDuration();
                    setTotalTime(totalDuration != -1 ? TimeFormat.format(totalDuration) : "0:00");

                    // The first poll is 1000 ms out; progressUpdater keeps going while the service
                    // plays.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // The listener is attached on each call. User drags seek only when this playlist
                // is in the service, but the elapsed label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {

                            @Override
                            public void onProgressChanged(SeekBar seekBar,
                                                          int progress, boolean fromUser) {
                                if (fromUser && audioService != null) {
                                    if (isPlayingThisPlaylist()) {
                                        audioService.seekTo(progress);
                                    }
                                    setCurrentTime(TimeFormat.format(progress));
                                }
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {
                            }

                        });

                // The buttons follow the service's playing flag, which updatePlayButtons again
                // restricts to this playlist.
                updatePlayButtons(audioService.isPlaying());
            } else {
                // This branch also covers a service that plays another playlist, so the bar is
                // disabled even while audio plays.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    // True for a non-null URL that differs from the last failed one. Example: after stream A
    // failed, asking again for A shows the stored fields at once, while stream B still triggers a
    // lookup.
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    // Needs the bound cache service and a non-empty name, then checks the file at the service's
    // cache path exists.
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0 &&
                new File(audioCacheService.getCachePath(fileName)).exists();
    }

    // Reconciles each cache record of the shown playlist with the files on disk and with the
    // player's state, off the main thread. It returns whether anything changed, and onPostExecute
    // redraws the list if so. The activity field has to be set before execute, and onStop cancels
    // the task.
    final class CacheSyncTask extends AsyncTask {

        Audio543869 activity;

        @Override
        protected final void onPostExecute(Object result) {
            // The result is a Boolean built by doInBackground. A cancelled task, or a screen
            // without a list view, does not redraw.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter =
                        activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Object doInBackground(Object... params) {
            // Fields of the activity are read directly from the worker thread.
            Playlist playlist = activity.currentPlaylist;
            boolean changed = false;
            if (playlist != null && activity.audioCacheService != null) {
                boolean isCacheEnabled = CacheSettings.isCacheEnabled();
                boolean isQueueEnabled = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist =
                            activity.currentPlaylist.isSamePlaylist(
                                    activity.audioService.getPlaylist());
                    // When this playlist is not in the service, AudioItem.empty() is compared
                    // instead, so no row counts as current.
                    AudioItem currentItem = isCurrentPlaylist ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.currentPlaylist.size();
                    // The loop checks for cancellation on each item so onStop can end it early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.currentPlaylist.getItem(i);
                        if (audioItem != null) {
                            String fromUri = audioItem.uri;
                            boolean isItemCurrent = audioItem.isSameAs(currentItem);
                            if (activity.audioCacheService.isCached(fromUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);
                                // A record marked downloaded whose file is absent, or with caching
                                // off, loses the flag.
                                if (cacheItem.downloaded) {
                                    if (!(isCacheEnabled &&
                                            activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(fromUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheState.DOWNLOADED) {
                                    // A DOWNLOADED state without the flag gets the flag when the
                                    // file exists, and otherwise falls back to NONE.
                                    if (isCacheEnabled &&
                                            activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(fromUri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(fromUri,
                                                CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheState cacheState = cacheItem.state;
                                // Queued records resume downloading when auto-download is on,
                                // except for items that are not downloadable or are live streams.
                                if (isQueueEnabled &&
                                        cacheState == CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() &&
                                            !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.download(audioItem.uri);
                                    }
                                } else if ((cacheState == CacheState.PLAYING
                                        || cacheState == CacheState.STREAMING) &&
                                        (!isCurrentPlaylist || !isItemCurrent)) {
                                    // A PLAYING or STREAMING state left on a row that is no longer
                                    // current becomes STOPPED.
                                    activity.audioCacheService.setItemStatus(fromUri,
                                            CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current row takes the live state: STREAMING or PLAYING while
                            // playing, PAUSED while paused. A stopped player leaves the state as
                            // it is.
                            if (isCurrentPlaylist && isItemCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(fromUri,
                                                CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(fromUri,
                                                CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(fromUri,
                                            CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no player service only the downloaded flag and file checks run, and no
                    // play state is touched.
                    int count = activity.currentPlaylist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.currentPlaylist.getItem(i);
                        if (audioItem != null) {
                            String fromUri = audioItem.uri;
                            if (activity.audioCacheService.isCached(fromUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);
                                if (cacheItem.downloaded) {
                                    // A downloaded record whose file exists with caching on is
                                    // skipped without counting as a change.
                                    if (isCacheEnabled &&
                                            activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(fromUri, false);
                                } else {
                                    // Records that are neither downloaded nor in the DOWNLOADED
                                    // state are skipped.
                                    if (cacheItem.state != CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (isCacheEnabled &&
                                            activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(fromUri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(fromUri,
                                                CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.currentPlaylist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }
    }

    // Builds the two managed dialogs. Because they go through showDialog and removeDialog, the
    // framework recreates them after a configuration change and calls onPrepareDialog again.
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }).
                        setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface d) {
                                showingTrackInfo = false;
                            }
                        }).
                        create();
            // Indeterminate progress shown while a track-info lookup runs.
            case 3:
                ProgressDialog dlg = new ProgressDialog(this);
                dlg.setMessage(getString(R.string.getting_track_info));
                dlg.setIndeterminate(true);
                dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the dialog stops the lookup and clears the item so a
                        // recreation does not restart it; with no task running nothing happens.
                        if (loadTask != null) {
                            loadTask.cancel(true);
                            loadTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dlg;
            default:
                return super.onCreateDialog(id);
        }
    }

    // Called on every showDialog, including re-shows after recreation. Case 3 starts a lookup for
    // trackInfoItem, and case 2 copies the info fields into the dialog's views.
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        TextView element;
        View headerView;
        View lineView;
        switch (id) {
            case 3:
                // Preparing dialog 3 starts the lookup for trackInfoItem. With no item, as
                // after a recreation that had none, the dialog is removed again on the next
                // handler turn.
                final AudioItem item = trackInfoItem;
                if (item != null) {
                    // Live streams are looked up by URL, unless that URL failed last time, in
                    // which case the dialog opens at once with no stream block.
                    if (item.type.isLiveStream()) {
                        if (isNewHtml(item.uri)) {
                            trackInfoItem = item;
                            ShoutcastInfoTask task = new ShoutcastInfoTask(new LoadCallback() {
                                @Override
                                public void onLoaded(ItemResult result) {
                                    showTrackInfo(item, result);
                                }

                                // A failed lookup marks the URL bad and shows the dialog as the
                                // branch below does.
                                @Override
                                public void onFailed(Exception e) {
                                    lastBadHtml = item.uri;
                                    showTrackInfo(item, ItemResult.empty());
                                }
                            });
                            // The task is stored so dialog cancellation or onDestroy can cancel
                            // it.
                            loadTask = task;
                            task.execute(item.uri);
                        } else {
                            showTrackInfo(item, ItemResult.empty());
                        }
                    } else {
                        // Other tracks read their embedded metadata. The callback sets the fields
                        // directly instead of through setTrackInfo, so artist, album and year can
                        // show.
                        trackInfoItem = item;
                        LoadCallback callback = new LoadCallback() {
                            @Override
                            public void onLoaded(ItemResult r) {
                                String title = r.getSongTitle(), album = r.getAlbum(), artist = r.getArtist(), year = r.getYear();
                                loadTask = null;
                                trackInfoItem = null;
                                removeDialog(3);
                                // Example: with an empty metadata title and a playlist title
                                // "Intro", the dialog shows "Intro".
                                trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                                trackInfoAlbum = album;
                                trackInfoArtist = artist;
                                trackInfoYear = year;
                                trackInfoShoutcast = "";
                                trackInfoDescription = item.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(2);
                            }

                            // A file that can't be read shows the playlist's title and
                            // description, as an asset that can't be opened does.
                            @Override
                            public void onFailed(Exception e) {
                                onLoaded(ItemResult.empty());
                            }
                        };
                        // Bundled assets are opened as an AssetFileDescriptor; anything else is
                        // passed to FileInfoTask as the URL string.
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            loadTask = task;
                            try {
                                String filePath = item.uri;
                                String folder = currentPlaylist != null ? currentPlaylist.folder : null;
                                // Asset tracks live under the playlist's audio folder when one is
                                // set; a null or empty folder, or no playlist yet (a dialog
                                // restored before it loads), uses the URL itself as the asset
                                // path.
                                if (folder != null && !"".equals(folder)) {
                                    filePath = folder + "/" + filePath;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(filePath);
                                task.execute(afd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                // Both fields are cleared so a recreated activity does not retry
                                // the open.
                                loadTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    // Show what is known about the track without its file metadata.
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            setTrackInfo(item, null);
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        } else {
                            FileInfoTask task = new FileInfoTask(callback);
                            loadTask = task;
                            task.execute(item.uri);
                        }
                    }
                } else if (handler != null) {
                    // The removal is posted rather than done inside onPrepareDialog, while the
                    // dialog is still being shown.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
                break;
            case 2:
                // Runs only while there is info to show. Each section's heading, divider and text
                // show only for a non-empty value, and an empty title becomes the no-title
                // placeholder.
                if (showingTrackInfo && trackInfoView != null) {
                    element = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (element != null) {
                        element.setText((trackInfoTitle != null &&
                                        trackInfoTitle.length() > 0) ?
                                trackInfoTitle :
                                (getString(R.string.track_has_no_title)));
                    }
                    // Artist, album, year, stream block and description each repeat this same
                    // heading, divider and text pattern.
                    headerView = trackInfoView.findViewById(R.id.artist_heading);
                    lineView = trackInfoView.findViewById(R.id.artist_line);
                    element = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (element != null) {
                            element.setText(trackInfoArtist);
                            element.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (element != null) {
                            element.setVisibility(View.GONE);
                        }
                    }
                    headerView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    element = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (element != null) {
                            element.setText(trackInfoAlbum);
                            element.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (element != null) {
                            element.setVisibility(View.GONE);
                        }
                    }
                    headerView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    element = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (element != null) {
                            element.setText(trackInfoYear);
                            element.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (element != null) {
                            element.setVisibility(View.GONE);
                        }
                    }
                    headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    element = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (element != null) {
                            element.setText(trackInfoShoutcast);
                            element.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (element != null) {
                            element.setVisibility(View.GONE);
                        }
                    }
                    headerView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    element = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (element != null) {
                            element.setText(trackInfoDescription);
                            element.setVisibility(View.VISIBLE);
                            final ScrollView scrollView =
                                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the text has been laid out
                                // and the ScrollView can reach the offset.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (element != null) {
                            element.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    // The base activity calls this to get the screen layout.
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    // Inflates the control bar, wires the buttons and list, restores the dialog and status fields,
    // and reads the auto-play extra. It then chooses the playlist source: if the manager is idle,
    // expandable lists are loaded and others are built in place; if the manager is busy, only the
    // flags are set and the spinner shown. Finally it sets the volume stream, the ad, the rotation
    // and the theme.
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio543869_activity_title);
        // The stub is swapped for the control bar layout before any of its buttons are looked up.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated view keeps the id declared in its own layout instead of
            // taking one from the stub.
            stub.setInflatedId(View.NO_ID);
            View result = stub.inflate();
            if (result == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton)
                    findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)
                    findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton btn = (ImageButton) findViewById(R.id.prev);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton) findViewById(R.id.next);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton) findViewById(R.id.indicator_repeat);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Tells RecyclerView that adapter changes do not change its own size, so it can skip a
        // full relayout on updates.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // A theme color already set is kept; -1 means it is still to be resolved.
        if (themeColor == -1) {
            themeColor = ColorUtils.getThemeColor(this);
        }

        // Becomes true when the info dialog was showing or a lookup was in flight before
        // recreation.
        boolean restoredInfo = false;
        if (savedInstanceState != null) {
            restoredInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoredInfo;
            // The bundle keys must match the ones written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem =
                    (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved lookup item counts as restored info, which makes the playlist load below use
            // a zero age limit.
            if (trackInfoItem != null) {
                restoredInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast =
                    savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription =
                    savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // The spinner is restored as pending, since the menu item does not exist yet.
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // AutoPlayTrack is read each time the activity is created; -1 means no track was
        // requested.
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // The manager is asked for work only when it is not already loading or expanding this
        // list; a busy manager will still answer through the receivers.
        if (!Audio543869_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistIsExpandable =
                    Playlist.isExpandable(
                            this,
                            R.array.Audio543869_track_types,
                            R.array.Audio543869_track_files);
            if (playlistIsExpandable) {
                needRefreshAction = true;
                // The max age is one day. 0 is passed instead when the info dialog was showing,
                // or a lookup was under way, before recreation.
                loadPlaylist(!showingTrackInfo && !restoredInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // A non-expandable list is built synchronously from the four resource arrays, with
                // the stored modes applied, and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio543869/playlist_985371_417767_543869";
                Playlist.PlaylistExpander withTracks = expander.addTracks(this,
                        R.array.Audio543869_track_files,
                        R.array.Audio543869_track_titles,
                        R.array.Audio543869_track_descriptions,
                        R.array.Audio543869_track_types);
                withTracks.expandMode = ExpandMode.AUTOMATIC;
                withTracks.shuffleMode = getShuffleMode();
                withTracks.repeatMode = getRepeatMode();
                withTracks.ownerClassName = getClass().getName();
                currentPlaylist = withTracks.build();
                refreshPlaylistView();
            }
        } else {
            // On a fresh start the flags are worked out from the resources; after recreation the
            // restored values are kept.
            if (savedInstanceState == null) {
                needRefreshAction = playlistIsExpandable =
                        Playlist.isExpandable(this,
                                R.array.Audio543869_track_types,
                                R.array.Audio543869_track_files);
            }
            // An expansion already running shows the spinner, and its PLAYLIST_EXPANDED broadcast
            // will stop it.
            if (Audio543869_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }
        // Routes the hardware volume keys to the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // The display rotation is recorded at creation.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 makes applyTheme take its colors from the toolbar theme until a swatch arrives.
        applyTheme(-1);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    // A color of -1 means no swatch, and the control bar background is left alone. The role color
    // is passed on, so -1 there makes applyTheme use the theme colors.
    @Override
    protected void onToolbarSwatchReady(int color, int roleColor) {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyTheme(roleColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    // Saves the scroll row and player state each time the screen loses focus.
    @Override
    protected void onPause() {
        super.onPause();
        savePosition();
        retainingConfig = false;
    }

    // On return to an expandable list it refreshes the ad and re-syncs with the manager's last
    // status. EXPANDED re-expands, SAVED reloads with the day limit, and any other status changes
    // nothing.
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistIsExpandable) {
            AdHelper.refresh();
            // The status read from the manager decides which request to send.
            PlaylistStatus status = Audio543869_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Same one-day limit as in onCreate.
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    // Writes the keys onCreate reads back. The dialog's scroll offset is captured only while the
    // dialog is showing, so an earlier offset is not saved otherwise.
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll is read from the live view, since trackInfoScrollY only updates here.
        if (showingTrackInfo && trackInfoView != null) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        outState.putString("StatusText", statusText);
    }

    // Binds the player with a START intent unless a bind is already pending or done, and binds the
    // cache service each time, since onStop unbinds it each time. It registers the four local
    // receivers and refreshes the controls, which show the stopped state until a service
    // connection is reported.
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // Marking the bind as pending first keeps a second onStart from binding again.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.ElnoBex.djmundur.alonalon.audio.action.START", null,
                    Audio543869.this, AudioService.class);
            intent.putExtra("com.ElnoBex.djmundur.alonalon.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }
        // The cache connection merges this screen's cache file and starts a sync when it connects.
        bindService(new Intent("com.ElnoBex.djmundur.alonalon.AudioCache.action.START", null,
                this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        // Each receiver is registered only when its field is null, which onStop resets.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ElnoBex.djmundur.alonalon.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.ElnoBex.djmundur.alonalon.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.ElnoBex.djmundur.alonalon.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.ElnoBex.djmundur.alonalon.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.ElnoBex.djmundur.alonalon.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (cacheReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ElnoBex.djmundur.alonalon.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.ElnoBex.djmundur.alonalon.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.ElnoBex.djmundur.alonalon.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.ElnoBex.djmundur.alonalon.AudioCache.broadcast.LOADED");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(cacheReceiver, intentFilter);
        }
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ElnoBex.djmundur.alonalon.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.ElnoBex.djmundur.alonalon.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ElnoBex.djmundur.alonalon.Audio543869.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.ElnoBex.djmundur.alonalon.Audio543869.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.ElnoBex.djmundur.alonalon.Audio543869.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.ElnoBex.djmundur.alonalon.Audio543869.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.ElnoBex.djmundur.alonalon.Audio543869.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        // Refreshes the controls right away, from whatever service reference the field still
        // holds.
        updateControls();
    }

    // Saves an expandable playlist unless the manager is busy with it, cancels the cache sync,
    // unbinds both services and unregisters every receiver. Cached views are dropped so the next
    // lookups find fresh ones, and the spinner stops.
    @Override
    protected void onStop() {
        super.onStop();
        // Saving is skipped while the manager is saving or expanding, since that work ends in its
        // own save.
        if (playlistIsExpandable) {
            if (!Audio543869_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        // Cancelling ends the sync loop early and suppresses its redraw.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // A bind still in flight, or one the service dropped, is undone too, so the next onStart
        // binds again.
        if (serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // The cache service is unbound each time, matching the bind done on each onStart.
        unbindService(cacheConnection);
        cacheServiceBound = false;
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // The cached views are dropped; setTrackTitle and updateControls look them up again.
        trackTitleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    // Reloads the content ad into the same layout slot used in onCreate.
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, layout);
    }

    // Pause and stop send their actions without a playlist check. Play hands currentPlaylist to
    // the service and plays its current index, or 0 without a playlist. Previous and next go to
    // the service when it plays this list, and otherwise move the local cursor and redraw. Repeat
    // cycles OFF, ONE_TRACK, ALL_TRACKS; shuffle toggles.
    @Override
    public void onClick(View v) {
        if (v != null) {
            Intent intent;
            switch (v.getId()) {
                // These actions apply to whatever the service is playing, even another playlist.
                case R.id.pause:
                    if (audioService != null) {
                        intent = new Intent(audioService.getPauseAction(),
                                null, Audio543869.this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                // The service receives this screen's list first, so play can switch it away from
                // another playlist.
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.errorCount = 0;
                        intent = new Intent(audioService.getPlayAction(),
                                null, Audio543869.this, audioService.getClass());
                        intent.putExtra("com.ElnoBex.djmundur.alonalon.extra.TRACK_INDEX",
                                currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0);
                        intent.putExtra("com.ElnoBex.djmundur.alonalon.extra.PLAYER_TYPE", 0);
                        startService(intent);
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        intent = new Intent(audioService.getStopAction(),
                                null, Audio543869.this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                // Without this playlist in the service, only the highlighted row moves, and
                // nothing starts playing.
                case R.id.prev:
                    if (isPlayingThisPlaylist()) {
                        intent = new Intent(audioService.getPreviousAction(),
                                null, Audio543869.this, audioService.getClass());
                        startService(intent);
                    } else {
                        if (currentPlaylist != null) {
                            currentPlaylist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.next:
                    if (isPlayingThisPlaylist()) {
                        intent = new Intent(audioService.getNextAction(),
                                null, Audio543869.this, audioService.getClass());
                        startService(intent);
                    } else {
                        if (currentPlaylist != null) {
                            currentPlaylist.next(AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                // Each tap moves to the next mode in the cycle and shows a toast naming it.
                case R.id.indicator_repeat:
                    RepeatMode repeatMode = getRepeatMode();
                    switch (repeatMode) {
                        case OFF:
                            setRepeatMode(RepeatMode.ONE_TRACK,
                                    getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(RepeatMode.ALL_TRACKS,
                                    getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(RepeatMode.OFF,
                                    getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                    break;
                // Any mode other than SEQUENTIAL counts as on, so a tap turns it off.
                case R.id.indicator_shuffle:
                    PlaylistOrder shuffleMode = getShuffleMode();
                    if (shuffleMode == PlaylistOrder.SEQUENTIAL) {
                        setShuffleMode(PlaylistOrder.SHUFFLE,
                                getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(PlaylistOrder.SEQUENTIAL,
                                getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                default:
                    break;
            }
        }
    }

    // Pins the share item to the bar when sharing is on and drops it otherwise. It keeps the
    // refresh item only when a refresh action is needed, starting any spinner that was pending. It
    // finishes through the base class's menu setup.
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.audio_list_options_menu, menu);
        // Both share calls set the same value.
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // refreshItem is stored so the spinner methods can reach it; without the action it is null
        // and the spinner only sets its flag.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshSpinner();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(mi, menu, false);
    }

    // Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
    // opens.
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                // Only SEQUENTIAL checks the off entry; any other mode checks on.
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == PlaylistOrder.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                // Modes other than ONE_TRACK and ALL_TRACKS leave the off entry checked.
                RepeatMode repeatMode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    // Handles the menu actions and hands anything unhandled to the superclass. Repeat entries need
    // a playlist, otherwise they fall through. Shuffle entries apply the mode and still report
    // unhandled, so the superclass also sees them.
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            // This entry only shows a toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                break;
            // The scroll row is saved before the expansion replaces the list.
            case R.id.refresh:
                savePosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Builds the share text from the service when it has a prepared track, otherwise from
            // the playlist's current item, and falls back to the theme label.
            case R.id.share:
                String msg = "";
                // A prepared service is used even when it plays another playlist. Its now-playing
                // text is skipped when it is the no-track placeholder, and a link URL is appended
                // after a space.
                if (audioService != null && audioService.isPrepared()) {
                    String currentTitle = audioService.getNowPlayingText();
                    if (currentTitle != null &&
                            currentTitle.length() > 0 &&
                            !currentTitle.equals(getString(R.string.no_track))) {
                        msg = getString(R.string.listening_to, currentTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isLink()) {
                        if (msg.length() > 0) {
                            msg += " ";
                        }
                        msg += audioItem.uri;
                    }
                } else {
                    // Without a current index there is no item, so msg stays empty and the
                    // fallback applies.
                    if (currentPlaylist != null &&
                            currentPlaylist.getCurrentIndex() != -1) {
                        AudioItem currentItem = currentPlaylist.getCurrentItem();
                        msg = getNowPlayingText(currentItem);
                    }
                }

                // Example: no current track gives the listening-to string around the theme label.
                if (msg.length() == 0) {
                    msg = getString(R.string.listening_to,
                            ColorUtils.getLabel(this, themeColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(intent);
                break;
            // The three repeat entries leave the mode unchanged when no playlist is loaded, and
            // report unhandled instead.
            case R.id.repeat_mode_off:
                if (currentPlaylist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (currentPlaylist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (currentPlaylist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            // handled stays false after applying the mode, so the superclass is also consulted.
            case R.id.shuffle_mode_off:
                setShuffleMode(PlaylistOrder.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(PlaylistOrder.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, Audio543869.this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            default:
                handled = false;
                break;
        }
        // Anything not handled here is offered to the superclass, and its answer is returned.
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                handled = true;
            }
        }
        return handled;
    }

    // Codes 1 to 3 come from requestSetSound. On a grant the sound is set for the stored track
    // index; a denial does nothing. Other codes go to the superclass.
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;
            case 2: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;
            case 3: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
            }
            break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared after every result, including codes passed to the
        // superclass.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    // Stores the request, explains why, and on OK opens the system screen for allowing this app to
    // modify settings, with request code 50. onActivityResult continues from there.
    private void requestWriteSettings(final int type, final int index) {
        pendingRequestCode = type;
        pendingTrackIndex = index;
        String prompt = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener =
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // As in requestSetSound, any button other than OK clears the pending
                        // request.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.ElnoBex.djmundur.alonalon"));
                                // The answer arrives in onActivityResult under request code 50.
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

        DialogInterface.OnCancelListener cancelListener =
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };

        showConfirmDialog(prompt, listener, cancelListener);
    }

    // After the settings screen returns, a granted write permission continues with the stored
    // request through requestSetSound, which may still ask for storage permission. Otherwise the
    // request is dropped.
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        switch (requestCode) {
            case 50:
                // The pair is checked again because it may have been cleared while the settings
                // screen was open.
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 &&
                            pendingTrackIndex != -1) {
                        requestSetSound(pendingRequestCode,
                                pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
            default:
                break;
        }
        // Every result, including code 50, is also passed to the superclass.
        super.onActivityResult(requestCode, resultCode, data);
    }

    // Asks the shared navigation helper with the "material" style argument.
    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    // Cancels any metadata lookup and clears its item, stops the blink timer and drops the service
    // reference before the base class tears down.
    @Override
    protected void onDestroy() {
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        trackInfoItem = null;
        // A blink timer left running by a pause would tick on and hold this activity.
        blinkTimer.stop();
        // The reference is released so the destroyed screen no longer points at the service.
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    // The parent screens are named by a string array resource.
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(
                R.array.activity_000_classes);
    }

    // The analytics title is the same string used for the toolbar title in onCreate.
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio543869_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

}
