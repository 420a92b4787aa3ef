/*
 * Runs the audio player screen: a RecyclerView of tracks plus play, pause, previous, next, shuffle
 * and repeat controls that drive a bound AudioService. onStart binds the playback and cache
 * services and registers four local broadcast receivers, and onStop saves an expandable playlist,
 * cancels the cache check and undoes those binds and registrations. The playlist is built straight
 * from resource arrays when it is not expandable. Otherwise it arrives from the playlist manager
 * service, whose loaded, expanded and error broadcasts replace the playlist field, push it to the
 * playback service and redraw the rows. Row context menus carry the row index as item ID and
 * branch on the group ID to play, pause, stop, restart, cache, share, show track info, or set the
 * track as a sound after the permission checks. Shuffle and repeat modes are kept in shared
 * preferences and mirrored into the local and service playlists.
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

import java.io.File;
import java.io.IOException;

/**
 * Implements the button click listener and the adapter's row click and row context menu callbacks,
 * so refreshList builds the adapter with this activity passed three times.
 */
public class Audio543872 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener,
        PlaylistAdapter.OnTrackContextMenuListener
{
    /**
     * Request codes for the storage permission. While a request is pending the same value sits in
     * ringtoneRequest, and onRequestPermissionsResult maps each code back to a RingtoneManager
     * type.
     */
    private static final int PERMISSION_REQUEST_SET_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int PERMISSION_REQUEST_SET_ALARM_SOUND = 3;
    /**
     * Request code for the system write-settings screen. onActivityResult matches it to resume the
     * pending sound request.
     */
    private static final int REQUEST_CODE_MANAGE_WRITE = 50;

    /**
     * The menu constants are used as context menu group IDs, while the item ID carries the track
     * index (see onCreateTrackContextMenu). onContextItemSelected switches on the group, so the values
     * must stay distinct from each other. They live in a different namespace from the permission
     * codes, though some values coincide.
     */
    private static final int MENU_RINGTONE = 1;
    private static final int MENU_NOTIFICATION_SOUND = 2;
    private static final int MENU_ALARM_SOUND = 3;
    private static final int MENU_SHARE_AUDIO = 4;
    private static final int MENU_TRACK_INFO = 6;
    private static final int MENU_STREAM = 11;
    private static final int MENU_DOWNLOAD = 12;
    private static final int MENU_CANCEL_DOWNLOAD = 13;
    /**
     * MENU_PLAY and MENU_PLAY_LIVE_STREAM share one handler in onContextItemSelected. The latter
     * is added as the Resume entry when the row is the paused current track.
     */
    private static final int MENU_PLAY = 14;
    private static final int MENU_PLAY_LIVE_STREAM = 15;
    private static final int MENU_PAUSE_AUDIO = 16;
    private static final int MENU_STOP_AUDIO = 17;
    private static final int MENU_RESET = 18;
    private static final int MENU_DELETE = 19;

    /**
     * IDs of the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
     * DIALOG_GETTING_TRACK_INFO shows a spinner while a lookup runs. showTrackInfo then removes it
     * and shows DIALOG_TRACK_INFO.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Keys in the file returned by getPrefs. The stored values are enum names, read back with
     * valueOf.
     */
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    /**
     * Keys for the instance-state Bundle, written in onSaveInstanceState and read back in
     * onCreate.
     */
    private static final String LAST_BAD_URL = "LastBad7Html";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String PROGRESS_PENDING = "StartProgressWhenActionReady";
    private static final String NEEDS_REFRESH = "NeedRefreshAction";
    private static final String STATUS_TEXT = "StatusText";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

    /**
     * Decides whether the parent activity can be reached.
     */
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

    /**
     * The toolbar swatch color used for the music controls background.
     */
    private int toolbarColor;

    /**
     * The status text.
     */
    private String statusText;

    /**
     * The music service.
     */
    private AudioService audioService;

    /**
     * Receiver for broadcasts from the audio service.
     */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * True if the cache service is bound.
     */
    private boolean cacheBound;

    /**
     * The audio cache service.
     */
    private AudioCacheService audioCacheService;

    /**
     * Receiver for broadcasts from the audio cache service.
     */
    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * Receiver for ringtone results.
     */
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Receiver for playlist manager broadcasts.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Local broadcast manager used to register the receivers.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Task that checks the cache state of the playlist items.
     */
    private LoadCacheTask loadCacheTask;

    /**
     * Track information view, used to avoid recreating while dialog is showing.
     */
    private View trackInfoView;

    /**
     * The scroll position of the track information view. Used when restoring instance.
     */
    int trackInfoScrollY;

    /**
     * The title for the selected track.
     */
    String trackInfoTitle;

    /**
     * The album for the selected track.
     */
    String trackInfoAlbum;

    /**
     * The artist for the selected track.
     */
    String trackInfoArtist;

    /**
     * The year for the selected track.
     */
    String trackInfoYear;

    /**
     * The shoutcast metadata for the selected track.
     */
    String trackInfoShoutcast;

    /**
     * The description for the selected track.
     */
    String trackInfoDescription;

    /**
     * The track whose information is being looked up.
     */
    AudioItem trackInfoItem;

    /**
     * Async task for getting track information.
     */
    TrackInfoLoader infoTask;

    /**
     * The last URL whose metadata lookup failed.
     */
    volatile String lastBadUrl;

    /**
     * True if the playlist can be reloaded.
     */
    private boolean playlistExpandable;

    /**
     * Flag to start playing the first track once the playlist and service are ready.
     */
    private boolean pendingAutoPlay;

    /**
     * True while the activity is retaining its instance on configuration change.
     */
    private boolean retainingInstance;

    /**
     * The list view.
     */
    protected RecyclerView recyclerView;

    /**
     * The list layout manager.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * The refresh item on the menu.
     */
    private MenuItem refreshMenuItem;

    /**
     * Show progress for playlist refresh.
     */
    private boolean progressActive;

    /**
     * Flag to show refresh menu item.
     */
    private boolean needsRefresh;

    /**
     * True while the track information dialog is shown.
     */
    boolean showingTrackInfo;

    /**
     * The playlist.
     */
    private Playlist playlist;

    /**
     * Cache refresh waiting for the cache service.
     */
    private AudioCacheControl pendingRefresh;

    /**
     * The player type.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * The seek bar.
     */
    private SeekBar seekBar;

    /**
     * The current time view.
     */
    private TextView currentTimeView;

    /**
     * The total time view.
     */
    private TextView totalTimeView;

    /**
     * The track title view.
     */
    private TextView trackTitleView;

    /**
     * Button to start playback.
     */
    private ImageButton playButton;

    /**
     * Button to pause playback.
     */
    private ImageButton pauseButton;

    /**
     * The theme color.
     */
    int themeColor = -1;

    /**
     * The pending permission request code.
     */
    private int ringtoneRequest = -1;

    /**
     * The track position for the pending permission request.
     */
    private int pendingTrackIndex = -1;

    /**
     * The Toast used to notify, reused for each message.
     */
    private Toast toast = null;

    /**
     * The color used when button is enabled/selected.
     */
    private int selectedColor = 0xdfffffff;

    /**
     * The color used when button is disabled.
     */
    private int indicatorColor = 0xdfffffff;

    /**
     * True if service is bound.
     */
    private boolean serviceBound = false;

    /**
     * True if the service is being bound.
     */
    private boolean serviceBinding = false;

    /**
     * Can the track be set as ring tone?
     */
    private boolean ringtoneEnabled = true;

    /**
     * Can the track be set as notification sound?
     */
    private boolean notificationEnabled = true;

    /**
     * Can the track be set as alarm sound?
     */
    private boolean alarmEnabled = true;

    /**
     * Can the track be shared?
     */
    private boolean shareEnabled = true;

    /**
     * Show Share menu item?
     */
    private boolean showShareAction = true;

    /**
     * Time view blinking indicator.
     */
    private boolean blinkVisible = false;

    /**
     * The Handler.
     */
    private final Handler handler = new Handler();

    /**
     * The display rotation at creation.
     */
    private int displayRotation = -1;

    /**
     * Track to start playback on load.
     */
    private int autoPlayTrack = -1;

    /**
     * Binding callbacks for the playback service. On connect, the service's playlist is adopted
     * when it is the same playlist; if the service holds none, this activity's playlist is handed
     * to it. Any requested autoplay track then starts.
     */
    private ServiceConnection playbackConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // The service instance comes through the binder's reference. Every later step tests
            // audioService for null before using it.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // Controls are redrawn first, so the seek bar, times and play/pause buttons reflect
            // the service before the playlists are reconciled.
            updateControls();
            // A paused track of this playlist starts the time view blinking, the same reaction the
            // Paused broadcast triggers in AudioServiceReceiver.
            if (audioService != null && isPlayingCurrent() &&
                    audioService.getState() == AudioService.PlaybackState.Paused)
            {
                if (blinkHelper != null)
                {
                    blinkHelper.start();
                }
            }

            if (playlist != null && audioService != null)
            {
                // Does the service have a playlist?
                Playlist servicePlaylist = audioService.getPlaylist();

                // A non-empty service playlist that is the same playlist wins, so the service
                // keeps its current index and state. A non-empty playlist that differs is left
                // alone, and this activity keeps its own.
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        // Both sides now refer to the service's object, so index or mode changes
                        // made through either are shared.
                        playlist = servicePlaylist;
                        // errorCount is reset and auto resume turned off whenever a playlist is
                        // handed over or adopted. The same pair precedes the play requests in
                        // playTrack and the context menu.
                        audioService.errorCount = 0;
                        audioService.setAutoResume(false);

                        // Since the recycler has been created already we may need to update it.
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistAdapter != null)
                        {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    // An empty or absent service playlist is replaced by this activity's playlist.
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setAutoResume(false);
                }

                // An explicit AutoPlayTrack from the launching intent takes priority over
                // pendingAutoPlay, which would start row 0. Both are cleared afterwards so the
                // start happens only once.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                }
                else if (pendingAutoPlay)
                {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }

            // The indicators are drawn from the saved preferences, since getShuffleMode and
            // getRepeatMode read preferences before asking the playlist or service.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the bound flag is cleared. audioService keeps its last reference and
            // serviceBinding stays true, so onStop still unbinds.
            serviceBound = false;
        }
    };

    /**
     * Binding callbacks for the cache service. Each connect points the service at the shared cache
     * file, merges in the activity-specific file, and starts a LoadCacheTask that reconciles the
     * rows' cache states.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            // Make sure we are using the right file.
            audioCacheService.setCurrentFile("audio_cache.dat");
            // Merge the values of the old file into the current one and delete it.
            audioCacheService.mergeAndDelete("Audio543872_cache.dat");
            // The cache check starts here as well as in refreshList because it needs both the
            // playlist and audioCacheService, and either may be ready first. Without one of them
            // the task changes nothing.
            loadCacheTask = new LoadCacheTask();
            loadCacheTask.activity = Audio543872.this;
            loadCacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // Any cache refresh waiting on this connection is dropped along with it.
            cacheBound = false;
            pendingRefresh = null;
        }
    };

    /**
     * Makes the current time view blink.
     */
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable()
    {
        // Each tick flips the current time view between visible and invisible, and blinkVisible
        // holds the state for the next tick. resetBlink stops the timer and forces the view
        // visible again.
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Runnable to update the seek bar positions on the currently playing item.
     */
    private Runnable progressUpdater = new Runnable()
    {
        // Polls the service once a second while it plays. A position of -1 shows 0:00. The
        // runnable reposts itself only while isPlaying() is true, so the loop ends on its own
        // after a pause or stop.
        @Override
        public final void run()
        {
            if (audioService != null && seekBar != null)
            {
                int pos = audioService.getCurrentPosition();

                if (pos != -1)
                {
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormat.format(pos));
                }
                else
                {
                    seekBar.setProgress(pos);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying())
                {
                    // Note that we call ourselves again
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Build a label for the playlist track item (the title, artist, album, and year) used when sharing a track.
     *
     * @param item
     *         The AudioItem to build the label from.
     *
     * @return A string to display describing the track.
     */
    private String buildTrackLabel(AudioItem item)
    {
        // Example: title Song, artist A, no album, year 1999 gives Song (A, 1999). A link item
        // then appends a space and its URI, and the whole text is placed in the listening_to
        // string.
        String displayText = "";
        if (item != null)
        {
            String title = item.title;

            if (title != null && title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // The parenthesis is added only when at least one of artist, album or year is
                // non-empty. The present ones are joined by a comma and a space in that order, so
                // album only gives Song (B).
                if (hasArtist || hasAlbum || hasYear)
                {
                    String details = title + " (";

                    if (hasArtist)
                    {
                        details += artist;
                        if (hasAlbum)
                        {
                            details += ", " + album;
                        }
                        if (hasYear)
                        {
                            details += ", " + year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        details += album;
                        if (hasYear)
                        {
                            details += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        details += year;
                    }
                    details += ")";
                    title = details;
                }
                displayText = title;
                // Link items put their URI after the label, separated by a single space.
                if (item.isLink())
                {
                    if (displayText.length() > 0)
                    {
                        displayText += " ";
                    }
                    displayText += item.uri;
                }
            }
            else
            {
                // A null item, or one with neither title nor URL, leaves displayText empty. It is
                // then returned empty, so the caller falls back to the app label.
                String text = item.uri;

                if (text != null && text.length() > 0)
                {
                    displayText = item.uri;
                }
            }
        }
        // Non-empty text is formatted into listening_to. Empty text stays empty, so callers can
        // test its length and fall back to the app label.
        return displayText.length() > 0 ? getString(R.string.listening_to, displayText) : "";
    }

    /**
     * Called once write-settings is allowed. It checks the storage permission and either sets the
     * sound at once or defers to onRequestPermissionsResult. type is one of the PERMISSION_REQUEST
     * codes and doubles as the permission request code; position is the playlist index.
     * ringtoneRequest and pendingTrackIndex are stored first, so every later path can read or
     * clear them.
     */
    private void setRingtoneOrSound(int type, int position)
    {
        // Store request information.
        ringtoneRequest = type;
        pendingTrackIndex = position;

        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED)
        {
            // When the platform says a rationale is due, a confirm dialog asks first. OK issues
            // the request with the stored code; Cancel, any other button or a dismissal clears the
            // pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio543872.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        ringtoneRequest);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Clear the request.
                                ringtoneRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        ringtoneRequest = -1;
                        pendingTrackIndex = -1;
                    }
                });
                return;
            }
            // The fields stay set until onRequestPermissionsResult, which reads pendingTrackIndex for the
            // track and then clears both.
            ActivityCompat.requestPermissions(this,
                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
            return;
        }

        // Permission has been granted. Start the operation.
        switch (type)
        {
            // Each request code maps to its RingtoneManager type. An unknown code falls to default
            // and only clears the pending fields.
            case PERMISSION_REQUEST_SET_RINGTONE:
                setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                break;

            case PERMISSION_REQUEST_SET_NOTIFICATION_SOUND:
                setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case PERMISSION_REQUEST_SET_ALARM_SOUND:
                setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }

        // Clear the request.
        ringtoneRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Ask the playlist manager to load the saved playlist.
     *
     * @param maxAgeMillis
     *         The maximum age in milliseconds before playlist expiry.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        // Starts the playlist manager with the load action, the JSON file name and a maximum age.
        // Its answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in PlaylistManagerReceiver,
        // and the latter leads to expandPlaylist.
        Intent loadIntent = new Intent("com.ElnoBex.djmundur.alonalon.Audio543872.PlaylistManager.action.LOAD", null,
                this, Audio543872_PlaylistManager.class);

        loadIntent.putExtra("com.ElnoBex.djmundur.alonalon.PlaylistManager.extra.FILENAME", "Audio543872_playlist.json");
        loadIntent.putExtra("com.ElnoBex.djmundur.alonalon.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Show information about the selected track.
     *
     * @param item
     *         The track selected.
     * @param result
     *         The stream metadata, if any.
     */
    void showTrackInfo(final AudioItem item, final ItemResult result)
    {
        // Clears the lookup state at once, so onSaveInstanceState no longer records a lookup in
        // progress. The dialog work is posted to the activity's handler, so it runs on the main
        // loop even when a lookup task calls back. The fields are filled before showDialog because
        // onPrepareDialog reads them.
        infoTask = null;
        trackInfoItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // Stream details are built only for a stream result, not for null, tags or
                    // ItemResult.empty(). The text is the status, then the current listeners
                    // against the limit, peak, maximum and bitrate. Lines are joined by the
                    // platform line separator, with no separator after the last.
                    if (result != null && result.isStream())
                    {
                        String newline = System.getProperty("line.separator");
                        // Example: item title Radio and song title Tune give Radio, two line
                        // separators, then Tune. An empty song title leaves only the item title.
                        trackInfoTitle = result.getSongTitle().length() > 0 ?
                                item.title + newline + newline + result.getSongTitle() : item.title;
                        // A nonzero status reads as online and zero as offline.
                        String sStatus = getString(result.status != 0 ? R.string.metadata_status_online :
                                R.string.metadata_status_offline);

                        // Start with the status
                        String sc = sStatus + newline;

                        // Create the current listeners label.
                        sc += getString(R.string.metadata_current_listeners,
                                result.currentListeners, result.uniqueListeners) + newline;

                        // Create the peak listeners label.
                        sc += getString(R.string.metadata_peak_listeners, result.peakListeners) + newline;

                        // Create the maximum listeners label.
                        sc += getString(R.string.metadata_max_listeners, result.maxListeners) + newline;

                        // Create the bitrate label.
                        sc += getString(R.string.metadata_bitrate, result.bitrate);

                        trackInfoShoutcast = sc;
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are always emptied here, so onPrepareDialog hides
                    // those rows. Only the title, stream details and description can appear.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A newly shown dialog starts at the top. A restored one keeps the offset read
                    // back in onCreate, because this method is not called on restore.
                    trackInfoScrollY = 0;

                    // showingTrackInfo must be true before showDialog, since onPrepareDialog
                    // returns without filling the view while it is false.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewBadUrl(item.uri);
                }
            });
        }
    }

    /**
     * The track info callbacks call these three: the lookup is over, a new track starts at the top,
     * and the dialog needs nothing more before it is shown.
     */
    static void clearTrackInfoLoading(Audio543872 activity)
    {
        activity.infoTask = null;
        activity.trackInfoItem = null;
    }

    static void refreshTrackInfo(Audio543872 activity)
    {
        activity.trackInfoScrollY = 0;
    }

    static void prepareTrackInfoDialog(Audio543872 activity)
    {
    }

    /**
     * Tints the shuffle button: SHUFFLE gets the selected color, while SEQUENTIAL and any other
     * value get the indicator color. SEQUENTIAL and the default branch also reset the icon;
     * SHUFFLE keeps the icon already set.
     */
    private void updateShuffleIndicator(Playlist.PlaylistOrder shuffleOrder)
    {
        ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (indicatorShuffle != null)
        {
            int color;

            switch (shuffleOrder)
            {
                case SEQUENTIAL:
                    indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = indicatorColor;
                    break;

                case SHUFFLE:
                    color = selectedColor;
                    break;

                default:
                    indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorShuffle.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicatorShuffle.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the order to the local playlist and, when bound, to the service's playlist. It then
     * redraws the button, saves the choice and shows the message. The service copy is shuffled on
     * its own only when there is no local playlist or matches() reports it differs from the local
     * one.
     */
    private void setShuffleMode(Playlist.PlaylistOrder playlistOrder, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = playlistOrder;

            if (playlistOrder == Playlist.PlaylistOrder.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;

        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = playlistOrder;
            if (playlistOrder == Playlist.PlaylistOrder.SHUFFLE && (playlist == null || !servicePlaylist.matches(playlist)))
            {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(playlistOrder);

        // Save the state for next time.
        SharedPreferences prefs = getPrefs();

        // commit() writes synchronously, and getShuffleMode reads this key on its next call.
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString(PREF_PLAYLIST_MODE, playlistOrder.name());
                editor.commit();
            }
        }
        // If a message exists, show it.
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * OFF shows the plain repeat icon in the indicator color. ONE_TRACK shows the repeat-one icon
     * and ALL_TRACKS the plain icon, both in the selected color. Unknown values get the plain icon
     * in the indicator color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);

        if (indicatorRepeat != null)
        {
            int color;

            switch (repeatMode)
            {
                case OFF:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = indicatorColor;
                    break;

                case ONE_TRACK:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = selectedColor;
                    break;

                case ALL_TRACKS:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = selectedColor;
                    break;

                default:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicatorRepeat.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The repeat mode goes to the service through its setter and is written straight onto the
     * local playlist, then saved and announced like the shuffle mode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        // Save the state for next time.
        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString(PREF_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * One listener serves both buttons, so callers switch on the button constant. The cancel
     * listener covers back press or touch outside, which press no button.
     */
    private void showConfirmDialog(String question, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(question)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only while the service plays and holds
     * this activity's playlist. Both buttons are looked up once and cached in fields.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        boolean playOn = isPlaying && isPlayingCurrent();
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (playOn)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (playOn)
            {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Check that a cached file exists on the storage.
     *
     * @param fileName
     *         The name of the cached file.
     *
     * @return True if the file exists.
     */
    private boolean isCachedFileAvailable(String fileName)
    {
        // False while the cache service is unbound or the name is null or empty. Otherwise the
        // file at the service's cache path for that name must exist.
        return audioCacheService != null && fileName != null && fileName.length() > 0 &&
                new File(audioCacheService.getCachePath(fileName)).exists();
    }

    /**
     * True for a non-null URL other than the last one whose stream lookup failed. onPrepareDialog
     * uses it to avoid querying a failing stream twice.
     */
    private boolean isNewBadUrl(String badUrl)
    {
        return badUrl != null && !badUrl.equals(lastBadUrl);
    }

    /**
     * Stores the pending request, then asks for confirmation before opening the system
     * write-settings page for this package. The result returns through onActivityResult with
     * REQUEST_CODE_MANAGE_WRITE, which rechecks canWriteSettings and resumes through
     * setRingtoneOrSound.
     */
    private void requestWriteSettingsPermission(int type, int position)
    {
        // Store request information.
        ringtoneRequest = type;
        pendingTrackIndex = position;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        // ACTION_MANAGE_WRITE_SETTINGS takes a package URI so the system opens the
                        // page for this app.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

                        intent.setData(Uri.parse("package:com.ElnoBex.djmundur.alonalon"));
                        startActivityForResult(intent, REQUEST_CODE_MANAGE_WRITE);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // Clear the request.
                        ringtoneRequest = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
                ringtoneRequest = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Sync the active playlist to the active service.
     */
    private void syncPlaylist()
    {
        // Hands this activity's playlist object to the service while keeping the service's current
        // track. When the service holds a playlist that is neither matching nor the same playlist,
        // it returns without touching the service. When the service holds none, the playlist is
        // handed over directly.
        if (audioService != null && playlist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null)
            {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist))
                {
                    if (!servicePlaylist.isSamePlaylist(playlist))
                    {
                        return;
                    }
                    // Make sure both are on the same track.
                    int trackIndex = servicePlaylist.getCurrentIndex();

                    // The service playlist's index is used only when its item equals the service's
                    // current item. Otherwise the current item is searched in the local playlist,
                    // first by item, then by URI. Example: an item that indexOf misses but whose
                    // URI is listed is found by indexOfUri.
                    if (trackIndex == -1 ||
                            !AudioItem.areEqual(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem()))
                    {
                        AudioItem currentTrack = audioService.getCurrentItem();

                        if (currentTrack != null)
                        {
                            // Find the current track in the playlist, by item or else by URL.
                            trackIndex = playlist.indexOf(currentTrack);
                            if (trackIndex == -1)
                            {
                                trackIndex = playlist.indexOfUri(currentTrack.uri);
                            }
                        }
                        else
                        {
                            trackIndex = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the local current index unchanged.
                    if (playlist.isValidIndex(trackIndex))
                    {
                        playlist.setCurrentIndex(trackIndex);
                    }
                }
                // The local playlist takes the service's playback state, so savePlaylistState
                // records it.
                playlist.playerState = audioService.getState();
            }
            // From here the service holds this activity's object, so later index changes made here
            // are seen by the service.
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
        }
    }

    /**
     * One Toast is created lazily and reused for each message instead of creating another toast.
     * Null or empty messages are ignored.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Sets selectedColor from the argument, or from the toolbar theme when it is -1.
     * indicatorColor becomes the theme's secondary color, or selectedColor without a theme, and
     * then every control is tinted. onCreate calls it with -1, and onToolbarSwatchReady with the
     * swatch text color.
     */
    private void applyThemeColors(int textColor)
    {
        // With -1, the selected color comes from the toolbar theme. If the theme attribute does
        // not resolve (0), selectedColor keeps its previous value, initially 0xdfffffff (white
        // with alpha 0xDF).
        if (textColor == -1)
        {
            // The theme provides the selected (text or icon) color.
            int tid = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

            if (tid != 0)
            {
                selectedColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, tid));
            }
        }
        else
        {
            selectedColor = textColor;
        }
        // The indicator color is either the text color or a secondary color from the theme.
        indicatorColor = selectedColor;
        // Without a toolbar theme the indicator color equals the selected color, so active and
        // inactive indicators look alike.
        int tid = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

        if (tid != 0)
        {
            indicatorColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, tid), selectedColor);
        }

        ImageView imageView;

        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null)
        {
            imageView.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null)
        {
            imageView.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(selectedColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(selectedColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null)
        {
            imageView.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null)
        {
            imageView.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat start in the indicator color. updateShuffleIndicator and
        // updateRepeatIndicator switch them to selectedColor when active.
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null)
        {
            imageView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            imageView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null)
        {
            textView.setTextColor(selectedColor);
        }
    }

    /**
     * Set the track as ringtone, notification or alarm sound.
     *
     * @param index
     *         The index of the item whose audio should be set.
     * @param ringtoneType
     *         The type of ringtone or sound to set.
     */
    private void setAsRingtone(int index, int ringtoneType)
    {
        // The checks run in order: storage mounted, playlist present, index valid, not a live
        // stream, and a phone radio for TYPE_RINGTONE. Each failure shows a long toast and stops.
        // On success SetRingtoneService gets the item, the playlist folder and the type.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;

                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        // Live streams cannot be used as sounds.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Ringtones are refused on devices without a phone radio. Notification and
                    // alarm sounds are still allowed there.
                    if (!isTelephonyAvailable() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.ElnoBex.djmundur.alonalon.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.ElnoBex.djmundur.alonalon.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.ElnoBex.djmundur.alonalon.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        // External storage is not available.
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * The total time view is looked up once and cached. onStop does not clear this cache, unlike
     * trackTitleView and seekBar.
     */
    private void setTotalTime(String text)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(text);
        }
    }

    /**
     * Sets the local current index, then asks the service to play that index through its play
     * action, binding first when not bound. The item comes from the adapter, so nothing plays
     * before refreshList has created it or when the item or service is missing; the local index is
     * still moved.
     */
    private void playTrack(int trackIndex)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;

        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
            audioService.setAutoResume(false);
            // The action string comes from the service instance, so the same code serves whichever
            // service class is bound.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.ElnoBex.djmundur.alonalon.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // With the cached title view cleared, the next updateControls finds it null and, once
            // the track is prepared, replaces the title with the now-playing text.
            trackTitleView = null;

            // Binding with the same intent lets onServiceConnected reconcile the playlists and
            // redraw the controls. When already bound, the controls are redrawn at once.
            if (!serviceBound)
            {
                // Bind to the service.
                serviceBinding = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateControls();
        }
    }

    /**
     * currentTimeView is cached after its first lookup. The blink timer and resetBlink test the
     * same field, so neither acts until the time has been set once.
     */
    private void setCurrentTime(String text)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    /**
     * Always returns audio_event.
     */
    private static String buildEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its label for toasts. Any other value throws
     * IllegalArgumentException, so callers pass only the three types.
     */
    private String getTypeLabel(int stype)
    {
        int labelId;

        switch (stype)
        {
            case RingtoneManager.TYPE_RINGTONE:
                labelId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                labelId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                labelId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + stype);
        }
        return getString(labelId);
    }

    /**
     * Set the status text.
     *
     * @param text
     *         The status text to show.
     */
    private void setTrackTitle(String text)
    {
        // statusText is kept even when the view is absent, so onSaveInstanceState can store it and
        // later checks can compare it against no_track.
        statusText = text;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(text);
        }
    }

    /**
     * Ask the playlist manager to expand the playlist from the resources.
     */
    private void expandPlaylist()
    {
        // Builds a playlist description with path, modes and owner, but adds no tracks here, and
        // places it in the manager's slot. It then starts the expand action with the resource
        // array IDs for files, titles, descriptions and types. The manager saves after expanding
        // and answers with PLAYLIST_EXPANDED, which hides the spinner shown here.
        Intent playlistIntent = new Intent(
                "com.ElnoBex.djmundur.alonalon.Audio543872.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio543872_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Audio543872/playlist_985371_417767_543872";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        // The manager's static current-playlist slot is shared; PlaylistManagerReceiver reads the
        // result back through getCurrentPlaylist.
        Audio543872_PlaylistManager.setCurrentPlaylist(builder.build());
        playlistIntent.putExtra("com.ElnoBex.djmundur.alonalon.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio543872_track_files);
        playlistIntent.putExtra("com.ElnoBex.djmundur.alonalon.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio543872_track_titles);
        playlistIntent.putExtra("com.ElnoBex.djmundur.alonalon.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio543872_track_descriptions);
        playlistIntent.putExtra("com.ElnoBex.djmundur.alonalon.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio543872_track_types);
        playlistIntent.putExtra("com.ElnoBex.djmundur.alonalon.PlaylistManager.extra.FILENAME", "Audio543872_playlist.json");
        playlistIntent.putExtra("com.ElnoBex.djmundur.alonalon.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(playlistIntent);
        // Initiate progress bar on action button.
        showRefreshProgress();
    }

    /**
     * Puts the playlist into the list, creating the adapter on the first call, and starts a cache
     * check. It then restores the saved scroll row and, when the service is bound, consumes any
     * autoplay request. Returns at once while the list view does not exist.
     */
    private void refreshList()
    {
        if (recyclerView == null)
        {
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio543872));
        }
        else
        {
            // Have the adapter update the list.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        // Each refresh starts a new cache check and keeps it in loadCacheTask, the task onStop
        // cancels.
        loadCacheTask = new LoadCacheTask();
        loadCacheTask.activity = this;
        loadCacheTask.execute();

        // Restore the saved scroll position.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            // listIndex is written by savePlaylistState. Row 0 is used when nothing is saved.
            int index = prefs.getInt("listIndex", 0);

            if (this.layoutManager != null)
            {
                this.layoutManager.scrollToPosition(index);
            }
        }
        // Start playing if the service is ready.
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                // Precedence makes this !isStopped() || (isPaused() && !isSamePlaylist): play when
                // the service is not stopped, or when it is paused on another playlist. A service
                // reporting isStopped() and not isPaused() starts nothing, yet the request is
                // still cleared.
                if (!audioService.isStopped() || audioService.isPaused() && !isSamePlaylist)
                {
                    playTrack(autoPlayTrack);
                }
                // Clear the autoplay directive.
                autoPlayTrack = -1;
            }
            else
            {
                // Without a pending request nothing more happens. pendingAutoPlay is cleared only
                // after a start has been tried.
                if (!pendingAutoPlay)
                {
                    return;
                }
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (!audioService.isStopped() || audioService.isPaused() && !isSamePlaylist)
                {
                    playTrack(0);
                }
            }
            // Clear request.
            pendingAutoPlay = false;
        }
    }

    /**
     * A named file, separate from the per-activity file that getPreferences gives for the scroll
     * row and player state.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.ElnoBex.djmundur.alonalon.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Preferences take priority over the playlist and the service. OFF is used when the key is
     * absent, and the stored text must be a current RepeatMode name for valueOf. The playlist and
     * service fallbacks apply only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode repeatMode = prefs != null ?
                Playlist.RepeatMode.valueOf(prefs.getString(
                        PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()))
                : null;

        if (repeatMode == null)
        {
            repeatMode = playlist != null ? playlist.repeatMode :
                    (audioService != null ?
                            audioService.getRepeatMode() :
                            Playlist.RepeatMode.OFF);
        }
        return repeatMode;
    }

    /**
     * Same order as getRepeatMode: the saved name first, SEQUENTIAL when the key is absent, and
     * the playlist or service only when getPrefs returns null.
     */
    private Playlist.PlaylistOrder getShuffleMode()
    {
        SharedPreferences prefs = getPrefs();
        Playlist.PlaylistOrder shuffleMode = prefs != null ?
                Playlist.PlaylistOrder.valueOf(prefs.getString(PREF_PLAYLIST_MODE, Playlist.PlaylistOrder.SEQUENTIAL.name()))
                : null;

        if (shuffleMode == null)
        {
            shuffleMode = playlist != null ? playlist.shuffleMode :
                    (audioService != null ? audioService.getShuffleMode() : Playlist.PlaylistOrder.SEQUENTIAL);
        }
        return shuffleMode;
    }

    /**
     * Saves the first fully visible row, or 0 when no row is fully visible, into this activity's
     * private preferences. With a playlist it also saves the player state and current index.
     * Called from onPause and before a manual refresh.
     */
    private void savePlaylistState()
    {
        if (layoutManager != null)
        {
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (firstVisiblePosition == -1)
            {
                firstVisiblePosition = 0;
            }
            // Save the position in the list and the player state.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null)
            {
                SharedPreferences.Editor edit = prefs.edit();

                if (edit != null)
                {
                    edit.putInt("listIndex", firstVisiblePosition);
                    if (playlist != null)
                    {
                        edit.putString("playerState", playlist.playerState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * True only while the service is bound and holds the same playlist as this activity. Most UI
     * updates and every service broadcast are ignored otherwise.
     */
    private boolean isPlayingCurrent()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * From API 23 (M), write-settings is a special permission checked with
     * Settings.System.canWrite. Earlier versions grant it through the manifest, so true is
     * returned.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean isTelephonyAvailable()
    {
        // Determine whether the device has a phone.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        // A missing TelephonyManager counts as available; only PHONE_TYPE_NONE reports no phone.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void showRefreshProgress()
    {
        // If the menu item does not exist yet, progressActive remembers the request, and
        // onCreateOptionsMenu shows the spinner once it finds the item. Otherwise the spinner
        // layout replaces the item's icon at once and the flag stays false.
        progressActive = refreshMenuItem == null;
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
        }
    }

    /**
     * Removing the action view brings back the normal refresh icon. The pending flag is cleared
     * either way.
     */
    private void hideRefreshProgress()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressActive = false;
    }

    /**
     * Redraws the control bar from the service. When it plays this playlist, the seek bar is
     * enabled and set to the duration and position, times and title are filled, polling starts
     * while playing, and a seek listener is attached. Otherwise everything resets to no_track and
     * 0:00 and the rows are redrawn. Nothing happens when the layout has no seek bar.
     */
    private void updateControls()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isPlayingCurrent())
            {
                seekBar.setEnabled(true);
                if (audioService.isPrepared())
                {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when no view is cached or it still shows
                    // no_track, so a title or error set by a broadcast is kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    String text;
                    int pos = audioService.getCurrentPosition();

                    if (pos != -1)
                    {
                        seekBar.setProgress(pos);
                        text = TimeFormat.format(pos);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        text = "0:00";
                    }
                    setCurrentTime(text);
                    pos = audioService.getDuration();
                    setTotalTime(pos != -1 ? TimeFormat.format(pos) : "0:00");
                    // Keep the seek bar updated while playing.
                    if (audioService.isPlaying())
                    {
                        // Starts the once-a-second progressUpdater loop, which keeps reposting
                        // itself while the service plays.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener()
                        {
                            @Override
                            public final void onProgressChanged(SeekBar seekBar2, int progress, boolean fromUser)
                            {
                                // Only user drags seek, and only while the service plays this
                                // playlist. The time label follows the thumb in either case.
                                if (fromUser && audioService != null)
                                {
                                    if (isPlayingCurrent())
                                    {
                                        audioService.seekTo(progress);
                                    }
                                    setCurrentTime(TimeFormat.format(progress));
                                }
                            }

                            @Override
                            public final void onStartTrackingTouch(SeekBar seekBar2)
                            {
                            }

                            @Override
                            public final void onStopTrackingTouch(SeekBar seekBar2)
                            {
                            }
                        });

                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }

            // Seeking is disabled and the display reset while no track of this playlist is
            // playing.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);

            updatePlayPauseButtons(false);

            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            resetBlink();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();

            if (adapter != null)
            {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Puts the playlist into the manager's shared slot, then starts the save action with the same
     * JSON file name the load action reads.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.ElnoBex.djmundur.alonalon.Audio543872.PlaylistManager.action.SAVE", null,
                this, Audio543872_PlaylistManager.class);
        intent.putExtra("com.ElnoBex.djmundur.alonalon.PlaylistManager.extra.FILENAME", "Audio543872_playlist.json");
        Audio543872_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stop the blinking and show the current time.
     */
    private void resetBlink()
    {
        // Both the timer and the view must exist. The view is forced visible because the timer may
        // have stopped during an invisible phase.
        if (blinkHelper != null && currentTimeView != null)
        {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onTrackClick(int index)
    {
        // Negative indices are ignored; any other index plays through playTrack.
        if (index < 0)
        {
            return;
        }
        playTrack(index);
        buildEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the row menu. Every entry uses its action constant as group ID and the row index as
     * item ID, which onContextItemSelected reads back. The ringtone entry also needs a phone
     * radio, while the sound and share entries depend only on their flags. Cache entries follow
     * the row's cache state, and player entries follow its playback state.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index)
    {
        if (playlist == null || !playlist.isValidIndex(index))
        {
            return;
        }

        AudioItem item = playlist.getItem(index);

        if (item != null)
        {
            menu.setHeaderTitle(item.title);
            menu.add(MENU_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneEnabled && isTelephonyAvailable())
        {
            menu.add(MENU_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled)
        {
            menu.add(MENU_NOTIFICATION_SOUND, index, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled)
        {
            menu.add(MENU_ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled)
        {
            menu.add(MENU_SHARE_AUDIO, index, 0, R.string.audio_context_menu_share);
        }

        // The cache items (11, 12, 13, 19) by the track's cache state, and the player items (14 to 18) by its play state.
        if (item != null && item.isDownloadable() && !item.type.isLiveStream())
        {
            // Without a bound cache service the entries are chosen from CacheItem.empty().
            // Otherwise a downloaded item offers removal, a queued or downloading one offers
            // cancel, and any other offers download-and-play and download.
            CacheItem cacheItem = audioCacheService != null ? audioCacheService.getCacheItem(item.uri) : CacheItem.empty();
            if (cacheItem.downloaded)
            {
                menu.add(MENU_DELETE, index, 0, R.string.audio_context_menu_remove_from_cache);
            }
            else if (cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING)
            {
                menu.add(MENU_CANCEL_DOWNLOAD, index, 0, R.string.audio_context_menu_cancel_download);
            }
            else
            {
                menu.add(MENU_STREAM, index, 0, R.string.audio_context_menu_download_and_play);
                menu.add(MENU_DOWNLOAD, index, 0, R.string.audio_context_menu_download);
            }
        }
        // Only the current index of the playlist the service holds reports a real state; every
        // other row counts as Stopped and gets Play. Example: with the service paused on row 3,
        // row 3 gets Resume, Stop and Restart, and row 4 gets Play.
        AudioService.PlaybackState state = isPlayingCurrent() && playlist.isCurrentIndex(index) ?
                audioService.getState() : AudioService.PlaybackState.Stopped;
        if (state == AudioService.PlaybackState.Stopped)
        {
            menu.add(MENU_PLAY, index, 0, R.string.audio_context_menu_play);
        }
        else
        {
            if (state == AudioService.PlaybackState.Paused)
            {
                menu.add(MENU_PLAY_LIVE_STREAM, index, 0, R.string.audio_context_menu_resume);
            }
            else
            {
                menu.add(MENU_PAUSE_AUDIO, index, 0, R.string.audio_context_menu_pause);
            }
            menu.add(MENU_STOP_AUDIO, index, 0, R.string.audio_context_menu_stop);
            menu.add(MENU_RESET, index, 0, R.string.audio_context_menu_restart);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio543872_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Parent activity class names come from the activity_000_classes string array resource.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Delegates to the shared static NavigationHelper, passing the fixed name material.
     */
    @Override
    protected boolean isParentReachable()
    {
        return navigationHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * On return from the write-settings page, a granted permission with a pending request resumes
     * in setRingtoneOrSound, which may still ask for storage access. A refusal drops the pending
     * request. Every request code, this one included, is also passed to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == REQUEST_CODE_MANAGE_WRITE)
        {
            if (canWriteSettings())
            {
                // Permission has been granted, set the pending ringtone.
                if (ringtoneRequest != -1 && pendingTrackIndex != -1)
                {
                    setRingtoneOrSound(ringtoneRequest, pendingTrackIndex);
                }
            }
            else
            {
                // Clear pending request.
                ringtoneRequest = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Dispatches the control bar buttons by view ID. Previous and next go through the service only
     * while it plays this playlist. Otherwise they move the local index and redraw the rows
     * without starting playback, or show a toast when there is no playlist.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null)
        {
            return;
        }
        Intent intent;
        int id = view.getId();

        if (id == R.id.play)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.errorCount = 0;

                intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Play hands over this playlist and asks for its current index, or index 0 when
                // there is no playlist.
                intent.putExtra("com.ElnoBex.djmundur.alonalon.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.ElnoBex.djmundur.alonalon.extra.PLAYER_TYPE", 0);
                startService(intent);
                buildEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.prev)
        {
            // While the service plays another playlist, previous only moves the local selection,
            // and the redraw marks the new current row.
            if (isPlayingCurrent())
            {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null)
            {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next)
        {
            if (isPlayingCurrent())
            {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null)
            {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            // Toggle the shuffle state. This also sets the state in the playlist.
            if (getShuffleMode() == Playlist.PlaylistOrder.SEQUENTIAL)
            {
                setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat)
        {
            // Cycle the repeat state.
            switch (getRepeatMode())
            {
                // The repeat cycle is OFF, ONE_TRACK, ALL_TRACKS, then OFF again, and each step
                // shows its message.
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Handles a row menu choice, with the item ID as row index and the group ID as action. Most
     * cases return true even when their preconditions fail, so the event is consumed. Track info
     * and the disabled sound and share branches break to the final return true; unknown groups go
     * to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int trackId = item.getItemId();

        // Do nothing on the header.
        if (trackId != -1)
        {
            int segment = item.getGroupId();
            Intent intent;

            switch (segment)
            {
                case MENU_TRACK_INFO:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(trackId);
                        if (audioItem != null)
                        {
                            audioItem.type.isLiveStream();
                            // Only the item is recorded here. The lookup itself starts in
                            // onPrepareDialog for DIALOG_GETTING_TRACK_INFO, which reads
                            // trackInfoItem.
                            trackInfoItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;

                // Each sound case takes the write-settings path when that permission is missing.
                // Both paths store the type and row, and both end in setRingtoneOrSound or the
                // permission result handlers.
                case MENU_RINGTONE:
                    if (ringtoneEnabled)
                    {
                        if (canWriteSettings())
                        {
                            setRingtoneOrSound(PERMISSION_REQUEST_SET_RINGTONE, trackId);
                        }
                        else
                        {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_SET_RINGTONE, trackId);
                        }
                        return true;
                    }
                    break;

                case MENU_NOTIFICATION_SOUND:
                    if (notificationEnabled)
                    {
                        if (canWriteSettings())
                        {
                            setRingtoneOrSound(PERMISSION_REQUEST_SET_NOTIFICATION_SOUND, trackId);
                        }
                        else
                        {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_SET_NOTIFICATION_SOUND, trackId);
                        }
                        return true;
                    }
                    break;

                case MENU_ALARM_SOUND:
                    if (alarmEnabled)
                    {
                        if (canWriteSettings())
                        {
                            setRingtoneOrSound(PERMISSION_REQUEST_SET_ALARM_SOUND, trackId);
                        }
                        else
                        {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_SET_ALARM_SOUND, trackId);
                        }
                        return true;
                    }
                    break;

                case MENU_SHARE_AUDIO:
                    if (shareEnabled)
                    {
                        intent = null;
                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(trackId);
                            if (audioItem != null)
                            {
                                // An empty label falls back to listening_to filled with
                                // ColorUtils.getLabel for the theme color.
                                String label = buildTrackLabel(audioItem);
                                String text = label.length() == 0 ?
                                        getString(R.string.listening_to, ColorUtils.getLabel(this, themeColor)) :
                                        label;
                                // Launch an application to share the text.
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null)
                        {
                            startActivity(intent);
                            return true;
                        }
                    }
                    break;

                // Downloads the file and hands the cache service a PendingIntent that plays this
                // row once it is cached. The play intent carries the track index, player type,
                // playlist ID, the manager's action prefix, the title when non-empty, and a second
                // PendingIntent wrapping the manager's load intent for the same JSON file.
                case MENU_STREAM:
                {
                    // Download the item and start playing it once it is cached.
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(trackId);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                        {
                            // Extras do not make PendingIntents distinct, so each one gets a fresh
                            // request code. This keeps one row's play intent from being matched to
                            // another's.
                            int pendingIntentId = IdGenerator.nextId();
                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;
                            Intent playIntent = new Intent("com.ElnoBex.djmundur.alonalon.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.ElnoBex.djmundur.alonalon.extra.TRACK_INDEX", trackId);
                            playIntent.putExtra("com.ElnoBex.djmundur.alonalon.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null)
                            {
                                playIntent.putExtra("com.ElnoBex.djmundur.alonalon.extra.PLAYLIST_ID",
                                        currentPlaylist.id);
                            }
                            playIntent.putExtra("com.ElnoBex.djmundur.alonalon.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio543872_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty())
                            {
                                playIntent.putExtra("com.ElnoBex.djmundur.alonalon.extra.TITLE", title);
                            }
                            // The service loads the saved playlist with this intent.
                            Intent loadIntent = Audio543872_PlaylistManager.createLoadIntent(this,
                                    "Audio543872_playlist.json");
                            playIntent.putExtra("com.ElnoBex.djmundur.alonalon.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                            PendingIntent intentAutoPlay = PendingIntent.getService(this, pendingIntentId, playIntent, 0);
                            // A null PendingIntent shows a toast and consumes the event without
                            // downloading.
                            if (intentAutoPlay == null)
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                                return true;
                            }
                            // A bound cache service is called directly. Otherwise the download
                            // action is started as a service intent with the same URI, the
                            // autoplay flag and the PendingIntent.
                            if (audioCacheService != null)
                            {
                                audioCacheService.downloadFile(audioItem.uri, false, true, intentAutoPlay);
                            }
                            else
                            {
                                intent = new Intent("com.ElnoBex.djmundur.alonalon.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ElnoBex.djmundur.alonalon.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.ElnoBex.djmundur.alonalon.extra.AUTOPLAY", true);
                                intent.putExtra("com.ElnoBex.djmundur.alonalon.extra.AUTOPLAY_INTENT", intentAutoPlay);
                                startService(intent);
                            }
                            buildEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    return true;
                }

                // A plain download without autoplay, made by direct call when bound or by service
                // intent otherwise. Live and non-downloadable items are ignored.
                case MENU_DOWNLOAD:
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(trackId);
                        // Only download items that can be cached.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.download(audioItem.uri);
                                return true;
                            }
                            intent = new Intent("com.ElnoBex.djmundur.alonalon.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ElnoBex.djmundur.alonalon.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.ElnoBex.djmundur.alonalon.extra.AUTOPLAY", false);
                            startService(intent);
                            return true;
                        }
                    }
                    return true;
                }

                case MENU_CANCEL_DOWNLOAD:
                {
                    // Cancel needs a bound cache service; without one nothing happens.
                    if (playlist != null && audioCacheService != null)
                    {
                        AudioItem audioItem = playlist.getItem(trackId);
                        if (audioItem != null)
                        {
                            audioCacheService.cancelDownload(audioItem.uri);
                            return true;
                        }
                    }
                    return true;
                }

                case MENU_PLAY:
                case MENU_PLAY_LIVE_STREAM:
                    playTrack(trackId);
                    buildEventName();
                    getActivityTitleForAnalytics();
                    return true;

                case MENU_PAUSE_AUDIO:
                    // Pause is sent only when the service holds this playlist and the row index is
                    // valid. The row itself need not be the current track.
                    if (audioService != null && playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isValidIndex(trackId))
                    {
                        audioService.errorCount = 0;
                        audioService.setAutoResume(false);

                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                    return true;

                case MENU_STOP_AUDIO:
                    // Stop follows the same rule as pause: this playlist in the service and a
                    // valid row index.
                    if (audioService != null && playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isValidIndex(trackId))
                    {
                        audioService.errorCount = 0;
                        audioService.setAutoResume(false);

                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                    return true;

                // Restart rewinds the service to 0 when it holds this playlist and the row is
                // valid. It also clears the row's saved cache progress whenever the cache service
                // is bound, and redraws the rows if either happened.
                case MENU_RESET:
                {
                    boolean reset = false;

                    if (audioService != null && playlist != null)
                    {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isValidIndex(trackId))
                        {
                            audioService.errorCount = 0;
                            audioService.setAutoResume(false);

                            // Reset the seek position so that the track plays from the start.
                            audioService.seekTo(0);
                            reset = true;
                        }
                        if (audioCacheService != null)
                        {
                            audioCacheService.setItemProgress(playlist.getUri(trackId), 0);
                            reset = true;
                        }
                        if (reset)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    return true;
                }

                case MENU_DELETE:
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(trackId);
                        if (audioItem != null)
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                                return true;
                            }
                            intent = new Intent("com.ElnoBex.djmundur.alonalon.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ElnoBex.djmundur.alonalon.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                            return true;
                        }
                    }
                    return true;
                }

                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Inflates the control bar, wires the buttons, sets up the list and restores dialog and
     * refresh state. The playlist then comes from the manager when expandable and no load or
     * expand is running, or is built directly from resources when not expandable. Binding and
     * receiver registration happen later in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio543872_activity_title);

        // Set up the music controls.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);

        if (musicControls != null)
        {
            // The music controls stub is inflated before the buttons are looked up, since they
            // live inside it. setInflatedId(View.NO_ID) lets the inflated root keep the ID
            // from its own layout.
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);

            if (musicControls.inflate() == null)
            {
                musicControls.setVisibility(View.GONE);
            }
        }
        // Add button listeners.
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);

        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);

        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleIndicatorButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleIndicatorButton != null)
        {
            shuffleIndicatorButton.setOnClickListener(this);
        }
        ImageButton repeatIndicatorButton = (ImageButton) findViewById(R.id.indicator_repeat);

        if (repeatIndicatorButton != null)
        {
            repeatIndicatorButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        // The layout manager is kept in a field so savePlaylistState and refreshList can read and
        // set the scroll row.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // themeColor starts at -1 and is set once from the theme here.
        if (themeColor == -1)
        {
            themeColor = ColorUtils.getThemeColor(this);
        }

        boolean isTrackInfoDialogBeingReloaded = false;

        if (savedInstanceState != null)
        {
            // A non-null GETTING_TRACK_INFO item means a lookup was in progress when the state was
            // saved. It also makes the playlist load below use a maximum age of 0.
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);

            lastBadUrl = savedInstanceState.getString(LAST_BAD_URL);

            // The track information lookup being reloaded.
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (trackInfoItem != null)
            {
                isTrackInfoDialogBeingReloaded = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

            // Restore the status text.
            statusText = savedInstanceState.getString(STATUS_TEXT);
            // The saved status text is shown again before any service connects. updateControls may
            // replace it.
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            progressActive = savedInstanceState.getBoolean(PROGRESS_PENDING);
            needsRefresh = savedInstanceState.getBoolean(NEEDS_REFRESH);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }

        Intent intent = getIntent();

        // The launching intent may name a track to start, with -1 meaning none. onServiceConnected
        // or refreshList starts it once both the playlist and the service exist.
        if (intent != null)
        {
            // Track to play on creation.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Nothing in this class sets pendingAutoPlay to true, so only autoPlayTrack can start
        // playback automatically.
        pendingAutoPlay = false;

        // While the manager is already loading or expanding, no new request is made, and its
        // broadcast delivers the playlist. In that case expandability is recomputed only on a
        // fresh start, because a restored state carries it.
        if (!Audio543872_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable =
                    Playlist.isExpandable(this, R.array.Audio543872_track_types, R.array.Audio543872_track_files);

            if (playlistExpandable)
            {
                needsRefresh = true;

                // The maximum age is 0 while a track info dialog is shown or being reloaded, and
                // one day otherwise.
                loadPlaylist(showingTrackInfo || isTrackInfoDialogBeingReloaded ? 0L : DateUtils.DAY_IN_MILLIS);
            }
            else
            {
                // Create the playlist from the resources.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Audio543872/playlist_985371_417767_543872";
                // A non-expandable playlist is built synchronously from the four resource arrays
                // and shown at once.
                Playlist.PlaylistExpander resourceBuilder = builder.addTracks(this,
                        R.array.Audio543872_track_files,
                        R.array.Audio543872_track_titles,
                        R.array.Audio543872_track_descriptions,
                        R.array.Audio543872_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshList();
            }
        }
        else
        {
            if (savedInstanceState == null)
            {
                playlistExpandable =
                        Playlist.isExpandable(this, R.array.Audio543872_track_types,
                                R.array.Audio543872_track_files);

                needsRefresh = playlistExpandable;
            }

            // A running expansion shows the spinner. Before the menu exists, showRefreshProgress
            // only sets progressActive.
            if (Audio543872_PlaylistManager.isExpanding(this))
            {
                // Initiate progress bar on action button.
                showRefreshProgress();
            }
        }

        // Control the volume with the hardware volume buttons.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        // Set the default color to the theme color.
        applyThemeColors(-1);
    }

    /**
     * Managed dialogs. The info view is inflated once and kept in trackInfoView for
     * onPrepareDialog and onSaveInstanceState. Closing the dialog by OK or cancel clears
     * showingTrackInfo, so it is not shown again after a restore.
     */
    @Override
    @SuppressWarnings("deprecation")
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case DIALOG_TRACK_INFO:
                // Create the track info view once. The fields are updated in onPrepareDialog.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int whichButton)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        }).create();

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling the spinner stops the running lookup and removes the dialog, so the
                // next request builds a fresh one. With no task running, the dialog is only
                // dismissed.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        // Cancel the task, clear the item, and delete the dialog.
                        if (infoTask != null)
                        {
                            infoTask.cancel(true);
                            infoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return dialog;

            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * The refresh item is kept only when needsRefresh is set. Its reference lets
     * showRefreshProgress and hideRefreshProgress swap in the spinner, and a progress request made
     * before the menu existed is applied here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction)
        {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // If we can reload the playlist, then we need a Refresh menu item.
        if (needsRefresh)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressActive)
            {
                showRefreshProgress();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy()
    {
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }

        trackInfoItem = null;
        // A blink timer left running by a pause would tick on and hold this activity.
        blinkHelper.stop();
        // Only the service reference is dropped here; the binding itself is undone in onStop.
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles toolbar items, and a false result falls through to the superclass. The shuffle items
     * apply the mode yet report false, so the superclass also sees them. goto_current_track only
     * shows the no_current_track toast.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        Intent intent;
        boolean result;
        switch (item.getItemId())
        {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;

            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                buildEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;

            case R.id.repeat_mode_all:
                result = false;
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_off:
                result = false;
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_single:
                result = false;
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;

            case R.id.share:
            {
                // The shared text prefers the service's now-playing text while it is prepared,
                // skipping no_track, plus the URI of a link item. Failing that it uses the current
                // playlist item's label, and failing that listening_to with the app label.
                String listener = "";
                if (audioService != null && audioService.isPrepared())
                {
                    String title = audioService.getNowPlayingText();

                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                    {
                        listener = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isLink())
                    {
                        if (listener.length() > 0)
                        {
                            listener += " ";
                        }
                        listener += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    listener = buildTrackLabel(playlist.getCurrentItem());
                }

                String text = listener.length() == 0 ?
                        getString(R.string.listening_to, ColorUtils.getLabel(this, themeColor)) : listener;
                // Launch an application to share the text we found.
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                result = true;
            }
            break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, null);
                result = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, null);
                result = false;
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                result = true;
                break;

            default:
                result = false;
                break;
        }

        if (!result)
        {
            if (super.onOptionsItemSelected(item))
            {
                return true;
            }
            return false;
        }
        return true;
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // The scroll row and player state are saved on every pause. retainingInstance is reset
        // here and set again only in onRetainCustomNonConfigurationInstance.
        savePlaylistState();
        retainingInstance = false;
    }

    /**
     * For the info dialog, fills the cached view from the trackInfo fields. The title falls back
     * to track_has_no_title, and artist, album, year, stream details and description each show
     * their heading, line and text only when non-empty. For the spinner, starts the lookup for
     * trackInfoItem, whose callbacks end in showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case DIALOG_TRACK_INFO:
                // Returns when the dialog is prepared while it is not meant to show, or before its
                // view exists.
                if (!showingTrackInfo || trackInfoView == null)
                {
                    return;
                }

                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (titleText != null)
                {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle :
                            getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null)
                    {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null)
                    {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null)
                    {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null)
                    {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null)
                        {
                            // Restore the scroll position.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null)
                    {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                break;

            case DIALOG_GETTING_TRACK_INFO:
                // A final local copy is captured by the callbacks, because showTrackInfo clears
                // trackInfoItem before the dialog is built.
                final AudioItem item = trackInfoItem;

                if (item != null)
                {
                    // Live streams are queried for stream metadata.
                    if (item.type.isLiveStream())
                    {
                        // One metadata request per bad URL is enough.
                        if (!isNewBadUrl(item.uri))
                        {
                            showTrackInfo(item, ItemResult.empty());
                            return;
                        }

                        trackInfoItem = item;
                        // Success shows the stream details. Failure stores the URL in lastBadUrl,
                        // so the next request for it skips the query.
                        LoadCallback liveListener = new LoadCallback()
                        {
                            @Override
                            public void onLoaded(ItemResult result)
                            {
                                showTrackInfo(item, result);
                            }

                            @Override
                            public void onFailed(Exception e)
                            {
                                // The URL is not asked again.
                                lastBadUrl = item.uri;
                                showTrackInfo(item, ItemResult.empty());
                            }
                        };
                        ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(liveListener);
                        // infoTask holds the running task, so cancelling the spinner or destroying
                        // the activity can cancel it.
                        infoTask = shoutcastTask;
                        shoutcastTask.execute(item.uri);
                        return;
                    }

                    trackInfoItem = item;
                    // Assets and files share one callback pair. A failure shows the dialog without
                    // metadata, and the URL is not stored as bad.
                    LoadCallback itemResultListener = new LoadCallback()
                    {
                        @Override
                        public void onLoaded(ItemResult result)
                        {
                            showTrackInfo(item, result);
                        }

                        @Override
                        public void onFailed(Exception e)
                        {
                            showTrackInfo(item, ItemResult.empty());
                        }
                    };

                    if (item.isAsset())
                    {
                        AssetInfoTask assetTask = new AssetInfoTask(itemResultListener);
                        infoTask = assetTask;
                        try
                        {
                            String assetName = item.uri;
                            String folder = (playlist != null) ? playlist.folder : null;

                            // The asset lies in the playlist folder, if there is one. A dialog
                            // restored before the playlist is loaded has none.
                            if (folder != null && !"".equals(folder))
                            {
                                assetName = folder + "/" + assetName;
                            }
                            // openFd needs an asset stored uncompressed; a missing or compressed
                            // asset raises the IOException handled below.
                            assetTask.execute(getAssets().openFd(assetName));
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                            infoTask = null;
                            trackInfoItem = null;

                            // Still show the item.
                            if (handler != null)
                            {
                                // The dialog still opens with empty metadata, posted through the
                                // handler like the task callbacks.
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        showTrackInfo(item, ItemResult.empty());
                                    }
                                });
                            }
                        }
                        return;
                    }

                    // Any item that is neither a live stream nor an asset is read from its URI as
                    // a file.
                    FileInfoTask fileTask = new FileInfoTask(itemResultListener);
                    infoTask = fileTask;
                    fileTask.execute(item.uri);
                }
                else if (handler != null)
                {
                    // With no item to look up, the spinner is removed through the handler rather
                    // than during its own preparation.
                    handler.post(new Runnable()
                    {
                        @Override
                        public final void run()
                        {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
                break;

            default:
                break;
        }
    }

    /**
     * Checks the submenu entries that match the saved shuffle and repeat modes each time the menu
     * is shown. Any repeat mode other than ALL_TRACKS and ONE_TRACK checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);

        if (shuffleModeItem != null)
        {
            SubMenu sub = shuffleModeItem.getSubMenu();

            if (sub != null)
            {
                int shuffleMenuId = getShuffleMode() == Playlist.PlaylistOrder.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem modeItem = sub.findItem(shuffleMenuId);

                if (modeItem != null)
                {
                    modeItem.setChecked(true);
                }
            }
        }
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);

        if (repeatModeItem != null)
        {
            SubMenu sub = repeatModeItem.getSubMenu();

            if (sub != null)
            {
                int repeatMenuId;
                Playlist.RepeatMode repeatMode = getRepeatMode();

                switch (repeatMode)
                {
                    case ALL_TRACKS:
                        repeatMenuId = R.id.repeat_mode_all;
                        break;

                    case ONE_TRACK:
                        repeatMenuId = R.id.repeat_mode_single;
                        break;

                    default:
                        repeatMenuId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem modeItem = sub.findItem(repeatMenuId);

                if (modeItem != null)
                {
                    modeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            // pendingTrackIndex holds the track position stored by setRingtoneOrSound. The request is
            // cleared after any result, granted or not.
            case PERMISSION_REQUEST_SET_RINGTONE:
                // An empty grantResults array, which the platform gives when the request is
                // interrupted, counts as denied.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case PERMISSION_REQUEST_SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case PERMISSION_REQUEST_SET_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Clear the request.
        ringtoneRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Returning to an expandable playlist: a status of EXPANDED runs the expansion again, and
     * SAVED reloads with a one-day maximum age. Any other status does nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdHelper.refresh();

            // If we can refresh the playlist, see if we should.
            PlaylistStatus status = Audio543872_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Keep track of whether we are retaining the activity for future use.
     *
     * @return The instance to retain.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog and refresh state that onCreate restores. A lookup still running is stored
     * as its item. The info dialog's live scroll offset is captured only while that dialog shows,
     * so otherwise the key is absent and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Keep track if the track information is still loading.
        if (trackInfoItem != null)
        {
            outState.putParcelable(GETTING_TRACK_INFO, trackInfoItem);
        }

        outState.putString(LAST_BAD_URL, lastBadUrl);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        // Keep track of where the user is scrolling, if the dialog is showing.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(PROGRESS_PENDING, progressActive);
        outState.putBoolean(NEEDS_REFRESH, needsRefresh);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    /**
     * Reads the player type and binds the playback service unless it is bound or binding. It
     * always binds the cache service and registers each of the four local receivers not yet
     * registered, then redraws the controls. onStop undoes each bind and registration made here.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            Intent intent = new Intent("com.ElnoBex.djmundur.alonalon.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.ElnoBex.djmundur.alonalon.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start, and onStop unbinds it unconditionally, so the
        // two calls stay paired.
        bindService(new Intent("com.ElnoBex.djmundur.alonalon.AudioCache.action.START", null, this, AudioCacheService.class),
                cacheConnection, Context.BIND_AUTO_CREATE);
        if (audioServiceReceiver == null)
        {
            // Playback broadcasts for state, now-playing text, position, track change and error,
            // all handled by AudioServiceReceiver.
            IntentFilter filter = new IntentFilter("com.ElnoBex.djmundur.alonalon.broadcast.STATE_CHANGED");
            filter.addAction("com.ElnoBex.djmundur.alonalon.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ElnoBex.djmundur.alonalon.broadcast.POSITION_CHANGED");
            filter.addAction("com.ElnoBex.djmundur.alonalon.broadcast.TRACK_CHANGED");
            filter.addAction("com.ElnoBex.djmundur.alonalon.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (cacheReceiver == null)
        {
            // Cache broadcasts for status change, downloaded, deleted and loaded. Each one only
            // redraws the rows.
            IntentFilter filter = new IntentFilter("com.ElnoBex.djmundur.alonalon.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.ElnoBex.djmundur.alonalon.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.ElnoBex.djmundur.alonalon.AudioCache.broadcast.DELETED");
            filter.addAction("com.ElnoBex.djmundur.alonalon.AudioCache.broadcast.LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, filter);
        }
        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.ElnoBex.djmundur.alonalon.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ElnoBex.djmundur.alonalon.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null)
        {
            // Playlist manager broadcasts for loaded, not loaded, saved, expanded and error,
            // handled by PlaylistManagerReceiver.
            IntentFilter filter = new IntentFilter("com.ElnoBex.djmundur.alonalon.Audio543872.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ElnoBex.djmundur.alonalon.Audio543872.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ElnoBex.djmundur.alonalon.Audio543872.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ElnoBex.djmundur.alonalon.Audio543872.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ElnoBex.djmundur.alonalon.Audio543872.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // The controls are drawn at once. Until onServiceConnected redraws them, they show the
        // idle state.
        updateControls();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // If the list is currently being saved or expanded, it is not saved here.
        if (playlistExpandable && !Audio543872_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        // A running cache check is cancelled, so its result is discarded instead of redrawing the
        // list.
        if (loadCacheTask != null)
        {
            loadCacheTask.cancel(true);
            loadCacheTask = null;
        }

        // A bind still pending, or one the service dropped, is undone too.
        if (serviceBinding)
        {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        unbindService(cacheConnection);
        cacheBound = false;

        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (cacheReceiver != null)
        {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // These cached views are cleared so the next start looks them up again; the time views
        // stay cached.
        trackTitleView = null;
        seekBar = null;

        hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor)
    {
        // A swatch of -1 leaves the control bar background as it is. The text color is still
        // applied, and -1 there selects the theme color.
        if (swatchColor != -1)
        {
            toolbarColor = swatchColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null)
            {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        // audio_main supplies the views looked up in onCreate: the music_controls stub, the
        // recycler and the content ad container.
        setContentView(R.layout.audio_main);
    }

    /**
     * Receiver for the results of the ringtone service.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.ElnoBex.djmundur.alonalon.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.ElnoBex.djmundur.alonalon.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * The BroadcastReceiver looking for broadcasts from the Playlist Manager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        /**
         * Loaded and expanded broadcasts both take the manager's current playlist, reapply the
         * saved modes, sync it to the service and redraw. Loaded also saves it back and restarts
         * the blink for a paused track, while expanded hides the refresh spinner. NOT_LOADED
         * starts an expansion, and an expanding error hides the spinner.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.ElnoBex.djmundur.alonalon.Audio543872.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the playlist field is replaced, so it compares the service with
                // the old playlist. It is true when the service holds no playlist or the same one.
                boolean playingPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // The modes are read from preferences before the field changes, then overwrite
                // whatever the loaded playlist carried.
                Playlist.RepeatMode mode = getRepeatMode();
                Playlist.PlaylistOrder shuffle = getShuffleMode();
                Playlist loadedPlaylist = Audio543872_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = mode;
                    playlist.shuffleMode = shuffle;
                    // Sync the playlist to the service.
                    syncPlaylist();

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The loaded playlist is written back through the manager.
                    savePlaylist();

                    if (playingPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                    updateControls();
                    if (audioService != null && isPlayingCurrent() &&
                            audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinkHelper != null)
                        {
                            blinkHelper.start();
                        }
                    }
                }
                return;
            }
            if ("com.ElnoBex.djmundur.alonalon.Audio543872.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // Expand the playlist.
                expandPlaylist();
                return;
            }
            if ("com.ElnoBex.djmundur.alonalon.Audio543872.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean playingPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode mode = getRepeatMode();
                Playlist.PlaylistOrder shuffle = getShuffleMode();
                Playlist expandedPlaylist = Audio543872_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null)
                {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = mode;
                    playlist.shuffleMode = shuffle;
                    // Sync the playlist to the service.
                    syncPlaylist();

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (playingPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }

                // Hide progress, since the expansion is done.
                hideRefreshProgress();
                return;
            }
            // PLAYLIST_SAVED takes no action here; only ERROR reaches the status switch.
            if (!"com.ElnoBex.djmundur.alonalon.Audio543872.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) &&
                    "com.ElnoBex.djmundur.alonalon.Audio543872.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // There was an error saving, loading, or expanding the playlist.
                String s = intent.getStringExtra("com.ElnoBex.djmundur.alonalon.PlaylistManager.extra.STATUS");
                if (s != null)
                {
                    // valueOf needs the STATUS extra to hold a PlaylistStatus name.
                    PlaylistStatus status = PlaylistStatus.valueOf(s);

                    switch (status)
                    {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * The receiver for the audio cache service. It redraws the rows, so their cache marks follow the cache.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();

            if (adapter != null)
            {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The BroadcastReceiver looking for broadcasts from the audio service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Ignores every broadcast while the service is unbound or holds another playlist. State
         * changes update buttons, blink and title and then redraw the rows. Position changes move
         * the seek bar, now-playing text sets the title, and errors show their message as the
         * title.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isPlayingCurrent())
            {
                return;
            }

            if ("com.ElnoBex.djmundur.alonalon.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.ElnoBex.djmundur.alonalon.extra.STATE");
                intent.getIntExtra("com.ElnoBex.djmundur.alonalon.extra.PLAYER_TYPE", 0);

                // The STATE extra must hold a PlaybackState name for valueOf.
                switch (AudioService.PlaybackState.valueOf(state))
                {
                    case Preparing:
                    {
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetBlink();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                    }
                    break;

                    // A stopped service resets the seek bar and time. It empties the title unless
                    // the title already shows no_track.
                    case Stopped:
                    {
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        resetBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                    }
                    break;

                    case Playing:
                    {
                        updateControls();
                        updatePlayPauseButtons(true);
                        resetBlink();
                    }
                    break;

                    // Paused starts the time blink; Preparing, Stopped and Playing call resetBlink
                    // to stop it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkHelper != null)
                        {
                            blinkHelper.start();
                        }
                        break;

                    default:
                        break;
                }
                // Update the UI.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.ElnoBex.djmundur.alonalon.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // The position extra, 0 when absent, goes to the seek bar and through
                    // TimeFormat to the time label.
                    int seconds = intent.getIntExtra("com.ElnoBex.djmundur.alonalon.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seconds);
                    setCurrentTime(TimeFormat.format(seconds));
                }
            }
            else if ("com.ElnoBex.djmundur.alonalon.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.ElnoBex.djmundur.alonalon.extra.NOW_PLAYING_TEXT");

                if (text != null && text.length() != 0)
                {
                    // The audio is stopped, so the title is cleared.
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        text = "";
                    }
                }
                else
                {
                    // A missing or empty text shows no_track.
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
            }
            else if (!"com.ElnoBex.djmundur.alonalon.broadcast.TRACK_CHANGED".equals(action) &&
                    "com.ElnoBex.djmundur.alonalon.broadcast.ERROR".equals(action))
            {
                // There was an error.
                String error = intent.getStringExtra("com.ElnoBex.djmundur.alonalon.extra.ERROR_MESSAGE");
                if (error != null)
                {
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * Checks the cache state of all playlist items against the cache service and the player.
     */
    private final class LoadCacheTask extends AsyncTask< Object, Object, Object >
    {
        /**
         * Set by the creator before execute(). The task reads the activity's playlist and services
         * directly from its worker thread.
         */
        Audio543872 activity;

        /**
         * Walks every playlist row on a worker thread and corrects the cache records of rows the
         * cache reports as downloaded. Those records are flagged or reset according to whether
         * caching is enabled and the file exists. When bound to the playback service it also
         * starts queued downloads under auto-download, stops stale playing marks, and writes the
         * current track's state. Returns whether any record changed.
         */
        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist playlist = activity.playlist;
            boolean changed = false;

            if (playlist != null && activity.audioCacheService != null)
            {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean isAutoCache = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null)
                {
                    boolean playingPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service holds another playlist, no row counts as current, because
                    // each check below also requires playingPlaylist.
                    AudioItem item = playingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int len = activity.playlist.size();
                    // The loop tests isCancelled() on every row, so onStop's cancel ends it early.
                    for (int m = 0; m < len && !isCancelled(); m++)
                    {
                        AudioItem audioItem = activity.playlist.getItem(m);

                        if (audioItem != null)
                        {
                            String url = audioItem.uri;
                            boolean isCurrentTrack = audioItem.isSameAs(item);

                            if (activity.audioCacheService.isDownloaded(url))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                // A flagged item with an unusable file loses its flag. A
                                // downloaded item is flagged if its file is usable and reset to
                                // NONE if not.
                                if (cacheItem.downloaded)
                                {
                                    // A flagged item whose file is not usable loses its flag.
                                    if (!(cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)))
                                    {
                                        activity.audioCacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // Check that a downloaded item is accessible and reset its state.
                                    if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName))
                                    {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState status = cacheItem.state;

                                if (isAutoCache && status == CacheItem.CacheState.QUEUED)
                                {
                                    // Make sure item can be cached before downloading.
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                                    {
                                        activity.audioCacheService.download(audioItem.uri);
                                    }
                                }
                                else if ((status == CacheItem.CacheState.PLAYING ||
                                        status == CacheItem.CacheState.STREAMING) && (!playingPlaylist || !isCurrentTrack))
                                {
                                    // The item is not the one being played.
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current row's state follows the service: STREAMING or PLAYING
                            // while playing, PAUSED when paused. A stopped service writes nothing.
                            if (playingPlaylist && isCurrentTrack)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    activity.audioCacheService.setItemStatus(url,
                                            activity.audioService.isStreaming() ?
                                                    CacheItem.CacheState.STREAMING :
                                                    CacheItem.CacheState.PLAYING);
                                    changed = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without the playback service only the flag and DOWNLOADED checks run, and
                    // playback marks are left as they are.
                    int len = activity.playlist.size();
                    for (int m = 0; m < len && !isCancelled(); m++)
                    {
                        AudioItem audioItem = activity.playlist.getItem(m);
                        if (audioItem != null)
                        {
                            String url = audioItem.uri;
                            if (activity.audioCacheService.isDownloaded(url))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.downloaded)
                                {
                                    if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName))
                                    {
                                        // A flagged record with a usable file needs no change and
                                        // is skipped before changed is set.
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(url, false);
                                }
                                else
                                {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName))
                                    {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // The list is redrawn only when a record changed, the task was not cancelled and the
            // list view exists.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
