/*
 * Shows one audio playlist screen: a track list, transport buttons, a seek bar and shuffle and
 * repeat indicators. Playing is done by a bound AudioService, and downloaded copies are tracked by
 * a bound AudioCacheService. The playlist either comes from Audio23690_PlaylistManager, which
 * loads, expands and saves it in the background and answers with local broadcasts, or is built
 * directly from resource arrays in onCreate. Playback changes arrive as local broadcasts in
 * AudioServiceReceiver, which drops each one unless isPlayingThisPlaylist() says the service holds
 * this screen's list. Row context menus set a track as a system sound after permission steps,
 * share it, manage its cached download or open a track info dialog filled by background metadata
 * tasks.
 */
package com.cyrevik.ali_jaber;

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
import android.content.res.Resources;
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
import java.util.ArrayList;

/**
 * The activity is its own listener for the transport buttons, for row clicks and for row context
 * menus from PlaylistAdapter. All user input therefore ends up in onClick, onItemClick,
 * onItemContextMenu, onContextItemSelected and onOptionsItemSelected below.
 */
public class Audio23690 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener {

    private static boolean enabled = true;

    /**
     * One helper is shared by every instance of this activity. Its only use in the shown code is
     * isParentReachable, which passes it the theme name "material".
     */
    private static AndromoActivity.ThemeHelper themeHelper = new AndromoActivity.ThemeHelper();

    /**
     * Position of this class's simple name in the activity_000_classes string array, found once in
     * onCreate. It stays -1 when no entry matches. The share actions pass it to ActivityNames to
     * build a fallback share text.
     */
    int activityIndex = -1;
    /**
     * Together with pendingItemIndex, this carries a sound request (1 ringtone, 2 notification, 3
     * alarm) across the write-settings screen and the storage permission dialog. Both reset to -1
     * when a request finishes or is declined. onActivityResult only resumes a request when both
     * are not -1.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;

    // default player type
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * A single Toast is created on first use and then reused. showToast swaps its text, so quick
     * repeated shuffle or repeat taps update one message instead of stacking several.
     */
    private Toast toast = null;
    /**
     * Start value only. applyToolbarColors overwrites this field and secondaryColor from the
     * toolbar colour or theme before the indicators are tinted with them.
     */
    private int accentColor = -536870913;
    private int secondaryColor = -536870913;
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved as
     * "StatusText" and compared with the no_track string to decide whether the service's title
     * should replace it or a stopped track's title should be cleared.
     */
    private String statusText;

    // UI components
    protected LinearLayoutManager layoutManager;
    /**
     * Its max is set to the service's duration, so progress uses the same units as getPosition().
     * onStop clears the reference, and refreshPlaybackUi looks the view up again on each call.
     */
    private SeekBar seekBar = null;
    private TextView currentTimeText = null;
    private TextView totalTimeText = null;
    private TextView trackTitleText = null;
    /**
     * Both buttons are found lazily by id. updatePlayPauseButtons keeps exactly one of them
     * visible at a time.
     */
    private ImageButton playButton = null;
    private ImageButton pauseButton = null;

    // player, cache, service connection
    private AudioService audioService = null;
    /**
     * playerBound turns true only inside onServiceConnected. bindRequested turns true as soon as
     * bindService is called, so onStart does not bind twice while a connection is pending, and
     * onStop still unbinds a bind that has not yet connected.
     */
    private boolean playerBound = false;
    private boolean bindRequested = false;
    /**
     * Set while the cache service is bound, from onCreate to onDestroy. Code that downloads,
     * deletes or reads cache state checks it for null and falls back to sending intents to
     * AudioCacheService when it is unbound.
     */
    private AudioCacheService audioCacheService = null;
    private boolean cacheBound = false;
    private CacheController cacheMonitor = null;
    /**
     * Track whose info is being fetched for the "getting info" dialog. It is saved as
     * "GettingTrackInfo", so a recreated activity still knows which fetch to run. showTrackInfo
     * and a cancelled progress dialog clear it.
     */
    AudioItem pendingItem;
    /**
     * URL of the last live stream whose metadata fetch failed. It is volatile because the fetch
     * callbacks write it and may not run on the UI thread. A repeat request for that same URL
     * skips the network fetch, and a successful fetch sets it to empty.
     */
    volatile String lastBadHtml;
    /**
     * Created fresh in each onStart and cancelled in onStop. It reconciles cache entries for this
     * playlist in the background.
     */
    private PrefetchTask prefetchTask;

    /**
     * These flags decide which entries onItemContextMenu adds and which groups
     * onContextItemSelected still acts on. showShareAction decides whether the share action stays
     * in the options menu.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;

    /**
     * Flipped by each blink tick. It holds the visibility the next tick will apply, not the
     * current one.
     */
    private boolean statusTextVisible = false;
    /**
     * The handler is created when the activity is constructed and posts to that thread's looper.
     * Metadata callbacks use it to move dialog work back onto the UI thread.
     */
    private final Handler handler = new Handler();

    // playlist
    protected RecyclerView playlistView = null;
    /**
     * This screen's own list. It is replaced by the service's instance when the two match on
     * connect, and by the manager's list after a load or expand. onCreate builds it from resources
     * when no saved playlist exists.
     */
    private Playlist playlist = null;
    /**
     * When true, the first track starts once both the service and the playlist are available.
     * onServiceConnected and refreshPlaylistView clear it after acting on it.
     */
    private boolean shouldAutoPlay = false;
    private boolean configChanging = false;

    private int displayRotation = -1;
    /**
     * Each receiver is registered in onStart only if its field is null, then unregistered and
     * nulled in onStop. This keeps exactly one registration per started period.
     */
    private AudioServiceReceiver audioServiceReceiver = null;
    private SetRingtoneReceiver setRingtoneReceiver = null;
    private PlaylistManagerReceiver playlistManagerReceiver = null;

    // options menu
    private boolean needRefreshAction = false;
    /**
     * Records a refresh spinner that was requested before the options menu existed.
     * onCreateOptionsMenu replays it, and the value is saved in instance state under
     * "StartProgressWhenActionReady".
     */
    private boolean showProgressOnRefresh = false;

    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, read only on the first
     * create. Whichever of onServiceConnected or refreshPlaylistView can act first consumes it and
     * resets it to -1.
     */
    private int pendingTrackIndex = -1;
    /**
     * True when a saved playlist file exists. It decides whether onStop saves the list and whether
     * onRestart reloads or expands it.
     */
    private boolean playlistExpandable = false;
    /**
     * Null whenever the refresh action was removed from the menu. showRefreshProgress and
     * hideRefreshProgress then only adjust the pending flag.
     */
    private MenuItem refreshMenuItem;

    // track info dialog
    boolean showingTrackInfo = false;

    /**
     * Dialog contents are kept in fields rather than only in the dialog views. This lets
     * onSaveInstanceState store them and onPrepareDialog refill a recreated dialog. showTrackInfo
     * clears artist, album and year.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;

    /**
     * Inflated in onCreateDialog and read by onPrepareDialog and onSaveInstanceState. The latter
     * reads the current scroll offset from it.
     */
    private View trackInfoView = null;
    /**
     * Ids for the managed-dialog calls showDialog, removeDialog, onCreateDialog and
     * onPrepareDialog.
     */
    static final int TRACK_INFO_DIALOG = 2;
    static final int GETTING_TRACK_INFO_DIALOG = 3;
    /**
     * Background metadata task currently running. The progress dialog's cancel listener and
     * onDestroy cancel it.
     */
    TrackInfoTask infoTask;

    /**
     * All receivers here go through this manager, so they only get broadcasts sent inside this
     * app's process.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Connection to the playback service, bound from onStart or playTrack and unbound in onStop.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is a LocalBinder from this process, so the service object is read
            // straight from it instead of going through IPC.
            Audio23690.this.audioService = (AudioService) ((LocalBinder) binder).service.get();
            Audio23690.this.playerBound = true;
            Audio23690.this.refreshPlaybackUi();
            // If the service is paused on this list, the current time starts blinking. The
            // scheduled flag stops a second tick from being posted while one is pending.
            if (Audio23690.this.audioService != null && Audio23690.this.isPlayingThisPlaylist()
                    && Audio23690.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (Audio23690.this.blinkController != null && !Audio23690.this.blinkController.scheduled) {
                    Audio23690.this.blinkController.handler.postDelayed(Audio23690.this.blinkController.tick, Audio23690.this.blinkController.intervalMs);
                    Audio23690.this.blinkController.scheduled = true;
                }
            }
            // There are three cases. If the service's non-empty list matches ours, its instance is
            // adopted so both share one index and state. If it holds an empty or no list, ours is
            // handed over. If it holds a different list, it is left alone so that other playback
            // continues.
            if (Audio23690.this.playlist != null && Audio23690.this.audioService != null) {
                Playlist servicePlaylist = Audio23690.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Audio23690.this.playlist.matches(servicePlaylist)) {
                        Audio23690.this.playlist = servicePlaylist;
                        // Setting start position 0 and autoplay false means that handing over or
                        // adopting a list does not by itself start or resume playback.
                        Audio23690.this.audioService.startPosition = 0;
                        Audio23690.this.audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) Audio23690.this.playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Audio23690.this.audioService.setPlaylist(Audio23690.this.playlist);
                    Audio23690.this.audioService.startPosition = 0;
                    Audio23690.this.audioService.setAutoPlay(false);
                }
                // A track index from the intent takes priority over autoplay of track 0. Both
                // flags are cleared, so reconnecting later does not start playback again.
                if (Audio23690.this.pendingTrackIndex >= 0) {
                    Audio23690.this.playTrack(Audio23690.this.pendingTrackIndex);
                    Audio23690.this.pendingTrackIndex = -1;
                    Audio23690.this.shouldAutoPlay = false;
                } else if (Audio23690.this.shouldAutoPlay) {
                    Audio23690.this.playTrack(0);
                    Audio23690.this.shouldAutoPlay = false;
                }
            }
            // Indicators are drawn from the stored preferences, not from the service's list,
            // because getShuffleMode and getRepeatMode read preferences first.
            Audio23690.this.updateShuffleIndicator(Audio23690.this.getShuffleMode());
            Audio23690.this.updateRepeatIndicator(Audio23690.this.getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared. audioService keeps its reference until onDestroy
            // nulls it.
            Audio23690.this.playerBound = false;
        }
    };

    /**
     * Connection to the cache service, bound once in onCreate and unbound in onDestroy.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Audio23690.this.audioCacheService = (AudioCacheService) ((LocalBinder) binder).service.get();
            Audio23690.this.cacheBound = true;
            // Makes "audio_cache.dat" the service's open cache file. With no map loaded it is
            // opened with flag false. With a map but no current name it is opened with flag true.
            // With another file open, that file is saved and closed before switching.
            AudioCacheService sharedCache = Audio23690.this.audioCacheService;
            if ("audio_cache.dat".length() > 0) {
                if (sharedCache.cacheMap != null) {
                    if (!"audio_cache.dat".equals(sharedCache.currentFilename)) {
                        if (sharedCache.currentFilename == null || sharedCache.currentFilename.length() <= 0) {
                            sharedCache.setCurrentFile("audio_cache.dat", true);
                        } else {
                            sharedCache.saveCache(sharedCache.currentFilename);
                            sharedCache.closeCache(sharedCache.currentFilename);
                            sharedCache.setCurrentFile("audio_cache.dat", false);
                        }
                    }
                } else {
                    sharedCache.setCurrentFile("audio_cache.dat", false);
                }
            }
            // This activity's own cache file is merged into the shared one and then deleted. It is
            // skipped when the service has marked the file not found (merged before) or it is the
            // file currently open, so the merge runs at most once per file.
            AudioCacheService activityCache = Audio23690.this.audioCacheService;
            if ("Audio23690_cache.dat".length() > 0 && !AudioCacheService.isFileNotFound(activityCache, "Audio23690_cache.dat")
                    && !"Audio23690_cache.dat".equals(activityCache.currentFilename)) {
                // merge the activity's own cache file into the shared one
                Intent intent = new Intent(activityCache, AudioCacheLoader.class);
                intent.putExtra("com.cyrevik.ali_jaber.extra.FILENAME", "Audio23690_cache.dat");
                intent.putExtra("com.cyrevik.ali_jaber.extra.MERGE_AND_DELETE", true);
                activityCache.startService(intent);
            }
        }

        // Clearing cacheBound here means onDestroy does not try to unbind a connection that is
        // already gone.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio23690.this.cacheBound = false;
            Audio23690.this.cacheMonitor = null;
        }
    };

    // blinking text controller
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            // Each tick flips visibility between VISIBLE and INVISIBLE. INVISIBLE keeps
            // the layout space, so the row does not jump while blinking.
            if (Audio23690.this.currentTimeText != null) {
                if (Audio23690.this.statusTextVisible) {
                    Audio23690.this.currentTimeText.setVisibility(View.VISIBLE);
                } else {
                    Audio23690.this.currentTimeText.setVisibility(View.INVISIBLE);
                }
                Audio23690.this.statusTextVisible = !Audio23690.this.statusTextVisible;
            }
        }
    });

    /**
     * Updates the seek bar and time text once, then reposts itself 1000 ms later while the service
     * reports playing. It stops itself after the first run that finds playback halted. It is
     * posted on the seek bar, so it runs on the UI thread.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio23690.this.audioService != null) {
                if (Audio23690.this.seekBar != null) {
                    int position = Audio23690.this.audioService.getPosition();
                    // A position of -1 means the service has no position, and the label then shows
                    // 0:00 instead of a formatted time.
                    if (position != -1) {
                        Audio23690.this.seekBar.setProgress(position);
                        Audio23690.this.setCurrentTime(TimeFormat.format(position));
                    } else {
                        Audio23690.this.seekBar.setProgress(position);
                        Audio23690.this.setCurrentTime("0:00");
                    }
                    if (Audio23690.this.audioService.isPlaying()) {
                        Audio23690.this.seekBar.postDelayed(Audio23690.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds a share line from an item's tags. Title "Song", artist "A", no album and year "2001"
     * gives "Song (A, 2001)". Album "B" and year "2001" without an artist gives "Song (B, 2001)".
     * A year alone gives "Song (2001)". A URL is appended after a space. With no title, the URL
     * alone is used. The result is then put into the listening_to string.
     */
    private String buildTrackLabel(AudioItem item) {
        String label = "";
        if (item != null) {
            String trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String artistName = item.artist;
                String albumTitle = item.album;
                String yearText = item.year;
                boolean hasArtist = artistName != null && artistName.length() > 0;
                boolean hasAlbum = albumTitle != null && albumTitle.length() > 0;
                boolean hasYear = yearText != null && yearText.length() > 0;

                // The parenthesised part is only added when at least one of artist, album or year
                // is non-empty. A bare title stays unchanged.
                if (hasArtist || hasAlbum || hasYear) {
                    String format = trackTitle + " (";

                    if (hasArtist) {
                        format = format + artistName;

                        if (hasAlbum) {
                            format = format + ", " + albumTitle;
                        }

                        if (hasYear) {
                            format = format + ", " + yearText;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            format = format + yearText;
                        }
                    } else {
                        format = format + albumTitle;

                        if (hasYear) {
                            format = format + ", " + yearText;
                        }
                    }

                    trackTitle = format + ")";
                }

                // trackTitle is non-empty at this point, so the URL is always separated from it by
                // a single space.
                if (item.hasUrl()) {
                    label = (trackTitle.length() > 0 ? trackTitle + " " : trackTitle) + item.url;
                } else {
                    label = trackTitle;
                }
            } else {
                // With no usable title, the label is the URL alone, or stays empty when the URL is
                // missing too.
                String url = item.url;
                if (url != null && url.length() > 0) {
                    label = item.url;
                }
            }
        }

        // Even an empty label goes through listening_to, so the returned text comes from that
        // resource with an empty argument.
        return getString(R.string.listening_to, label);
    }

    /**
     * The request code selects the sound kind: 1 ringtone, 2 notification, 3 alarm. These map to
     * RingtoneManager's TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM used by setRingtone. The
     * code and item index are stored first so the permission callbacks can finish the job after the
     * system dialog.
     */
    private void setSoundWithPermission(int requestCode, int itemIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingItemIndex = itemIndex;
        // Without storage permission there are two paths. If a rationale is due, the confirm
        // dialog comes first. Otherwise the permission is requested at once. The sound kind
        // travels as the request code, so onRequestPermissionsResult can pick the sound type
        // again.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Only the positive button goes on to ask for the permission. Any other
                        // choice clears the pending request, so stale values cannot be used later.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio23690.this.pendingRequestCode = -1;
                                Audio23690.this.pendingItemIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The stored code is used rather than the parameter because this
                                // listener runs later, after the method has returned.
                                ActivityCompat.requestPermissions(Audio23690.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio23690.this.pendingRequestCode);
                                break;
                            default:
                                Audio23690.this.pendingRequestCode = -1;
                                Audio23690.this.pendingItemIndex = -1;
                        }

                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio23690.this.pendingRequestCode = -1;
                        Audio23690.this.pendingItemIndex = -1;
                    }
                });
                // Returning here leaves the pending values set on purpose, because the dialog and
                // the permission callback still need them.
                return;
            }

            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }

        // Permission is already held, so the sound is set now and the pending request is cleared
        // at the end.
        switch (requestCode) {
            case 1:
                setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
        }

        this.pendingRequestCode = -1;
        this.pendingItemIndex = -1;
    }

    /**
     * Asks the playlist manager service to read the JSON playlist file, passing a maximum age in
     * milliseconds. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.cyrevik.ali_jaber.Audio23690.PlaylistManager.action.LOAD", null, this, Audio23690_PlaylistManager.class);
        intent.putExtra("com.cyrevik.ali_jaber.PlaylistManager.extra.FILENAME", "Audio23690_playlist.json");
        intent.putExtra("com.cyrevik.ali_jaber.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Called by the metadata task callbacks, which may run off the UI thread, so the dialog work
     * is posted to the handler. Clearing infoTask and pendingItem first means a later save of
     * instance state no longer restarts this fetch.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        this.infoTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog, not dismissDialog, drops the progress dialog completely, so it
                    // is rebuilt and prepared again for the next track.
                    Audio23690.this.removeDialog(GETTING_TRACK_INFO_DIALOG);
                    // The empty sentinel is compared by reference with ShoutcastInfo.empty(),
                    // which the error paths pass in.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        // When the stream reports a name, it goes below the item title after a
                        // blank line, for example "Radio" followed by two line separators and
                        // "Station X". Otherwise the item title is used alone.
                        Audio23690.this.trackInfoTitle = info.getStreamName().length() > 0 ? item.title + lineSeparator + lineSeparator + info.getStreamName() : item.title;
                        // Five lines built from resource strings: online or offline status,
                        // current and unique listeners, peak listeners, maximum listeners and
                        // bitrate. Each line ends with the platform line separator except the
                        // last.
                        String shoutcastText = Audio23690.this.getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator
                                + Audio23690.this.getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)) + lineSeparator
                                + Audio23690.this.getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)) + lineSeparator
                                + Audio23690.this.getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)) + lineSeparator
                                + Audio23690.this.getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
                        Audio23690.this.trackInfoShoutcast = shoutcastText;
                    } else {
                        Audio23690.this.trackInfoTitle = item.title;
                        Audio23690.this.trackInfoShoutcast = "";
                    }
                    // Artist, album and year are blanked for this path, so onPrepareDialog hides
                    // those three rows and shows only title, stream details and description.
                    Audio23690.this.trackInfoArtist = "";
                    Audio23690.this.trackInfoAlbum = "";
                    Audio23690.this.trackInfoYear = "";
                    Audio23690.this.trackInfoDescription = item.description;
                    // A new info dialog starts at the top. Only a restored dialog uses a saved
                    // scroll offset.
                    Audio23690.this.trackInfoScrollY = 0;
                    Audio23690.this.showingTrackInfo = true;
                    Audio23690.this.showDialog(TRACK_INFO_DIALOG);
                    Audio23690.this.isDifferentFromLastBad(item.url);
                }
            });
        }
    }

    /**
     * Applies the mode to this screen's list and, when bound, to the service's list. It then
     * repaints the indicator, stores the mode name under "PLAYLIST_MODE" and shows the optional
     * toast. Shuffling ours first lets its order be copied to the service.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            boolean orderCopied = false;
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The order is copied only when the sizes agree or the service list is empty. With
                // 10 local items and 10 service items the order is copied. With 10 against 8 the
                // service shuffles on its own.
                if (this.playlist != null && this.playlist.shuffleOrder != null && (servicePlaylist.items == null || servicePlaylist.items.size() == 0 || this.playlist.shuffleOrder.size() == servicePlaylist.items.size())) {
                    orderCopied = true;
                    // A new ArrayList is made so the two lists do not share one mutable order.
                    servicePlaylist.shuffleOrder = new ArrayList<>(this.playlist.shuffleOrder);
                }

                if (!orderCopied) {
                    servicePlaylist.shuffle();
                }
            }
        }

        this.updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // commit() writes synchronously, so a getShuffleMode call right after this one
                // sees the new value.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }

    }

    /**
     * SEQUENTIAL sets the shuffle icon and tints it with the secondary colour. SHUFFLE keeps the
     * current drawable and tints it with the accent colour. Any other value gets the icon with the
     * secondary tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.secondaryColor;
                    break;
                case SHUFFLE:
                    color = this.accentColor;
                    break;
                default:
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * The service is updated before the local list, so playback switches modes even when the list
     * is not this screen's. The mode name is stored under "REPEAT_MODE".
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        this.updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * OFF shows the repeat icon in the secondary colour. ONE_TRACK shows the repeat-one icon in
     * the accent colour. ALL_TRACKS shows the repeat icon, and the final accent filter at the end
     * of the method replaces the primary-colour filter set just before it.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView view = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.secondaryColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.accentColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    color = this.accentColor;
                    break;
                default:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * Shows a message with OK and Cancel. Dismissing the dialog with back or an outside tap calls
     * cancelListener instead, so callers clear their pending state in both listeners.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        // The same listener handles both buttons. It tells them apart by the `which` argument.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * A playing service only counts if it holds this screen's list. Otherwise the Play button is
     * shown even while something else is playing.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = playing && this.isPlayingThisPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            if (playing) {
                // GONE is used instead of INVISIBLE, so play and pause take the same slot.
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            if (playing) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Returns false while the cache service is unbound or the name is empty. Otherwise it checks
     * the service's file path on disk.
     */
    private boolean cachedFileExists(String filename) {
        return this.audioCacheService != null && filename != null && filename.length() > 0
                && new File(this.audioCacheService.getFilePath(filename)).exists();
    }

    /**
     * Returns true for any non-null URL other than the last failed one. A null URL returns false,
     * which sends a live stream straight to the empty-info path.
     */
    private boolean isDifferentFromLastBad(String url) {
        return url != null && !url.equals(this.lastBadHtml);
    }

    /**
     * Stores the pending sound request and asks the user to allow system-settings writes. OK opens
     * the platform's write-settings screen for this app with request code 50, which
     * onActivityResult handles. Cancel or dismissal clears the request.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingItemIndex = itemIndex;
        String message = this.getString(R.string.write_settings_permission_request);
        this.showConfirmDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio23690.this.pendingRequestCode = -1;
                        Audio23690.this.pendingItemIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        // This is the Settings.ACTION_MANAGE_WRITE_SETTINGS action. Its data must
                        // be a package URI for the screen to open for this app.
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.cyrevik.ali_jaber"));
                        Audio23690.this.startActivityForResult(intent, 50);
                        break;
                    default:
                        Audio23690.this.pendingRequestCode = -1;
                        Audio23690.this.pendingItemIndex = -1;
                }

            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio23690.this.pendingRequestCode = -1;
                Audio23690.this.pendingItemIndex = -1;
            }
        });
    }

    /**
     * Resets the shared play list of the audio service to {@code newPlaylist}, keeping the
     * currently playing track selected when the lists differ.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                // The current-track search is skipped when our list already is, or equals, the
                // service's list.
                boolean same = this.playlist == servicePlaylist || servicePlaylist.equals(this.playlist);
                if (!same) {
                    // A different service list that also fails to match the new one belongs to
                    // other playback, so the service is left untouched.
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service's own index is kept only when it still points at the item the
                    // service is playing. Otherwise the current item is searched for in the new
                    // list.
                    int index = servicePlaylist.currentIndex();
                    if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.itemAt(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        index = -1;
                        // The search tries equals() first and then a case-insensitive URL match.
                        // For example, if the service plays "track2.mp3" and the new list holds
                        // "TRACK2.MP3" at position 1, index becomes 1.
                        if (currentItem != null) {
                            if (newPlaylist.items != null) {
                                int size = newPlaylist.items.size();
                                for (int n = 0; n < size; n++) {
                                    if (currentItem.equals(newPlaylist.items.get(n))) {
                                        index = n;
                                        break;
                                    }
                                }
                            }
                            if (index == -1) {
                                String url = currentItem.url;
                                if (newPlaylist.items != null && url != null) {
                                    int size = newPlaylist.items.size();
                                    for (int n = 0; n < size; n++) {
                                        if (url.equalsIgnoreCase(newPlaylist.items.get(n).url)) {
                                            index = n;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Only an index that the new list accepts is applied. A failed search of -1
                    // leaves the new list's own index alone.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied so rows drawn from the new list show the
                // real state.
                newPlaylist.playbackState = this.audioService.getPlaybackState();
            }
            // This also runs when the service had no list at all, handing it the new list
            // directly.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startPosition = 0;
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * A colour of -1 means the colour is taken from the toolbar theme's primary text colour. If
     * there is no toolbar theme, the previous accent is kept. The secondary colour comes from the
     * theme's secondary text colour, given the accent as the second argument.
     */
    private void applyToolbarColors(int color) {
        if (color == -1) {
            int themeRes = ThemeUtils.getThemeResource(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                color = ThemeUtils.getPrimaryTextColor(ThemeUtils.obtainTheme(this, themeRes));
                this.accentColor = color;
            }
        } else {
            this.accentColor = color;
        }

        // Without a toolbar theme, both colours end up equal, so the inactive indicators look the
        // same as the active controls.
        this.secondaryColor = this.accentColor;
        int themeRes = ThemeUtils.getThemeResource(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            this.secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.obtainTheme(this, themeRes), this.accentColor);
        }

        ImageView imageView = (ImageView) this.findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) this.findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) this.findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }

        textView = (TextView) this.findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }

        imageView = (ImageView) this.findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) this.findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        // Both indicators are reset to the secondary tint here. The next updateShuffleIndicator or
        // updateRepeatIndicator call gives the active one its accent tint again.
        imageView = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalView = (TextView) this.findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(this.accentColor);
        }

    }

    /**
     * Requires mounted external storage, a playlist and a valid item. Live streams cannot be set,
     * and TYPE_RINGTONE is refused on devices without telephony. The work is done by
     * SetRingtoneService.
     */
    private void setRingtone(int itemIndex, int ringtoneType) {
        String storageState = Environment.getExternalStorageState();
        // "mounted" is the value of Environment.MEDIA_MOUNTED, so a read-only or missing card is
        // refused with a message naming the sound type.
        if ("mounted".equals(storageState)) {
            if (this.playlist != null) {
                AudioItem item = null;
                if (this.playlist.isValidIndex(itemIndex)) {
                    item = this.playlist.itemAt(itemIndex);
                }

                if (item != null) {
                    // Live streams cannot be stored as a sound file, so only a toast naming the
                    // type is shown.
                    if (item.source.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!this.isPhoneCapable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        // Only the ringtone type depends on telephony. Notification and alarm
                        // sounds are still allowed on devices without a phone radio.
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // The service receives the item, the playlist's folder and the
                        // RingtoneManager type. Its result comes back as a RINGTONE_SET or ERROR
                        // broadcast.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.cyrevik.ali_jaber.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.cyrevik.ali_jaber.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.cyrevik.ali_jaber.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        this.startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }

    }

    private void setTotalTime(String text) {
        if (this.totalTimeText == null) {
            this.totalTimeText = (TextView) this.findViewById(R.id.time_total);
        }

        if (this.totalTimeText != null) {
            this.totalTimeText.setText(text);
        }

    }

    /**
     * Marks the index as current in our list, gives the list to the service and sends a play
     * intent carrying the index. If the player is not bound yet, the same intent binds it, and
     * onServiceConnected refreshes the screen afterwards.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }

        // The item is read from the adapter's list. Nothing is sent before the adapter exists or
        // while the service is unbound, even though the index was already stored.
        PlaylistAdapter adapter = (PlaylistAdapter) this.playlistView.getAdapter();
        AudioItem item = null;
        if (adapter != null && adapter.playlist != null) {
            item = adapter.playlist.itemAt(index);
        }

        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startPosition = 0;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.cyrevik.ali_jaber.extra.TRACK_INDEX", index);
            this.startService(intent);
            // Clearing the cached title view makes refreshPlaybackUi take the new track's title
            // from the service instead of keeping the old text.
            this.trackTitleText = null;
            if (!this.playerBound) {
                this.bindRequested = true;
                this.bindService(intent, this.playerConnection, BIND_AUTO_CREATE);
                return;
            }

            this.refreshPlaybackUi();
        }

    }

    private void setCurrentTime(String text) {
        if (this.currentTimeText == null) {
            this.currentTimeText = (TextView) this.findViewById(R.id.time_current);
        }

        if (this.currentTimeText != null) {
            this.currentTimeText.setText(text);
        }

    }

    /**
     * Returns "audio_event": "Audio" lowercased to "audio", then "_event" appended.
     */
    private static String getEventPrefix() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Accepts only RingtoneManager's TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM. Anything else
     * throws.
     */
    private String getTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return this.getString(resId);
    }

    private void setTrackTitle(String text) {
        // The text is recorded before the view is looked up, so it is saved in instance state even
        // while the layout has no title view.
        this.statusText = text;
        if (this.trackTitleText == null) {
            this.trackTitleText = (TextView) this.findViewById(R.id.track_title);
        }

        if (this.trackTitleText != null) {
            this.trackTitleText.setText(text);
        }

    }

    /**
     * Hands the manager a new descriptor with the same id used in onCreate, with the current modes
     * and this class as owner. It then asks the manager to expand the four resource arrays into it
     * and save the result. The spinner stays up until PLAYLIST_EXPANDED or an ERROR_EXPANDING
     * broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.cyrevik.ali_jaber.Audio23690.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio23690_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.id = "Audio23690/playlist_232793_62321_23690";
        builder.source = Playlist.Source.AUTOMATIC;
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = this.getRepeatMode();
        builder.ownerClass = this.getClass().getName();
        Audio23690_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.cyrevik.ali_jaber.PlaylistManager.extra.FILES_RES_ID", R.array.Audio23690_track_files);
        intent.putExtra("com.cyrevik.ali_jaber.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio23690_track_titles);
        intent.putExtra("com.cyrevik.ali_jaber.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio23690_track_descriptions);
        intent.putExtra("com.cyrevik.ali_jaber.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio23690_track_types);
        intent.putExtra("com.cyrevik.ali_jaber.PlaylistManager.extra.FILENAME", "Audio23690_playlist.json");
        intent.putExtra("com.cyrevik.ali_jaber.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshProgress();
    }

    /**
     * The adapter is created on the first call and only given the new list afterwards. The scroll
     * position saved by savePlaylistState is then restored. A pending autoplay runs last, once a
     * bound service is available.
     */
    private void refreshPlaylistView() {

        if (this.playlistView == null)
            return;

        if (this.playlistView.getAdapter() == null) {
            PlaylistAdapter adapter;
            adapter = new PlaylistAdapter(this, this, this, playlist);
            playlistView.setAdapter(adapter);
        }
        else {
            PlaylistAdapter adapter;
            adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }


        SharedPreferences prefs;
        // getPreferences is private to this activity, separate from the shared file used for the
        // modes.
        prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Defaults to row 0 when nothing was saved yet.
            int index = prefs.getInt("listIndex", 0);
            if(layoutManager != null)
                layoutManager.scrollToPosition(index);
        }

        if (playlist != null) {
            if (audioService != null) {
                if (pendingTrackIndex >= 0) {
                    // auto play track number specified in the intent
                    boolean mediaPlayerHasPlaylist = playlist.matches(audioService.getPlaylist());
                    // Playback starts only while the service is loading, or while it is paused on
                    // another list. Music already playing is not interrupted.
                    if (audioService.isLoading() || (audioService.isPaused() && !mediaPlayerHasPlaylist)) {
                        playTrack(pendingTrackIndex);
                    }
                    // The intent's index is used up here even when the condition above declined to
                    // play it.
                    pendingTrackIndex = -1;
                } else if (shouldAutoPlay) {
                    // auto play track number 0 if needed
                    boolean mediaPlayerHasPlaylist = playlist.matches(audioService.getPlaylist());
                    if (audioService.isLoading() || (audioService.isPaused() && !mediaPlayerHasPlaylist)) {
                        playTrack(0);
                    }
                } else {
                    return;
                }
                shouldAutoPlay = false;
            }
        }
    }

    /**
     * A named preferences file holds shuffle and repeat modes, separate from the activity-private
     * getPreferences file that holds list position and player state.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.cyrevik.ali_jaber.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads "REPEAT_MODE", defaulting to OFF when nothing is stored. Only when no preferences
     * object is available does it fall back to the playlist's mode, then the service's mode, then
     * OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            // valueOf requires the stored text to be an exact RepeatMode constant name, which
            // setRepeatMode writes with name().
            String name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(name);
        }

        if (repeatMode == null) {
            if (this.playlist != null) {
                return this.playlist.repeatMode;
            }
            if (this.audioService != null) {
                return this.audioService.getRepeatMode();
            }
            repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Same lookup for "PLAYLIST_MODE", defaulting to SEQUENTIAL, with the same fallback chain
     * through the playlist and the service.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            String name = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(name);
        }

        if (shuffleMode == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }
            if (this.audioService != null) {
                return this.audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row as "listIndex" for refreshPlaylistView to scroll back to.
     * With a list it also stores "playerState" and "currentTrack". Nothing is written before the
     * layout manager exists.
     */
    private void savePlaylistState() {
        if (this.layoutManager != null) {
            // -1 means no row is fully visible, for example in an empty list, and row 0 is stored
            // instead.
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1)
                firstVisible = 0;

            SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.currentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * The gate used across this screen. Service events, seek-bar moves and prev or next only
     * affect playback when the service's list matches this screen's list.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null
                && this.playlist.matches(this.audioService.getPlaylist());
    }

    /**
     * Before API 23 the write-settings permission is granted at install, so true is returned
     * without asking.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }


    /**
     * Defaults to capable when no TelephonyManager is available. Only an explicit PHONE_TYPE_NONE
     * turns the result false.
     */
    private boolean isPhoneCapable() {
        boolean capable = true;
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);
        // PHONE_TYPE_NONE means the device has no telephony radio.
        if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            capable = false;
        }

        return capable;
    }

    /**
     * With the refresh item present, its action view is expanded now. Otherwise the request is
     * remembered for onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        boolean showLater = true;

        if (refreshMenuItem != null) {
            refreshMenuItem.expandActionView();
            showLater = false;
        }

        this.showProgressOnRefresh = showLater;
    }

    /**
     * Clearing the flag too stops a menu rebuilt later from showing a spinner for work that has
     * already finished.
     */
    private void hideRefreshProgress() {
        if (this.refreshMenuItem != null) {
            this.refreshMenuItem.collapseActionView();
        }

        this.showProgressOnRefresh = false;
    }

    /**
     * Redraws the playback controls from the service. When the service is missing or holds another
     * list, everything resets to "no track". Otherwise duration, position and title are read, the
     * progress updater is started while playing, and the seek listener is attached.
     */
    private void refreshPlaybackUi() {

        String strTime;

        // Looked up on every call because onStop nulls the field. A layout without a seek bar
        // stops the whole refresh here.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if(seekBar == null)
            return;

        if ((audioService == null) || !isPlayingThisPlaylist()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopProgressUpdates();

            // Rows are redrawn so no row still shows a playing state once the service has moved to
            // another list.
            RecyclerView.Adapter adapter = this.playlistView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        } else {

            seekBar.setEnabled(true);

            if (this.audioService.hasTrack()) {
                seekBar.setMax(this.audioService.getDuration());

                // The service title replaces the text only when none is shown or it is the
                // no_track placeholder. A now-playing text set by broadcast is kept.
                if (trackTitleText == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    setTrackTitle(this.audioService.getTrackTitle());

                // A position of -1 means unknown and shows as 0:00, and a duration of -1 is
                // handled the same way for the total.
                int position = this.audioService.getPosition();
                if (position != -1) {
                    this.seekBar.setProgress(position);
                    strTime = TimeFormat.format(position);
                } else {
                    this.seekBar.setProgress(0);
                    strTime = "0:00";
                }

                setCurrentTime(strTime);
                int duration = this.audioService.getDuration();

                if (duration != -1) {
                    strTime = TimeFormat.format(duration);
                } else {
                    strTime = "0:00";
                }

                setTotalTime(strTime);

                if (this.audioService.isPlaying()) {
                    this.seekBar.postDelayed(this.progressUpdater, 1000L);
                }
            }
            else
            {
                seekBar.setProgress(0);
            }

            // Only drags by the user seek, and only while this list is playing. The time label
            // follows the thumb even when no seek is sent.
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                    if (fromUser && Audio23690.this.audioService != null) {
                        if (Audio23690.this.isPlayingThisPlaylist()) {
                            Audio23690.this.audioService.seekTo(progress);
                        }

                        Audio23690.this.setCurrentTime(TimeFormat.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar bar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar bar) {
                }
            });
            // The raw playing state is passed, and updatePlayPauseButtons applies the
            // this-playlist check again.
            this.updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }


    /**
     * The list is placed in the manager's static slot before the SAVE intent starts, because the
     * intent only carries the file name. The PLAYLIST_SAVED answer is received but not acted on.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.cyrevik.ali_jaber.Audio23690.PlaylistManager.action.SAVE", null, this, Audio23690_PlaylistManager.class);
        intent.putExtra("com.cyrevik.ali_jaber.PlaylistManager.extra.FILENAME", "Audio23690_playlist.json");
        Audio23690_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }


    /**
     * Cancels the pending blink tick, clears its scheduled flag so a later pause can blink again,
     * and leaves the time text visible. progressUpdater is not removed here and stops by itself
     * once isPlaying() is false.
     */
    private void stopProgressUpdates() {

        // stop blinker
        if (blinkController != null && currentTimeText != null) {
            blinkController.handler.removeCallbacks(blinkController.tick);
            blinkController.scheduled = false;
            currentTimeText.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public final void onItemClick(int position) {

        // Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
        if (position < 0)
            return;
        playTrack(position);
        getEventPrefix();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds a row menu for a valid row. Each menu item's group picks the action (6 info, 1
     * ringtone, 2 notification, 3 alarm, 4 share) and its item id carries the row position, which
     * onContextItemSelected reads back.
     */
    @Override
    public final void onItemContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = playlist.itemAt(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry is offered only on devices with telephony, matching the check
            // that setRingtone makes again.
            if (this.ringtoneEnabled && this.isPhoneCapable()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (this.notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (this.alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (this.shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }

    }


    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio23690_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Reads the same class-name array that onCreate searches to set activityIndex.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }


    @Override
    protected boolean isParentReachable() {
        return themeHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 comes from requestWriteSettingsPermission. If settings can be written now,
     * the request continues to the storage permission step in setSoundWithPermission. If not, the
     * pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingItemIndex != -1) {
                    setSoundWithPermission(this.pendingRequestCode, this.pendingItemIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }



    /**
     * Play sends the list and its current index (0 without a list) to the service. Pause and stop
     * only send intents. Prev and next move the service when it plays this list, otherwise only
     * the local selection. Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF
     * again.
     */
    @Override
    public void onClick(View view) {
        if (view == null)
            return;

        int viewId = view.getId();
        if (viewId == R.id.play) {
            if (audioService == null)
                return;
            // Handing the list over before playing makes the service play this screen's list even
            // if it held another one.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            int trackIndex = 0;
            if (this.playlist != null)
                trackIndex = this.playlist.currentIndex();
            intent.putExtra("com.cyrevik.ali_jaber.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.cyrevik.ali_jaber.extra.PLAYER_TYPE", 0);
            this.startService(intent);
            getEventPrefix();
            getActivityTitleForAnalytics();
        } else if (viewId == R.id.pause) {
            if(audioService == null)
                return;

            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            this.startService(intent);
       }
        else if (viewId == R.id.stop) {
            if(audioService == null)
                return;

            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
           this.startService(intent);
        }
       else if (viewId == R.id.prev) {
           if (isPlayingThisPlaylist()) {
               Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                this.startService(intent);
           }
           else if(playlist != null) {
                playlist.prev();
                RecyclerView.Adapter adapter = this.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else if (viewId == R.id.next)
        {
            if(isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                this.startService(intent);
            }
            else if(playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if(adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else if (viewId == R.id.indicator_shuffle) {
            // Any mode other than SEQUENTIAL counts as on, so the next tap turns shuffle off.
            if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
            } else {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            }

            return;
        } else if (viewId == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = this.getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                    return;
                case ONE_TRACK:
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                    return;
                case ALL_TRACKS:
                    this.setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    return;
            }

            return;
        }

    }

    /**
     * Dispatches row menu actions by group, with the item id holding the row. Groups 1 to 4 and 6
     * come from onItemContextMenu. Groups 11 to 19 handle download, cancel, play, pause, stop,
     * rewind and delete. Unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {

        int itemId = menuItem.getItemId();

        // An id of -1 cannot be a row, so the event is left to the base class.
        if (itemId == -1)
            return super.onContextItemSelected(menuItem);

        int groupId = menuItem.getGroupId();

        // The fetch itself starts in onPrepareDialog when the progress dialog is prepared. Here
        // only the item is stored and the dialog shown.
        if (groupId == 6) {
            if (this.playlist != null) {
                AudioItem item = this.playlist.itemAt(itemId);
                if (item != null) {
                    item.source.isLiveStream();
                    this.pendingItem = item;
                    this.showDialog(GETTING_TRACK_INFO_DIALOG);
                }
            }
            return true;
        }

        AudioItem item;
        Intent intent;
        // The label lets inner cases use break groups to skip the shared tail at 1594. A plain
        // break inside the inner switch, in cases 11, 14 and 15, reaches that tail, and either way
        // true is returned.
        groups:
        switch (groupId) {
            case 1:
                // Writing system settings is checked first. Storage permission follows inside
                // setSoundWithPermission, so two prompts may appear one after the other.
                if (this.ringtoneEnabled) {
                    if (this.canWriteSettings()) {
                        this.setSoundWithPermission(1, itemId);
                    } else {
                        this.requestWriteSettingsPermission(1, itemId);
                    }
                    return true;
                }
                break;
            case 2:
                if (this.notificationEnabled) {
                    if (this.canWriteSettings()) {
                        this.setSoundWithPermission(2, itemId);
                    } else {
                        this.requestWriteSettingsPermission(2, itemId);
                    }
                    return true;
                }
                break;
            case 3:
                if (this.alarmEnabled) {
                    if (this.canWriteSettings()) {
                        this.setSoundWithPermission(3, itemId);
                    } else {
                        this.requestWriteSettingsPermission(3, itemId);
                    }
                    return true;
                }
                break;
            case 4:
                if (this.shareEnabled) {
                    intent = null;
                    if (this.playlist != null) {
                        item = this.playlist.itemAt(itemId);
                        if (item != null) {
                            String label = this.buildTrackLabel(item);
                            String shareText = label;
                            // buildTrackLabel wraps even an empty label in listening_to, so this
                            // fallback only applies when that resource text itself comes out
                            // empty.
                            if (label.length() == 0) {
                                shareText = this.getString(R.string.listening_to, ActivityNames.getActivityName(this, activityIndex));
                            }

                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        this.startActivity(intent);
                        return true;
                    }
                }
                break;
            default:
                switch (groupId) {
                    case 11:
                        if (this.playlist != null) {
                            item = this.playlist.itemAt(itemId);
                            if (item != null && item.isDownloadable() && !item.source.isLiveStream()) {
                                // Each PendingIntent gets its own request code. Intents differing
                                // only in extras would otherwise resolve to the same PendingIntent
                                // and overwrite each other.
                                int requestCode = RequestCodes.next();
                                Playlist currentPlaylist = this.playlist;
                                String title = item.title;

                                // The play intent is prepared in advance. It runs when the
                                // download finishes and carries the track index, playlist id,
                                // manager prefix, optional title and a PendingIntent that reloads
                                // this playlist file.
                                Intent playIntent = new Intent("com.cyrevik.ali_jaber.audio.action.PLAY", null, this, AudioService.class);
                                playIntent.putExtra("com.cyrevik.ali_jaber.extra.TRACK_INDEX", itemId);
                                playIntent.putExtra("com.cyrevik.ali_jaber.extra.PLAYER_TYPE", 0);
                                if (currentPlaylist != null) {
                                    playIntent.putExtra("com.cyrevik.ali_jaber.extra.PLAYLIST_ID", currentPlaylist.id);
                                }

                                playIntent.putExtra("com.cyrevik.ali_jaber.extra.PLAYLIST_MANAGER_PREFIX", Audio23690_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    playIntent.putExtra("com.cyrevik.ali_jaber.extra.TITLE", title);
                                }

                                Intent loadIntent = Audio23690_PlaylistManager.newLoadIntent(this, "Audio23690_playlist.json");
                                // FLAG_IMMUTABLE stops the holder of the PendingIntent from
                                // changing its extras.
                                playIntent.putExtra("com.cyrevik.ali_jaber.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
                                PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);
                                if (autoplayIntent != null) {
                                    // When bound, the cache service is called directly. Otherwise
                                    // a DOWNLOAD intent carries the URL and autoplay intent to a
                                    // new start of the service.
                                    if (this.audioCacheService != null) {
                                        this.audioCacheService.startDownload(item.url, false, true, autoplayIntent);
                                        break;
                                    }
                                    Intent downloadIntent = new Intent("com.cyrevik.ali_jaber.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.cyrevik.ali_jaber.extra.FROM_URI", item.url);
                                    downloadIntent.putExtra("com.cyrevik.ali_jaber.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.cyrevik.ali_jaber.extra.AUTOPLAY_INTENT", autoplayIntent);
                                    this.startService(downloadIntent);
                                    break;
                                }
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }
                        }
                        break groups;
                    case 12:
                        if (this.playlist != null) {
                            item = this.playlist.itemAt(itemId);
                            if (item != null && item.isDownloadable() && !item.source.isLiveStream()) {
                                // A plain download without autoplay goes straight to the bound
                                // service, or through a DOWNLOAD intent when it is unbound.
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.download(item.url);
                                    return true;
                                }

                                intent = new Intent("com.cyrevik.ali_jaber.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.cyrevik.ali_jaber.extra.FROM_URI", item.url);
                                intent.putExtra("com.cyrevik.ali_jaber.extra.AUTOPLAY", false);
                                this.startService(intent);
                                return true;
                            }
                        }
                        break groups;
                    case 13:
                        if (this.playlist != null && this.audioCacheService != null) {
                            item = this.playlist.itemAt(itemId);
                            if (item != null) {
                                AudioCacheService cacheService = this.audioCacheService;
                                String url = item.url;
                                if (cacheService.cacheMap != null && url != null && url.length() > 0) {
                                    CacheItem.Status state = cacheService.cacheMap.getState(url);
                                    // Only queued or downloading entries are cancelled, by a
                                    // timestamped CANCEL intent to FileDownloader naming the open
                                    // cache file. Other states fall through and nothing is sent.
                                    if (state == CacheItem.Status.QUEUED || state == CacheItem.Status.DOWNLOADING) {
                                        intent = new Intent("com.cyrevik.ali_jaber.FileDownloader.action.CANCEL", null, cacheService.getApplicationContext(), FileDownloader.class);
                                        intent.putExtra("com.cyrevik.ali_jaber.extra.FROM_URI", url);
                                        intent.putExtra("com.cyrevik.ali_jaber.extra.TIMESTAMP", System.currentTimeMillis());
                                        intent.putExtra("com.cyrevik.ali_jaber.extra.AUDIO_CACHE_FILENAME", cacheService.currentFilename);
                                        cacheService.startService(intent);
                                        return true;
                                    }
                                }
                            }
                        }
                        break groups;
                    case 14:
                    case 15:
                        this.playTrack(itemId);
                        break;
                    // Pause and stop apply only when the service plays this list and the row is
                    // playable. Both reset start position and autoplay before sending the intent.
                    case 16:
                        if (this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isPlayable(itemId)) {
                            this.audioService.startPosition = 0;
                            this.audioService.setAutoPlay(false);
                            intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                            this.startService(intent);
                            return true;
                        }
                        break groups;
                    case 17:
                        if (this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isPlayable(itemId)) {
                            this.audioService.startPosition = 0;
                            this.audioService.setAutoPlay(false);
                            intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                            this.startService(intent);
                            return true;
                        }
                        break groups;
                    case 18:
                        if (this.audioService != null && this.playlist != null) {
                            boolean changed = false;
                            // When this list plays the row, the service seeks to 0. Either way the
                            // cached progress for the row's URL resets to 0 if the cache is bound,
                            // and rows are redrawn.
                            if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isPlayable(itemId)) {
                                this.audioService.startPosition = 0;
                                this.audioService.setAutoPlay(false);
                                this.audioService.seekTo(0);
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.setProgress(this.playlist.urlAt(itemId), 0);
                                }
                                changed = true;
                            } else if (this.audioCacheService != null) {
                                this.audioCacheService.setProgress(this.playlist.urlAt(itemId), 0);
                                changed = true;
                            }

                            if (changed) {
                                RecyclerView.Adapter adapter = this.playlistView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                    return true;
                                }
                            }
                        }
                        break groups;
                    case 19:
                        if (this.playlist != null) {
                            item = this.playlist.itemAt(itemId);
                            if (item != null) {
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.deleteCached(item.url);
                                    return true;
                                }

                                intent = new Intent("com.cyrevik.ali_jaber.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.cyrevik.ali_jaber.extra.FROM_URI", item.url);
                                this.startService(intent);
                                return true;
                            }
                        }
                        break groups;
                    // Groups not handled here, for example from menus built elsewhere, go to the
                    // base class.
                    default:
                        return super.onContextItemSelected(menuItem);
                }

                getEventPrefix();
                getActivityTitleForAnalytics();
                return true;
        }

        return true;
    }

    /**
     * Wires the controls and playlist view, restores saved dialog and status state, takes the
     * autoplay index from the intent and picks the playlist source. That source is a manager job
     * already running, a saved file to load, or the resource arrays. It then binds the cache
     * service and applies the theme colours.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio23690_activity_title);

        // inflate music controls layout
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // An inflated id of NO_ID keeps the ids defined inside the inflated layout.
            stub.setInflatedId(View.NO_ID);
            // If the stub cannot inflate, it is hidden so no empty space remains.
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton) this.findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) this.findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // playlist
        this.playlistView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip a relayout of itself when adapter contents change.
        this.playlistView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.playlistView.setLayoutManager(this.layoutManager);

        // Compares the full class name with the package name, a dot and each array entry. For an
        // entry "Audio23690" in package p, "p.Audio23690" matches and its position is stored.
        if (this.activityIndex == -1) {
            String[] activityNames = this.getResources().getStringArray(R.array.activity_000_classes);
            String className = this.getClass().getName();
            String expectedPrefix = this.getPackageName() + ".";
            int index = -1;
            for (int n = 0; n < activityNames.length; n++) {
                if (className.equals(expectedPrefix + activityNames[n])) {
                    index = n;
                    break;
                }
            }

            this.activityIndex = index;
        }

        boolean restoringTrackInfo = false;
        if (savedInstanceState != null) {
            // A restored info dialog or a pending info fetch marks this as a track-info restore,
            // which loads the playlist with a maximum age of 0 instead of one day.
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null)
                restoringTrackInfo = true;

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if(this.statusText != null)
                this.setTrackTitle(this.statusText);

            // Menu-related flags are restored so onCreateOptionsMenu rebuilds the same refresh
            // action and spinner state.
            this.showProgressOnRefresh = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // A recreated activity keeps its intent, so its track index is used on the first create only.
        Intent intent = this.getIntent();
        if (intent != null && savedInstanceState == null) {
            this.pendingTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Autoplay is off by default. Only an intent track index can start playback on its own.
        this.shouldAutoPlay = false;
        // A load or expand already running, for example from an earlier instance, is not started
        // again. Its broadcast reaches this instance's receiver after onStart.
        if (Audio23690_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.hasSavedPlaylist(this);
                this.needRefreshAction = this.playlistExpandable;
            }

            if (Audio23690_PlaylistManager.isExpanding(this)) {
                this.showRefreshProgress();
            }
        } else {
            // A saved list is loaded through the manager. With no saved list, the list is built at
            // once from the resource arrays with the same id expandPlaylist uses, and shown
            // immediately.
            this.playlistExpandable = Playlist.hasSavedPlaylist(this);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // 86400000 ms is 24 hours. A track-info restore passes 0 instead.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {

                Playlist.Builder builder = new Playlist.Builder(this);
                builder.id = "Audio23690/playlist_232793_62321_23690";
                builder.itemSource = Playlist.Builder.ItemSource.RESOURCES;
                Resources resources = this.getResources();
                String[] files = resources.getStringArray(R.array.Audio23690_track_files);
                String[] titles = resources.getStringArray(R.array.Audio23690_track_titles);
                String[] descriptions = resources.getStringArray(R.array.Audio23690_track_descriptions);
                String[] types = resources.getStringArray(R.array.Audio23690_track_types);
                builder.setResources(files, titles, descriptions, types);
                builder.source = Playlist.Source.AUTOMATIC;
                builder.shuffleMode = this.getShuffleMode();
                builder.repeatMode = this.getRepeatMode();
                builder.ownerClass = this.getClass().getName();
                this.playlist = builder.build();
                refreshPlaylistView();
            }
        }

        // Volume keys adjust the music stream while this activity is in front, even when nothing
        // is playing.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.attach(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));

        // The cache connection lives from create to destroy, outside start and stop.
        this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);

        Display display = ((WindowManager) this.getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }

        // -1 tells applyToolbarColors to derive the colours from the toolbar theme until
        // onToolbarSwatchReady gives a real colour.
        applyToolbarColors(-1);
    }

    /**
     * TRACK_INFO_DIALOG is built once around trackInfoView, which onPrepareDialog fills each time.
     * OK and cancel both clear showingTrackInfo. The progress dialog's cancel stops a running
     * fetch and removes the dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case TRACK_INFO_DIALOG:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        Audio23690.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio23690.this.showingTrackInfo = false;
                    }
                }).create();
            case GETTING_TRACK_INFO_DIALOG:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling with no task running leaves pendingItem set, so a later save of
                // instance state still records it.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (Audio23690.this.infoTask != null) {
                            Audio23690.this.infoTask.cancel(true);
                            Audio23690.this.infoTask = null;
                            Audio23690.this.pendingItem = null;
                            Audio23690.this.removeDialog(GETTING_TRACK_INFO_DIALOG);
                        }

                    }
                });
               return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is forced into the toolbar with a share icon. When sharing is off, it is
        // removed from the menu entirely.
        if (this.showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only when a saved, expandable playlist is in use. Its reference
        // is kept for the spinner, and a spinner requested earlier is started now.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.showProgressOnRefresh) {
                this.showRefreshProgress();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }


    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.attach(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running info fetch, drops the service reference and unbinds the cache service
     * bound in onCreate. The player connection was already released in onStop.
     */
    @Override
    protected void onDestroy() {
        if (this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }

        this.pendingItem = null;
        this.audioService = null;

        if (this.cacheBound) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
        }

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;

        switch(menuItem.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The scroll position is saved first, so refreshPlaylistView can return to it after
            // the expanded list arrives.
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                getEventPrefix();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                // Repeat menu items act only while a playlist exists. Otherwise they fall through
                // to the base class.
                if (playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            // The share text prefers the service's current track: listening_to with its title,
            // then a space and its URL. Next comes this list's current item through
            // buildTrackLabel. Last comes a generic line naming this activity.
            case R.id.share:
                String text = "";
                // The no_track placeholder title is skipped, so only the URL is shared in that
                // case.
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String trackTitle = this.audioService.getTrackTitle();
                    if (trackTitle != null && trackTitle.length() > 0
                            && !trackTitle.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasUrl()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }

                        text = text + currentItem.url;
                    }
                } else if (this.playlist != null && this.playlist.currentIndex() != -1) {
                    text = buildTrackLabel(playlist.currentItem());
                }

                String shareText = text;
                if (text.length() == 0) {
                    shareText = this.getString(R.string.listening_to, ActivityNames.getActivityName(this, this.activityIndex));
                }

                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(intent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }

        if (!handled) {
            return super.onOptionsItemSelected(menuItem);
        }
        return true;
    }


    /**
     * The visible row and player state are stored on every pause, so returning to the screen
     * scrolls back.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        configChanging = false;
    }


    /**
     * Runs each time a managed dialog is shown, including after recreation. TRACK_INFO_DIALOG
     * fills each row from the stored fields. GETTING_TRACK_INFO_DIALOG starts the matching
     * metadata fetch for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case TRACK_INFO_DIALOG:
                // Nothing is filled while the dialog is marked closed or its view was never
                // inflated.
                if (this.showingTrackInfo && this.trackInfoView != null) {
                    TextView titleView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        String title;
                        // An empty or missing title shows the track_has_no_title text instead.
                        if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                            title = this.trackInfoTitle;
                        } else {
                            title = this.getString(R.string.track_has_no_title);
                        }

                        titleView.setText(title);
                    }

                    View heading = this.trackInfoView.findViewById(R.id.artist_heading);
                    View line = this.trackInfoView.findViewById(R.id.artist_line);
                    TextView textView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                    // Each section's heading, divider and text are shown or hidden together, so an
                    // empty field leaves no orphan heading.
                    if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(this.trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = this.trackInfoView.findViewById(R.id.album_heading);
                    line = this.trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                    if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(this.trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = this.trackInfoView.findViewById(R.id.year_heading);
                    line = this.trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                    if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(this.trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // The stream details section is filled only by showTrackInfo from a successful
                    // live stream fetch.
                    heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView detailView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                    if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (detailView != null) {
                            detailView.setText(this.trackInfoShoutcast);
                            detailView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (detailView != null) {
                            detailView.setVisibility(View.GONE);
                        }
                    }

                    heading = this.trackInfoView.findViewById(R.id.description_heading);
                    line = this.trackInfoView.findViewById(R.id.description_line);
                    detailView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                    if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (detailView != null) {
                            detailView.setText(this.trackInfoDescription);
                            detailView.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the new text has been laid
                            // out. Scrolling earlier would be clamped to the old content height.
                            final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, Audio23690.this.trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (detailView != null) {
                            detailView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case GETTING_TRACK_INFO_DIALOG:
                // Live streams fetch Shoutcast details unless the same URL failed last time. Files
                // read tags, from assets through a file descriptor and from anything else by URL.
                // Both paths end in the info dialog.
                final AudioItem item = this.pendingItem;
                if (item != null) {
                    if (item.source.isLiveStream()) {
                        if (this.isDifferentFromLastBad(item.url)) {
                            this.pendingItem = item;
                            MetadataFetchTask task = new MetadataFetchTask(new TrackInfoListener() {
                                @Override
                                public final void onTrackInfo(ShoutcastInfo info) {
                                    // A success clears the last failure, so any stream can be
                                    // fetched again.
                                    Audio23690.this.lastBadHtml = "";
                                    Audio23690.this.showTrackInfo(item, info);
                                }

                                @Override
                                public final void onError() {
                                    // Remembering the failed URL makes the next request for it
                                    // skip the network and show title and description only.
                                    Audio23690.this.lastBadHtml = item.url;
                                    Audio23690.this.showTrackInfo(item, ShoutcastInfo.empty());
                                }
                            });
                            // The task is stored before it runs, so cancelling the progress dialog
                            // or destroying the activity can stop it.
                            this.infoTask = task;
                            task.execute(new String[]{item.url});
                        } else {
                            // A known-failing stream gets the empty sentinel, so the dialog shows
                            // without stream details.
                            this.showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    } else {
                        this.pendingItem = item;
                        // Files report their artist, album and year to
                        // Audio23690_TrackMetadataListener, which opens the info dialog with them.
                        if (item.isAsset()) {
                            AssetMetadataTask assetTask = new AssetMetadataTask(new Audio23690_TrackMetadataListener(this, item));
                            this.infoTask = assetTask;

                            try {
                                String url = item.url;
                                // Asset paths are relative to the playlist folder. With folder
                                // "music" and URL "a.mp3", "music/a.mp3" is opened. An empty or
                                // missing folder uses the URL as given.
                                String folder = this.playlist != null ? this.playlist.folder : null;
                                String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                                // openFd throws IOException when the asset cannot be opened, which
                                // leads to the fallback below.
                                assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                this.infoTask = null;
                                this.pendingItem = null;
                                // The info dialog still opens, with the title and description.
                                if (this.handler != null) {
                                    this.handler.post(new Audio23690_TrackInfoFallback(this, item));
                                }
                            }
                        } else {
                            UrlMetadataTask urlTask = new UrlMetadataTask(new Audio23690_TrackMetadataListener(this, item));
                            this.infoTask = urlTask;
                            urlTask.execute(new String[]{item.url});
                        }
                    }
                } else if (this.handler != null) {
                    // With no pending item, for example after a cancel, an error runnable is
                    // posted instead of a fetch.
                    this.handler.post(new Audio23690_TrackInfoError(this));
                }
        }

    }


    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes. Any repeat mode
     * other than ONE_TRACK or ALL_TRACKS checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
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


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the sound kind chosen in setSoundWithPermission. Codes 1 to 3 call
        // setRingtone with the matching RingtoneManager type when the first result is granted.
        switch (requestCode) {
            case 1:
                // The stored row index is used because this callback has no item argument. The
                // pending values are cleared afterwards whatever the result.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            // Other request codes belong to the base class, but the pending fields below are still
            // cleared after them.
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        this.pendingRequestCode = -1;
        this.pendingItemIndex = -1;
    }

    /**
     * On return from the background with a saved playlist, an EXPANDED status expands again from
     * resources. A SAVED status reloads the file with a one-day maximum age. Other statuses do
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Audio23690_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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

    /**
     * The flag is set here and cleared in onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the pending fetch item, the last failed URL, the dialog state and fields, the menu
     * flags and the status text, so onCreate can rebuild the same screen.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live dialog only while it shows. Otherwise the last
        // stored value is saved.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.showProgressOnRefresh);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds the player once, registers the three local receivers, redraws the controls from
     * whatever service is known, and starts a new cache reconciliation task. onStop undoes each
     * step.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // remember which player is preferred
        this.playerType = PodcastPreferences.getPlayerType(this);

        // The START intent binds with BIND_AUTO_CREATE. Playback state arrives later through
        // onServiceConnected.
        if (!this.playerBound && !this.bindRequested) {
            this.bindRequested = true;
            Intent intent = new Intent("com.cyrevik.ali_jaber.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.cyrevik.ali_jaber.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }

        // The filter's actions match exactly the ones AudioServiceReceiver tests for, and it adds
        // the DEFAULT category.
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.cyrevik.ali_jaber.broadcast.STATE_CHANGED");
            filter.addAction("com.cyrevik.ali_jaber.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.cyrevik.ali_jaber.broadcast.POSITION_CHANGED");
            filter.addAction("com.cyrevik.ali_jaber.broadcast.TRACK_CHANGED");
            filter.addAction("com.cyrevik.ali_jaber.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if (this.setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.cyrevik.ali_jaber.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.cyrevik.ali_jaber.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }

        if (this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.cyrevik.ali_jaber.Audio23690.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.cyrevik.ali_jaber.Audio23690.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.cyrevik.ali_jaber.Audio23690.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.cyrevik.ali_jaber.Audio23690.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.cyrevik.ali_jaber.Audio23690.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }

        // Runs before the player connection is made, so on first start the controls show "no
        // track" until onServiceConnected refreshes them.
        refreshPlaybackUi();

        // The task keeps a direct reference to this activity and reads its fields from its
        // background thread.
        this.prefetchTask = new PrefetchTask();
        this.prefetchTask.activity = this;
        this.prefetchTask.execute();
    }

    /**
     * Saves the list when it came from a file and the manager is idle, cancels the prefetch task,
     * unbinds the player, unregisters the receivers and drops the cached views. The cache service
     * stays bound until onDestroy.
     */
    @Override
    protected void onStop() {

        super.onStop();
        // Saving is skipped while the manager is already saving or expanding, because expansion
        // saves its own result.
        if (this.playlistExpandable && !Audio23690_PlaylistManager.isSavingOrExpanding(this))
            this.savePlaylist();

        if (this.prefetchTask != null) {
            this.prefetchTask.cancel(true);
            this.prefetchTask = null;
        }

        if (this.playerBound || this.bindRequested) {
            // Only the player is unbound here. The cache connection is not touched.
            // A bind still waiting for its connection is released too.
            this.unbindService(this.playerConnection);
            this.playerBound = false;
            this.bindRequested = false;
        }

        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        // Views are looked up again after restart, so the title and seek bar refresh from scratch.
        this.trackTitleText = null;
        this.seekBar = null;
        this.hideRefreshProgress();
    }


    /**
     * A background colour of -1 leaves the controls strip unchanged. The text colour goes to
     * applyToolbarColors, where -1 again means it is derived from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout) this.findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyToolbarColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.cyrevik.ali_jaber.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.cyrevik.ali_jaber.SetRingtoneService.ERROR".equals(action);
            }

        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }



    /**
     * Turns service broadcasts into screen updates: state changes drive buttons, seek bar and
     * blinking. Position and now-playing text update the time and title, and error messages
     * replace the title. Every broadcast is ignored while the service plays a different list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // if not this one, ignore
            if (! Audio23690.this.isPlayingThisPlaylist())
                return;


            // STATE_CHANGED carries the state name, which valueOf turns back into a PlaybackState.
            if ("com.cyrevik.ali_jaber.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.cyrevik.ali_jaber.extra.STATE");
                intent.getIntExtra("com.cyrevik.ali_jaber.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // While preparing, the pause button shows and the time resets, so the user can
                    // cancel before audio starts.
                    case Preparing:
                        if (Audio23690.this.audioService != null) {
                            Audio23690.this.setTrackTitle(Audio23690.this.audioService.getTrackTitle());
                        }

                        Audio23690.this.updatePlayPauseButtons(true);
                        Audio23690.this.stopProgressUpdates();
                        if (Audio23690.this.seekBar != null) {
                            Audio23690.this.seekBar.setProgress(0);
                        }
                        Audio23690.this.setCurrentTime("0:00");
                        break;
                    // The seek bar may have been nulled in onStop, so it is looked up again before
                    // being reset.
                    case Stopped:
                        if (Audio23690.this.seekBar == null) {
                            Audio23690.this.seekBar = (SeekBar) Audio23690.this.findViewById(R.id.seekbar);
                        }

                        if (Audio23690.this.seekBar != null) {
                            Audio23690.this.seekBar.setProgress(0);
                        }

                        Audio23690.this.setCurrentTime("0:00");
                        Audio23690.this.updatePlayPauseButtons(false);
                        Audio23690.this.stopProgressUpdates();
                        // A real title is cleared on stop, but the no_track placeholder is kept.
                        if (Audio23690.this.statusText != null && !Audio23690.this.statusText.equals(Audio23690.this.getString(R.string.no_track))) {
                            Audio23690.this.setTrackTitle("");
                        }
                        break;
                    // A full refresh reads duration and position and starts progressUpdater.
                    // Stopping the blink afterwards leaves the time visible.
                    case Playing:
                        Audio23690.this.refreshPlaybackUi();
                        Audio23690.this.updatePlayPauseButtons(true);
                        Audio23690.this.stopProgressUpdates();
                        break;
                    // Pausing starts the time blink unless a tick is already pending.
                    case Paused:
                        Audio23690.this.updatePlayPauseButtons(false);
                        if (Audio23690.this.blinkController != null && !Audio23690.this.blinkController.scheduled) {
                            Audio23690.this.blinkController.handler.postDelayed(Audio23690.this.blinkController.tick, Audio23690.this.blinkController.intervalMs);
                            Audio23690.this.blinkController.scheduled = true;
                        }
                        break;
                    default:
                        break;
                }

                // Rows are redrawn after any state change so the current row shows the new state.
                RecyclerView.Adapter adapter = Audio23690.this.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.cyrevik.ali_jaber.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio23690.this.seekBar != null) {
                    int position = intent.getIntExtra("com.cyrevik.ali_jaber.extra.SEEK_POSITION", 0);
                    Audio23690.this.seekBar.setProgress(position);
                    Audio23690.this.setCurrentTime(TimeFormat.format(position));
                }
            } else {
                if ("com.cyrevik.ali_jaber.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlaying = intent.getStringExtra("com.cyrevik.ali_jaber.extra.NOW_PLAYING_TEXT");
                    if (nowPlaying != null && nowPlaying.length() != 0) {
                        // Late now-playing text after a stop is turned into an empty title, unless
                        // the placeholder is already shown. Empty text becomes the no_track
                        // placeholder.
                        if (Audio23690.this.audioService != null && Audio23690.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && Audio23690.this.statusText != null && !Audio23690.this.statusText.equals(Audio23690.this.getString(R.string.no_track))) {
                            nowPlaying = "";
                        }
                    } else {
                        nowPlaying = Audio23690.this.getString(R.string.no_track);
                    }

                    Audio23690.this.setTrackTitle(nowPlaying);
                } else if (!"com.cyrevik.ali_jaber.broadcast.TRACK_CHANGED".equals(action) && "com.cyrevik.ali_jaber.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.cyrevik.ali_jaber.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        Audio23690.this.setTrackTitle(errorMessage);
                    }
                }
            }

        }
    }

    /**
     * Applies manager results. LOADED and EXPANDED replace this screen's list with the manager's,
     * keeping the stored modes, and sync it to the service. LOADED also saves it again. NOT_LOADED
     * falls back to expanding. ERROR_EXPANDING hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean applyToService = true;
            if ("com.cyrevik.ali_jaber.Audio23690.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The match is tested against the previous list, before it is replaced. The
                // service gets the loaded list only when it is bound and holds no list or a
                // matching one.
                if (Audio23690.this.audioService == null || Audio23690.this.audioService.getPlaylist() != null && !Audio23690.this.audioService.getPlaylist().matches(Audio23690.this.playlist)) {
                    applyToService = false;
                }

                // Modes are read from preferences before the swap, so user settings override
                // whatever modes the file stored.
                Playlist.RepeatMode repeatMode = Audio23690.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio23690.this.getShuffleMode();
                Playlist loadedPlaylist = Audio23690_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Audio23690.this.playlist = loadedPlaylist;
                    Audio23690.this.playlist.repeatMode = repeatMode;
                    Audio23690.this.playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist already gives the service the list when it held one. The
                    // applyToService step below repeats the hand-over under its own condition.
                    Audio23690.this.syncServicePlaylist(Audio23690.this.playlist);
                    Audio23690.this.refreshPlaylistView();
                    Audio23690.this.updateShuffleIndicator(Audio23690.this.getShuffleMode());
                    Audio23690.this.updateRepeatIndicator(Audio23690.this.getRepeatMode());
                    // The loaded list is saved again through the manager, which also fills its
                    // static slot.
                    Audio23690.this.savePlaylist();
                    if (applyToService) {
                        Audio23690.this.audioService.setPlaylist(Audio23690.this.playlist);
                        Audio23690.this.audioService.startPosition = 0;
                    }

                    Audio23690.this.refreshPlaybackUi();
                    if (Audio23690.this.audioService != null && Audio23690.this.isPlayingThisPlaylist() && Audio23690.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (Audio23690.this.blinkController != null && !Audio23690.this.blinkController.scheduled) {
                            Audio23690.this.blinkController.handler.postDelayed(Audio23690.this.blinkController.tick, Audio23690.this.blinkController.intervalMs);
                            Audio23690.this.blinkController.scheduled = true;
                        }
                    }
                }
            } else if ("com.cyrevik.ali_jaber.Audio23690.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to rebuilding the list from the resource arrays.
                Audio23690.this.expandPlaylist();
            } else if ("com.cyrevik.ali_jaber.Audio23690.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Audio23690.this.audioService == null || Audio23690.this.audioService.getPlaylist() != null && !Audio23690.this.audioService.getPlaylist().matches(Audio23690.this.playlist)) {
                    applyToService = false;
                }

                Playlist.RepeatMode repeatMode = Audio23690.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio23690.this.getShuffleMode();
                Playlist expandedPlaylist = Audio23690_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    Audio23690.this.playlist = expandedPlaylist;
                    Audio23690.this.playlist.repeatMode = repeatMode;
                    Audio23690.this.playlist.shuffleMode = shuffleMode;
                    Audio23690.this.syncServicePlaylist(Audio23690.this.playlist);
                    Audio23690.this.refreshPlaylistView();
                    Audio23690.this.updateShuffleIndicator(Audio23690.this.getShuffleMode());
                    Audio23690.this.updateRepeatIndicator(Audio23690.this.getRepeatMode());
                    if (applyToService) {
                        Audio23690.this.audioService.setPlaylist(Audio23690.this.playlist);
                        Audio23690.this.audioService.startPosition = 0;
                    }
                }

                // The spinner is hidden even when the manager returned no list.
                Audio23690.this.hideRefreshProgress();
            } else if ("com.cyrevik.ali_jaber.Audio23690.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.cyrevik.ali_jaber.Audio23690.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status is sent as a PlaylistStatus name. Of the error statuses, only
                // ERROR_EXPANDING hides the spinner.
                String statusName = intent.getStringExtra("com.cyrevik.ali_jaber.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Audio23690.this.hideRefreshProgress();
                            break;
                        default:
                            break;
                    }

                }
            }
        }
    }

    /**
     * Background pass that brings this playlist's cache entries in line with the files on storage
     * and the service's playback. It returns whether any entry changed, and onPostExecute then
     * redraws the list.
     */
    final class PrefetchTask extends AsyncTask {
        Audio23690 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = this.activity.playlist;
            boolean changed = false;
            if (playlist != null && this.activity.audioCacheService != null) {
                String storageState = Environment.getExternalStorageState();
                // Read-only storage counts as available, since cached files only need to be read.
                boolean storageAvailable = "mounted".equals(storageState) || "mounted_ro".equals(storageState);

                // With downloads not allowed, queued entries are left queued.
                boolean downloadAllowed = ConnectionUtils.isDownloadAllowed();

                // With a bound service, entries also get playback statuses. Without one, only the
                // file checks in the else branch run.
                if (this.activity.audioService != null) {
                    boolean playingThisPlaylist = this.activity.playlist.matches(this.activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    // When another list is playing, the none() placeholder stands in for the
                    // current item.
                    if (playingThisPlaylist) {
                        currentItem = this.activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.none();
                    }
                    int size = this.activity.playlist.size();

                    for (int index = 0; index < size && !this.isCancelled(); index++) {
                        AudioItem item = this.activity.playlist.itemAt(index);
                        if (item == null) {
                            continue;
                        }
                        String url = item.url;
                        boolean isCurrent;
                        // URLs are normalised and compared without case. Missing URLs make the row
                        // not current.
                        if (currentItem != null && item.url != null && currentItem.url != null) {
                            isCurrent = AudioItem.normalizeUrl(item.url).equalsIgnoreCase(AudioItem.normalizeUrl(currentItem.url));
                        } else {
                            isCurrent = false;
                        }

                        // A downloaded entry marked enabled but whose file is gone or unreadable
                        // is disabled. A disabled DOWNLOADED entry is enabled again when its file
                        // exists, or reset to NONE when it does not.
                        if (this.activity.audioCacheService.isDownloaded(url)) {
                            CacheItem cacheItem = this.activity.audioCacheService.getItem(url);
                            if (cacheItem.enabled) {
                                if (!(storageAvailable && this.activity.cachedFileExists(cacheItem.filename))) {
                                    this.activity.audioCacheService.setItemEnabled(url, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.Status.DOWNLOADED) {
                                if (storageAvailable && this.activity.cachedFileExists(cacheItem.filename)) {
                                    this.activity.audioCacheService.setItemEnabled(url, true);
                                } else {
                                    this.activity.audioCacheService.setItemStatus(url, CacheItem.Status.NONE);
                                }
                                changed = true;
                            }

                            // Queued entries start downloading when allowed and the item is a
                            // downloadable non-stream. Entries marked PLAYING or STREAMING that
                            // are no longer the playing row become STOPPED.
                            CacheItem.Status cacheState = cacheItem.state;
                            if (downloadAllowed && cacheState == CacheItem.Status.QUEUED) {
                                if (item.isDownloadable() && !item.source.isLiveStream()) {
                                    this.activity.audioCacheService.download(item.url);
                                }
                            } else if ((cacheState == CacheItem.Status.PLAYING || cacheState == CacheItem.Status.STREAMING) && (!playingThisPlaylist || !isCurrent)) {
                                this.activity.audioCacheService.setItemStatus(url, CacheItem.Status.STOPPED);
                                changed = true;
                            }
                        }

                        // The current row's status follows the service: STREAMING or PLAYING while
                        // it plays, PAUSED while paused. Any other state leaves the row's status
                        // unchanged.
                        if (playingThisPlaylist && isCurrent) {
                            CacheItem.Status newState;
                            if (this.activity.audioService.isPlaying()) {
                                if (this.activity.audioService.isStreaming()) {
                                    newState = CacheItem.Status.STREAMING;
                                } else {
                                    newState = CacheItem.Status.PLAYING;
                                }
                            } else {
                                if (!this.activity.audioService.isPaused()) {
                                    continue;
                                }
                                newState = CacheItem.Status.PAUSED;
                            }
                            this.activity.audioCacheService.setItemStatus(url, newState);
                            changed = true;
                        }
                    }
                } else {
                    // Without a service, only the file checks run. An enabled entry with its file
                    // present is skipped, and so is a disabled one whose state is not DOWNLOADED.
                    int size = this.activity.playlist.size();

                    for (int index = 0; index < size && !this.isCancelled(); index++) {
                        AudioItem item = this.activity.playlist.itemAt(index);
                        if (item == null) {
                            continue;
                        }
                        String url = item.url;
                        if (this.activity.audioCacheService.isDownloaded(url)) {
                            CacheItem cacheItem = this.activity.audioCacheService.getItem(url);
                            if (cacheItem.enabled) {
                                if (storageAvailable && this.activity.cachedFileExists(cacheItem.filename)) {
                                    continue;
                                }
                                this.activity.audioCacheService.setItemEnabled(url, false);
                            } else {
                                if (cacheItem.state != CacheItem.Status.DOWNLOADED) {
                                    continue;
                                }
                                if (storageAvailable && this.activity.cachedFileExists(cacheItem.filename)) {
                                    this.activity.audioCacheService.setItemEnabled(url, true);
                                } else {
                                    this.activity.audioCacheService.setItemStatus(url, CacheItem.Status.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            }

            // The Boolean result is passed to onPostExecute on the UI thread.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * The list is redrawn only when something changed and the task was not cancelled, so a
         * stopped activity is not touched.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!this.isCancelled() && changed && this.activity.playlistView != null) {
                RecyclerView.Adapter adapter = this.activity.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }
}
