/*
 * Plays one Playlist at a time with a MediaPlayer. Started intents carry play, pause, stop,
 * previous and next. A PLAY that names a list the service does not hold stores the wanted id and
 * index and fires the request's load intent; the static onPlaylistLoaded and onPlaylistExpanded
 * later pass the list in on the main thread. playTrack is the only place a MediaPlayer is created,
 * and its listeners move the state through Preparing and Playing, then on to the next track or to
 * Stopped. Every state change, track change, seek and error goes out as a local broadcast, and
 * bound clients query and seek through the binder.
 */
package com.cyrevik.ali_jaber;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * The player: plays the tracks of one playlist with MediaPlayer, driven by started intents and by
 * clients bound through its LocalBinder, and tells them what it does through local broadcasts.
 */
public class AudioService extends Service {
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    /**
     * Set in onCreate and cleared in onDestroy only while it is still this instance; the static
     * offers reach the service through it and are dropped when no service is running.
     */
    private static volatile AudioService running;

    /** Where the next track that starts begins, in milliseconds. */
    public int startPosition = 0;
    private final LocalBinder<AudioService> binder = new LocalBinder<>(this);
    private LocalBroadcastManager broadcastManager;
    private Handler handler;
    private MediaPlayer player;
    private Playlist playlist;
    private PlaybackState state = PlaybackState.Stopped;
    private AudioItem currentItem;
    /**
     * True while the current url plays from a downloaded file; it is not reset for asset tracks,
     * but isStreaming checks for an asset first.
     */
    private boolean playingCachedFile;
    private boolean autoPlay;
    /**
     * Taken from PLAY intents and echoed in every STATE_CHANGED broadcast; the service does not
     * use it otherwise.
     */
    private int playerType;
    /**
     * Id of a list requested but not loaded yet; takePlaylist adopts the list with this id and
     * clears it.
     */
    private String pendingPlaylistId;
    /**
     * Index to play once the pending list arrives; -1 plays that list's current track, or its
     * first track.
     */
    private int pendingTrackIndex = -1;

    public String getPlayAction() {
        return "com.cyrevik.ali_jaber.audio.action.PLAY";
    }

    public String getPauseAction() {
        return "com.cyrevik.ali_jaber.audio.action.PAUSE";
    }

    public String getStopAction() {
        return "com.cyrevik.ali_jaber.audio.action.STOP";
    }

    public String getPreviousAction() {
        return "com.cyrevik.ali_jaber.audio.action.PREVIOUS";
    }

    public String getNextAction() {
        return "com.cyrevik.ali_jaber.audio.action.NEXT";
    }

    /** The manager has loaded a list: a running service holding or waiting for it takes it. */
    public static void onPlaylistLoaded(Playlist playlist) {
        offer(playlist);
    }

    /** The manager has expanded a list: a running service holding or waiting for it takes it. */
    public static void onPlaylistExpanded(Playlist playlist) {
        offer(playlist);
    }

    // The manager calls from its worker thread; the list is taken on the main thread.
    private static void offer(final Playlist loaded) {
        // Read once into a local, so a concurrent onDestroy clearing the field cannot null it
        // between the check and the post.
        final AudioService service = running;
        if (service != null && loaded != null) {
            // Posted to the main looper, so takePlaylist runs on the same thread as the intents
            // and player callbacks that also use playlist.
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.takePlaylist(loaded);
                }
            });
        }
    }

    private void takePlaylist(Playlist loaded) {
        // A list awaited since a PLAY intent is adopted and played. A list that matches the one
        // held replaces it without interrupting playback, and any other list is ignored.
        if (loaded.id != null && loaded.id.equals(pendingPlaylistId)) {
            pendingPlaylistId = null;
            playlist = loaded;
            play(pendingTrackIndex);
        } else if (loaded.matches(playlist)) {
            // The track being played stays current in the new list.
            if (currentItem != null) {
                for (int i = 0; i < loaded.size(); i++) {
                    if (AudioItem.isSameTrack(currentItem, loaded.itemAt(i))) {
                        loaded.setCurrentIndex(i);
                        break;
                    }
                }
            }
            // setState only updates the list it holds, so the current state is copied into the
            // replacement.
            loaded.playbackState = state;
            playlist = loaded;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // The main looper is named explicitly because offer posts to this handler from the
        // manager's worker thread.
        handler = new Handler(Looper.getMainLooper());
        running = this;
    }

    @Override
    public void onDestroy() {
        release();
        if (running == this) {
            running = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action falls through and does nothing.
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            // Without the extra, the previous player type is kept.
            playerType = intent.getIntExtra("com.cyrevik.ali_jaber.extra.PLAYER_TYPE", playerType);
            int index = intent.getIntExtra("com.cyrevik.ali_jaber.extra.TRACK_INDEX", -1);
            String playlistId = intent.getStringExtra("com.cyrevik.ali_jaber.extra.PLAYLIST_ID");
            // With no id, or with the id of the list already held, the track plays at once.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // Not the list held: have it loaded, and play once it arrives.
                pendingPlaylistId = playlistId;
                pendingTrackIndex = index;
                PendingIntent loadIntent = intent.getParcelableExtra("com.cyrevik.ali_jaber.extra.PLAYLIST_LOAD_INTENT");
                if (loadIntent != null) {
                    try {
                        // Without a load intent, the request waits until a list with this id is
                        // offered by some other load.
                        loadIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                play(index);
            }
        } else if (getPauseAction().equals(action)) {
            // Pause acts only while Playing; during Preparing it is ignored, so a track still
            // preparing starts anyway.
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getPreviousAction().equals(action)) {
            if (playlist != null) {
                // When prev or advance returns -1, playback is left as it is.
                int index = playlist.prev();
                if (index != -1) {
                    playTrack(index);
                }
            }
        } else if (getNextAction().equals(action)) {
            if (playlist != null) {
                // MANUAL is passed for a user skip; the completion listener passes TRACK_ENDED
                // instead.
                int index = playlist.advance(Playlist.AdvanceReason.MANUAL);
                if (index != -1) {
                    playTrack(index);
                }
            }
        }
        return START_NOT_STICKY;
    }

    /** An index outside the list plays its current track, or the first; a paused track resumes. */
    private void play(int index) {
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        if (!playlist.isValidIndex(index)) {
            // For example, index 7 on a 5-track list whose current index is 2 plays track 2; with
            // no current track it plays track 0.
            index = playlist.currentIndex() != -1 ? playlist.currentIndex() : 0;
        }
        // Resuming needs the same index and the same url, so a reloaded list holding a different
        // track at that index restarts playback instead.
        if (state == PlaybackState.Paused && index == playlist.currentIndex()
                && AudioItem.isSameTrack(currentItem, playlist.itemAt(index))) {
            player.start();
            setState(PlaybackState.Playing);
        } else {
            playTrack(index);
        }
    }

    private void playTrack(int index) {
        // The old player is freed first, so at most one MediaPlayer exists, and its listeners go
        // with it.
        release();
        playlist.setCurrentIndex(index);
        AudioItem item = playlist.itemAt(index);
        currentItem = item;
        MediaPlayer mediaPlayer = new MediaPlayer();
        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                // Folder "audio" and url "a.mp3" open the asset "audio/a.mp3"; an empty or null
                // folder opens "a.mp3".
                String path = folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url;
                AssetFileDescriptor fd = getAssets().openFd(path);
                try {
                    mediaPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                } finally {
                    fd.close();
                }
            } else {
                // A url downloaded into the shared cache plays from its file.
                String path = cachedPath(item.url);
                playingCachedFile = path != null;
                mediaPlayer.setDataSource(playingCachedFile ? path : item.url);
            }
        } catch (IOException | IllegalArgumentException | IllegalStateException | SecurityException e) {
            mediaPlayer.release();
            stop();
            broadcastError("Unable to play " + item.title + ": " + e.getMessage());
            return;
        }
        player = mediaPlayer;
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                if (startPosition > 0) {
                    mp.seekTo(startPosition);
                }
                startPosition = 0;
                mp.start();
                setState(PlaybackState.Playing);
            }
        });
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // The repeat and shuffle modes of the list choose the next track; none stops.
                int next = playlist != null ? playlist.advance(Playlist.AdvanceReason.TRACK_ENDED) : -1;
                if (next != -1) {
                    playTrack(next);
                } else {
                    stop();
                }
            }
        });
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // The title is read before stop clears the current item.
                String title = getTrackTitle();
                stop();
                broadcastError("Unable to play " + title + " (error " + what + ")");
                // Returning true marks the error as handled, so MediaPlayer does not also call
                // onCompletion.
                return true;
            }
        });
        // Preparing asynchronously keeps network urls from blocking the main thread; onPrepared
        // then seeks and starts playback.
        mediaPlayer.prepareAsync();
        setState(PlaybackState.Preparing);
        // TRACK_CHANGED and the now-playing text go out straight away, while the track is still
        // preparing.
        Intent trackChanged = new Intent("com.cyrevik.ali_jaber.broadcast.TRACK_CHANGED");
        trackChanged.putExtra("com.cyrevik.ali_jaber.extra.TRACK_INDEX", index);
        send(trackChanged);
        Intent nowPlaying = new Intent("com.cyrevik.ali_jaber.broadcast.NOW_PLAYING_TEXT_CHANGED");
        nowPlaying.putExtra("com.cyrevik.ali_jaber.extra.NOW_PLAYING_TEXT", item.title);
        send(nowPlaying);
    }

    /** The existing file of the url's entry marked downloaded in the shared cache, else null. */
    private static String cachedPath(String url) {
        // Only the shared "audio_cache.dat" map is consulted; an entry marked downloaded whose
        // file has since gone falls back to the url.
        AudioCacheMap map = AudioCacheService.getCacheMap("audio_cache.dat");
        if (map == null || !map.isInCache(url)) {
            return null;
        }
        String path = map.getFilePath(url);
        return new File(path).exists() ? path : null;
    }

    private void stop() {
        release();
        currentItem = null;
        setState(PlaybackState.Stopped);
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // The list keeps its own copy of the state, and takePlaylist hands that copy on to a
            // replacement list.
            playlist.playbackState = newState;
        }
        Intent intent = new Intent("com.cyrevik.ali_jaber.broadcast.STATE_CHANGED");
        intent.putExtra("com.cyrevik.ali_jaber.extra.STATE", newState.name());
        intent.putExtra("com.cyrevik.ali_jaber.extra.PLAYER_TYPE", playerType);
        send(intent);
    }

    private void broadcastError(String message) {
        Intent intent = new Intent("com.cyrevik.ali_jaber.broadcast.ERROR");
        intent.putExtra("com.cyrevik.ali_jaber.extra.ERROR_MESSAGE", message);
        send(intent);
    }

    private void send(Intent intent) {
        // Receivers' filters must list this category to match these broadcasts.
        intent.addCategory("android.intent.category.DEFAULT");
        broadcastManager.sendBroadcast(intent);
    }

    /** With auto-play on, a playlist handed over starts playing. */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (autoPlay && playlist != null) {
            // With auto-play on, the list's current track plays, or its first track when it has
            // none.
            play(playlist.currentIndex());
        }
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    private boolean isPrepared() {
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    /** -1 when no track is ready. */
    public int getPosition() {
        // Only Playing and Paused have a prepared player; during Preparing a player exists, but -1
        // is returned.
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    /** -1 when no track is ready. */
    public int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    /** No track ready yet: none loaded, or still preparing. */
    public boolean isLoading() {
        return state == PlaybackState.Stopped || state == PlaybackState.Preparing;
    }

    /** The track plays from the network. */
    public boolean isStreaming() {
        // An asset or a downloaded file plays locally; any other url plays over the network.
        return currentItem != null && !currentItem.isAsset() && !playingCachedFile;
    }

    public boolean hasTrack() {
        return currentItem != null;
    }

    public String getTrackTitle() {
        return currentItem != null ? currentItem.title : "";
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public void seekTo(int position) {
        if (isPrepared()) {
            player.seekTo(position);
            Intent intent = new Intent("com.cyrevik.ali_jaber.broadcast.POSITION_CHANGED");
            intent.putExtra("com.cyrevik.ali_jaber.extra.SEEK_POSITION", position);
            send(intent);
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Without a list this reports OFF, and getShuffleMode reports SEQUENTIAL.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        // Without a list the new mode is dropped.
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }
}
