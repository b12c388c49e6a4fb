/*
 * Runs playlist work on an IntentService worker thread: LOAD reads a stored playlist, EXPAND
 * rebuilds the current playlist with tracks from string-array resources and may then save it, and
 * SAVE writes the current playlist to a private file. Each step records a PlaylistStatus both in a
 * volatile field and in shared preferences, so the static getStatus and is* helpers can read it
 * from any context without a service instance. Results go out as local broadcasts whose extras
 * carry the file name, the playlist id or the status name. The loaded or expanded playlist is kept
 * in a static field that other code reads through getCurrentPlaylist. A CANCEL intent is handled
 * on the main thread in onStartCommand, and it sets flags that the worker checks after loading and
 * around expanding.
 */
package com.cyrevik.ali_jaber;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio23690_PlaylistManager extends IntentService {
    /**
     * Static, so the last loaded or expanded playlist is shared by every instance and outlives the
     * service that produced it.
     */
    private static Playlist currentPlaylist = null;
    private LocalBroadcastManager broadcastManager;
    /**
     * Written on the main thread in onStartCommand and read on the worker thread, hence volatile;
     * it is only ever set to true.
     */
    private volatile boolean cancelled;
    /**
     * Holds the builder of the expansion in progress so the main thread can cancel it in
     * onStartCommand or onDestroy.
     */
    private volatile Playlist.Builder expander;
    /**
     * Holds the storage object of the current load or save so the main thread can mark it
     * CANCELLED.
     */
    private volatile Playlist.Storage playlistFile;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Builds an explicit LOAD intent with a maximum age of 0, which turns off the age check in
     * loadPlaylist; a LOAD intent without that extra gets one day (86400000) as its default in
     * onHandleIntent.
     */
    static Intent newLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.cyrevik.ali_jaber.Audio23690.PlaylistManager.action.LOAD", null, context, Audio23690_PlaylistManager.class);
        intent.putExtra("com.cyrevik.ali_jaber.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.cyrevik.ali_jaber.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns the playlist only if the load was not cancelled, did not end FAILED and passed the
     * age check; on success it sets FRESH and passes the playlist to AudioService. A cancelled or
     * FAILED load returns null and leaves the status the caller set, while FileNotFoundException
     * gives NOT_FOUND and any other IOException gives ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        this.playlistFile = new Playlist.Storage();
        Playlist playlist = null;
        if (this.playlistFile != null) {
            PlaylistStatus failureStatus;
            try {
                // The clock is read before the load starts, so time spent reading the file does
                // not count toward the playlist's age.
                long currentTimeMillis = System.currentTimeMillis();
                this.playlistFile.load(this, filename);
                if (!this.playlistFile.isCancelled() && this.playlistFile.state != Playlist.Storage.State.FAILED) {
                    // A positive maximum age rejects files saved too long ago or with a future timestamp.
                    long age = currentTimeMillis - this.playlistFile.timestamp;
                    // For example, with maxAgeMillis at 86400000 (one day), a file saved 25 hours
                    // ago or with a timestamp in the future is reported as STALE.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    playlist = new Playlist(this.playlistFile, this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                    return playlist;
                }
                return playlist;
            } catch (FileNotFoundException e) {
                failureStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                failureStatus = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(failureStatus);
        }
        return playlist;
    }

    /**
     * Reads the status name that setStatus persisted; it returns UNKNOWN when the preferences are
     * unavailable or no status has been stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.cyrevik.ali_jaber.Audio23690.PlaylistManager", MODE_PRIVATE);
        return sharedPreferences != null && sharedPreferences.contains("STATUS")
                ? PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name())) : PlaylistStatus.UNKNOWN;
    }

    /**
     * A null or empty file name, or a null playlist, ends in ERROR_SAVING and an error broadcast,
     * and nothing is written. openFileOutput with MODE_PRIVATE replaces any existing file.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // SAVING is set before writing, so isSavingOrExpanding reports true during the write and
        // onDestroy leaves the storage state alone.
        setStatus(PlaylistStatus.SAVING);
        this.playlistFile = new Playlist.Storage(playlist);
        if (this.playlistFile == null) {
            return;
        }
        try {
            Playlist.Storage storage = this.playlistFile;
            // The storage state goes from RUNNING to DONE on success or to FAILED when opening or
            // writing throws.
            storage.state = Playlist.Storage.State.RUNNING;
            DataOutputStream dataOutputStream = null;
            try {
                dataOutputStream = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)));
                storage.write(dataOutputStream);
                storage.state = Playlist.Storage.State.DONE;
            } catch (IOException e) {
                storage.state = Playlist.Storage.State.FAILED;
                throw e;
            } finally {
                // An IOException from flush or close reaches the outer catch and the save is
                // reported as ERROR_SAVING; the stream is closed even when flush fails.
                if (dataOutputStream != null) {
                    try {
                        dataOutputStream.flush();
                    } finally {
                        dataOutputStream.close();
                    }
                }
            }
            // This point is reached only after write, flush and close all succeed.
            setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction("com.cyrevik.ali_jaber.Audio23690.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intent.addCategory("android.intent.category.DEFAULT");
            intent.putExtra("com.cyrevik.ali_jaber.PlaylistManager.extra.FILENAME", filename);
            this.broadcastManager.sendBroadcast(intent);
            return;
        } catch (IOException e) {
            e.printStackTrace();
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Sends the status field as it is now, so every caller sets the failure status first; the file
     * name and playlist id extras are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.cyrevik.ali_jaber.Audio23690.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.cyrevik.ali_jaber.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            intent.putExtra("com.cyrevik.ali_jaber.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.cyrevik.ali_jaber.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Updates the field that broadcasts read, then persists the name with commit, which writes
     * synchronously, so a getStatus call made right afterward sees the new value.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        this.status = playlistStatus;
        SharedPreferences sharedPreferences = getSharedPreferences("com.cyrevik.ali_jaber.Audio23690.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", playlistStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The action and broadcast strings start with this prefix; the extra keys use a different
     * prefix and are not built from it.
     */
    public static String getActionPrefix() {
        return "com.cyrevik.ali_jaber.Audio23690.PlaylistManager.";
    }


    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks read the persisted status rather than a field, so they work from any context
     * even when no service instance exists.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }


    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }


    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A load's storage that is still PENDING or RUNNING is marked CANCELLED, except while SAVING.
     * A builder that is still PENDING or RUNNING is cancelled, and the worker sees this through
     * isCancelled.
     */
    public void onDestroy() {
        if (this.status != PlaylistStatus.SAVING && this.playlistFile != null
                && (this.playlistFile.state == Playlist.Storage.State.PENDING || this.playlistFile.state == Playlist.Storage.State.RUNNING)) {
            this.playlistFile.state = Playlist.Storage.State.CANCELLED;
        }
        if (this.expander != null && (this.expander.state == Playlist.Builder.State.PENDING || this.expander.state == Playlist.Builder.State.RUNNING)) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the worker thread, one queued intent at a time, and dispatches on the action.
     */
    protected void onHandleIntent(Intent intent) {
        String filename;
        if (intent != null) {
            String action = intent.getAction();
            if ("com.cyrevik.ali_jaber.Audio23690.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra("com.cyrevik.ali_jaber.PlaylistManager.extra.FILENAME");
                // For example, an intent from newLoadIntent carries 0 and loads a file of any age,
                // while an intent without this extra rejects files older than one day.
                long maxAgeMillis = intent.getLongExtra("com.cyrevik.ali_jaber.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist loaded = loadPlaylist(filename, maxAgeMillis);
                // Cancellation from the flag, the storage or the builder wins over the result: the
                // status becomes CANCELLED_LOADING and currentPlaylist is left as it was.
                if (this.cancelled || ((this.playlistFile != null && this.playlistFile.isCancelled()) || (this.expander != null && this.expander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (loaded != null) {
                    if (loaded != null) {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction("com.cyrevik.ali_jaber.Audio23690.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        loadedIntent.addCategory("android.intent.category.DEFAULT");
                        // Set before the broadcast is sent, so receivers that call
                        // getCurrentPlaylist get the new list.
                        currentPlaylist = loaded;
                        loadedIntent.putExtra("com.cyrevik.ali_jaber.PlaylistManager.extra.FILENAME", filename);
                        loadedIntent.putExtra("com.cyrevik.ali_jaber.PlaylistManager.extra.PLAYLIST_ID", loaded.id);
                        this.broadcastManager.sendBroadcast(loadedIntent);
                    }
                } else {
                    // The status extra is STALE, NOT_FOUND or ERROR_LOADING from loadPlaylist, or
                    // still LOADING when the storage ended FAILED.
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction("com.cyrevik.ali_jaber.Audio23690.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                    notLoadedIntent.putExtra("com.cyrevik.ali_jaber.PlaylistManager.extra.STATUS", this.status.name());
                    notLoadedIntent.putExtra("com.cyrevik.ali_jaber.PlaylistManager.extra.FILENAME", filename);
                    this.broadcastManager.sendBroadcast(notLoadedIntent);
                }
            } else if ("com.cyrevik.ali_jaber.Audio23690.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                String playlistId;
                if (playlist != null) {
                    playlistId = playlist.id;
                    int filesResId = intent.getIntExtra("com.cyrevik.ali_jaber.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.cyrevik.ali_jaber.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.cyrevik.ali_jaber.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.cyrevik.ali_jaber.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    filename = intent.getStringExtra("com.cyrevik.ali_jaber.PlaylistManager.extra.FILENAME");
                    // A null file name also passes this test; if the flag is true, savePlaylist
                    // then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.cyrevik.ali_jaber.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    Playlist expanded;
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        expanded = null;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            this.expander = new Playlist.Builder(playlist.id, playlist.name);
                            if (this.expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // The builder starts with the current playlist's id and name,
                                // copies its flags, mode, order and extras, and then adds tracks
                                // from the four string arrays named by the intent's resource IDs.
                                Playlist.Builder builder = this.expander;
                                builder.flags = playlist.flags;
                                builder.mode = playlist.mode;
                                builder.order = playlist.order;
                                builder.extras = playlist.extras;
                                expanded = builder.addTracks(files, titles, descriptions, trackTypes).build();
                            } else {
                                expanded = null;
                            }
                        } else {
                            expanded = null;
                        }
                    } else {
                        expanded = null;
                    }
                    // A builder cancelled from the main thread during build gives
                    // CANCELLED_EXPANDING even when a result came back.
                    if (this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is passed the expanded result, so a service playing this
                        // list gets its new tracks.
                        AudioService.onPlaylistExpanded(expanded);
                        if (expanded != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction("com.cyrevik.ali_jaber.Audio23690.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory("android.intent.category.DEFAULT");
                            // The expanded playlist replaces the current one before the broadcast,
                            // as in the load path.
                            currentPlaylist = expanded;
                            expandedIntent.putExtra("com.cyrevik.ali_jaber.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                            this.broadcastManager.sendBroadcast(expandedIntent);
                        }
                        // The save uses the file name from the EXPAND intent, and the status then
                        // moves from EXPANDED to SAVING and on to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expanded, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no current playlist there is nothing to expand, so the error broadcast
                    // carries neither a file name nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.cyrevik.ali_jaber.Audio23690.PlaylistManager.action.SAVE".equals(action)) {
                // Saves whatever currentPlaylist holds; if it is null, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("com.cyrevik.ali_jaber.PlaylistManager.extra.FILENAME"));
            } else {
                "com.cyrevik.ali_jaber.Audio23690.PlaylistManager.action.CANCEL".equals(action);
            }
        }
    }


    /**
     * Runs on the main thread as soon as an intent arrives, so a CANCEL takes effect while the
     * worker is still busy. It sets the flag, marks the storage and the builder cancelled, and
     * stops the service. The intent still goes to super and is queued, but in onHandleIntent it
     * starts no work.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (!(intent == null || !"com.cyrevik.ali_jaber.Audio23690.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
            this.cancelled = true;
            if (this.playlistFile != null) {
                this.playlistFile.state = Playlist.Storage.State.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    public Audio23690_PlaylistManager() {
        // Passes the name of the worker thread to IntentService.
        super("Audio23690_PlaylistManager");
    }
}
