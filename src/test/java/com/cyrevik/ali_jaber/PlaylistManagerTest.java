/*
 * Exercises the Audio23690 playlist manager service: expanding a track-less list from the resource
 * arrays, saving a list to a file and loading it back, and the failure statuses each step
 * broadcasts. setUp clears the manager's static current list and starts recording its broadcasts.
 * Every test depends on that reset, because the manager reads and replaces this shared list. run
 * starts an intent on a manager, then idles its worker looper and afterwards the main looper, so
 * the work is done before its broadcasts are delivered. ID, FILE, skeleton, expandIntent and the
 * static run are also used from AudioServiceTest.
 */
package com.cyrevik.ali_jaber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    static final String ID = "Audio23690/playlist_232793_62321_23690";
    static final String FILE = "Audio23690_playlist.json";
    static final String ACTION = "com.cyrevik.ali_jaber.Audio23690.PlaylistManager.action.";
    static final String BROADCAST = "com.cyrevik.ali_jaber.Audio23690.PlaylistManager.broadcast.";
    /**
     * Extras use a prefix without the Audio23690 part, unlike the actions and broadcasts above.
     */
    static final String EXTRA = "com.cyrevik.ali_jaber.PlaylistManager.extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    private List<Intent> received;

    @Before
    public void setUp() {
        // The current list is static, so without this it would carry over from the previous test.
        Audio23690_PlaylistManager.setCurrentPlaylist(null);
        received = AppHost.record(app, BROADCAST, "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR");
    }

    /** The list Audio23690.expandPlaylist hands the manager: no tracks yet. */
    static Playlist skeleton(Context context) {
        Playlist.Builder builder = new Playlist.Builder(context);
        builder.id = ID;
        builder.source = Playlist.Source.AUTOMATIC;
        builder.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClass = "com.cyrevik.ali_jaber.Audio23690";
        return builder.build();
    }

    /**
     * Asks for all four track arrays by resource id and for the result to be saved to FILE; that
     * is why a successful expand sends two broadcasts.
     */
    static Intent expandIntent(Context context) {
        Intent intent = new Intent(ACTION + "EXPAND", null, context, Audio23690_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio23690_track_files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio23690_track_titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio23690_track_descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio23690_track_types);
        intent.putExtra(EXTRA + "FILENAME", FILE);
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        return intent;
    }

    private Intent intent(String action, String filename, Long maxAge) {
        Intent intent = new Intent(ACTION + action, null, app, Audio23690_PlaylistManager.class);
        if (filename != null) intent.putExtra(EXTRA + "FILENAME", filename);
        // MAX_AGE_MILLISECS is put as a long, and a null maxAge leaves the extra out entirely.
        if (maxAge != null) intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge.longValue());
        return intent;
    }

    /** Starts the intent on the manager as Android would, waits for its worker, delivers broadcasts. */
    static void run(ServiceController<Audio23690_PlaylistManager> controller, Intent intent, int startId) {
        controller.withIntent(intent).startCommand(0, startId);
        // The worker looper sits in a private field of the service's base class and is read by
        // reflection so its queue can be idled; idling only the main looper would leave the work
        // undone.
        Looper worker = ReflectionHelpers.getField(controller.get(), "mServiceLooper");
        shadowOf(worker).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent run(Intent intent) {
        // Clears earlier broadcasts so this run's broadcast is at index 0; the test fails if the
        // run sends more or fewer than one.
        received.clear();
        run(Robolectric.buildService(Audio23690_PlaylistManager.class, intent).create(), intent, 1);
        assertEquals(1, received.size());
        return received.get(0);
    }

    private void assertFailure(String action, PlaylistStatus status, Intent broadcast) {
        assertEquals(BROADCAST + action, broadcast.getAction());
        assertEquals(status.name(), broadcast.getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void expandBuildsTheShippedTracksHandsThemToThePlayerAndSaves() {
        ServiceController<AudioService> service = Robolectric.buildService(AudioService.class).create();
        AudioService player = service.get();
        Playlist skeleton = skeleton(app);
        player.setPlaylist(skeleton);
        // The player and the manager hold the same skeleton object; the test then checks that the
        // player ends up holding the expanded list.
        Audio23690_PlaylistManager.setCurrentPlaylist(skeleton);
        run(Robolectric.buildService(Audio23690_PlaylistManager.class).create(), expandIntent(app), 1);

        // Expanding broadcasts before saving, and this order is checked.
        assertEquals(BROADCAST + "PLAYLIST_EXPANDED", received.get(0).getAction());
        assertEquals(ID, received.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(BROADCAST + "PLAYLIST_SAVED", received.get(1).getAction());
        Playlist expanded = Audio23690_PlaylistManager.getCurrentPlaylist();
        assertEquals(3, expanded.size());
        assertEquals("Second Track", expanded.itemAt(1).title);
        assertTrue(expanded.itemAt(0).isAsset());
        // the player holding the old list takes the expanded one
        assertSame(expanded, player.getPlaylist());
        assertTrue(app.getFileStreamPath(FILE).exists());
        assertEquals(PlaylistStatus.SAVED, Audio23690_PlaylistManager.getStatus(app));
        service.destroy();
    }

    @Test
    public void saveThenLoadGivesTheSameTracksIdAndModes() {
        Playlist.Builder builder = new Playlist.Builder(ID, "Audio23690");
        builder.addTracks(new String[]{"track1.wav", "http://127.0.0.1/a.mp3"}, new String[]{"One", "Two"},
                new String[]{"first", "second"}, new String[]{"asset", "url"});
        Playlist saved = builder.build();
        saved.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        saved.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        Audio23690_PlaylistManager.setCurrentPlaylist(saved);
        assertEquals(BROADCAST + "PLAYLIST_SAVED", run(intent("SAVE", FILE, null)).getAction());
        // Cleared so that the list read back can only have come from the file.
        Audio23690_PlaylistManager.setCurrentPlaylist(null);

        Intent loaded = run(Audio23690_PlaylistManager.newLoadIntent(app, FILE));
        assertEquals(BROADCAST + "PLAYLIST_LOADED", loaded.getAction());
        assertEquals(ID, loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist playlist = Audio23690_PlaylistManager.getCurrentPlaylist();
        assertEquals(saved, playlist);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist.shuffleMode);
        // A list just loaded from a fresh file reports FRESH, whereas expanding and saving leave
        // SAVED.
        assertEquals(PlaylistStatus.FRESH, Audio23690_PlaylistManager.getStatus(app));
    }

    @Test
    public void loadReportsStaleMissingBadAndNamelessFiles() throws Exception {
        Audio23690_PlaylistManager.setCurrentPlaylist(skeleton(app));
        run(intent("SAVE", FILE, null));
        // Waits 20 ms so that the saved file is older than the 1 ms max age of the next load,
        // which must report STALE.
        Thread.sleep(20);
        assertFailure("PLAYLIST_NOT_LOADED", PlaylistStatus.STALE, run(intent("LOAD", FILE, 1L)));
        assertFailure("PLAYLIST_NOT_LOADED", PlaylistStatus.NOT_FOUND, run(intent("LOAD", "none.json", 0L)));
        FileOutputStream out = app.openFileOutput("bad.json", 0);
        // A cut-off JSON object, so the file exists but cannot be read, giving ERROR_LOADING
        // rather than NOT_FOUND.
        out.write("{\"id\": ".getBytes("UTF-8"));
        out.close();
        assertFailure("PLAYLIST_NOT_LOADED", PlaylistStatus.ERROR_LOADING, run(intent("LOAD", "bad.json", 0L)));
        // Without a filename the manager sends an ERROR broadcast instead of PLAYLIST_NOT_LOADED,
        // still carrying ERROR_LOADING.
        assertFailure("ERROR", PlaylistStatus.ERROR_LOADING, run(intent("LOAD", null, 0L)));
    }

    @Test
    public void expandFailsWithoutAPlaylistAndDoesNothingAfterCancel() {
        // With no current list at all, expand has nothing to fill and fails.
        assertFailure("ERROR", PlaylistStatus.ERROR_EXPANDING, run(expandIntent(app)));

        Playlist skeleton = skeleton(app);
        Audio23690_PlaylistManager.setCurrentPlaylist(skeleton);
        ServiceController<Audio23690_PlaylistManager> controller =
                Robolectric.buildService(Audio23690_PlaylistManager.class).create();
        received.clear();
        // Both intents go to one controller with start ids 1 and 2, so the expand runs on the
        // service that was cancelled.
        run(controller, intent("CANCEL", null, null), 1);
        run(controller, expandIntent(app), 2);
        assertFailure("ERROR", PlaylistStatus.CANCELLED_EXPANDING, received.get(0));
        assertEquals(ID, received.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        // A cancelled expand leaves the same empty skeleton as current and writes no file.
        assertSame(skeleton, Audio23690_PlaylistManager.getCurrentPlaylist());
        assertEquals(0, skeleton.size());
        assertFalse(app.getFileStreamPath(FILE).exists());
    }
}
