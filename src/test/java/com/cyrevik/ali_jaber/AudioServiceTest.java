/*
 * Drives the audio playback service under Robolectric. setUp binds the service, gives it the
 * three-track list built from the Audio23690 resource arrays, and records its state and error
 * broadcasts into a list. Tests start the service with action intents through send and advance the
 * clock with endTrack so the faked media player finishes its track. They then read the recorded
 * states back; states empties the record, so each check sees only new broadcasts. One test also
 * runs the playlist manager service to show the player waiting for a list it did not hold, then
 * playing from it.
 */
package com.cyrevik.ali_jaber;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.res.Resources;
import android.os.IBinder;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.DataOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    static final String ACTION = "com.cyrevik.ali_jaber.audio.action.";
    static final String BROADCAST = "com.cyrevik.ali_jaber.broadcast.";
    static final String EXTRA = "com.cyrevik.ali_jaber.extra.";
    /**
     * Length in milliseconds that every faked media item reports; endTrack advances the clock by
     * exactly this much, so the playing track reaches its end.
     */
    static final int DURATION = 1000;

    private final Application app = RuntimeEnvironment.getApplication();
    private List<Intent> received;
    private ServiceController<AudioService> controller;
    private AudioService service;
    private Playlist playlist;
    private int startId;

    @Before
    public void setUp() {
        // Every data source gets the same duration and a zero preparation delay, so a prepare
        // completes on the next idle and no real file is read.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return new ShadowMediaPlayer.MediaInfo(DURATION, 0);
            }
        });
        // Recording starts before the service is created, so broadcasts sent during creation and
        // setup are caught too.
        received = AppHost.record(app, BROADCAST, "STATE_CHANGED", "ERROR");
        Intent bind = new Intent(ACTION + "START", null, app, AudioService.class);
        controller = Robolectric.buildService(AudioService.class, bind).create();
        // onBind is called directly rather than through bindService; the returned binder hands
        // back the created service instance, which then gets the list.
        IBinder binder = controller.get().onBind(bind);
        service = (AudioService) ((LocalBinder) binder).service.get();
        playlist = shipped();
        service.setPlaylist(playlist);
    }

    @After
    public void tearDown() {
        controller.destroy();
    }

    /** The list Audio23690 builds from the track arrays when it has no saved file. */
    private Playlist shipped() {
        Resources resources = app.getResources();
        Playlist.Builder builder = new Playlist.Builder(app);
        builder.id = PlaylistManagerTest.ID;
        builder.itemSource = Playlist.Builder.ItemSource.RESOURCES;
        builder.setResources(resources.getStringArray(R.array.Audio23690_track_files),
                resources.getStringArray(R.array.Audio23690_track_titles),
                resources.getStringArray(R.array.Audio23690_track_descriptions),
                resources.getStringArray(R.array.Audio23690_track_types));
        return builder.build();
    }

    private void send(String action, int index) {
        Intent intent = new Intent(ACTION + action, null, app, AudioService.class);
        if (index >= 0) intent.putExtra(EXTRA + "TRACK_INDEX", index);
        intent.putExtra(EXTRA + "PLAYER_TYPE", 0);
        // Each command gets a fresh start id, and the main looper is idled so the queued prepare
        // and state broadcasts run before the caller checks them.
        controller.withIntent(intent).startCommand(0, ++startId);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void endTrack() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DURATION));
    }

    /**
     * Returns the newest recorded broadcast of that name, or null when none came; unlike states,
     * it leaves the record intact.
     */
    private Intent last(String name) {
        Intent found = null;
        for (Intent intent : received) {
            if ((BROADCAST + name).equals(intent.getAction())) found = intent;
        }
        return found;
    }

    /** The states broadcast since the last call. */
    private List<String> states() {
        List<String> states = new ArrayList<>();
        for (Intent intent : received) {
            if ((BROADCAST + "STATE_CHANGED").equals(intent.getAction())) {
                states.add(intent.getStringExtra(EXTRA + "STATE"));
            }
        }
        received.clear();
        return states;
    }

    @Test
    public void atTheEndOfATrackTheModesChooseWhatFollows() {
        // Index 2 is the last of three tracks, so with repeat off its end stops playback.
        send("PLAY", 2);
        endTrack();
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send("PLAY", 1);
        // Discards the states from starting track 1, so only those caused by the track's end are
        // compared.
        states();
        endTrack();
        assertEquals(asList("Preparing", "Playing"), states());
        assertEquals("Second Track", service.getTrackTitle());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // Ending the last track under ALL_TRACKS wraps to index 0, the first track.
        send("PLAY", 2);
        endTrack();
        assertEquals("First Track", service.getTrackTitle());

        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // With the order 0, 2, 1 and index 0 current, each end moves to the next entry in the
        // order: first 0 to 2, then 2 to 1.
        playlist.shuffleOrder = asList(0, 2, 1);
        endTrack();
        assertEquals(2, playlist.currentIndex());
        endTrack();
        assertEquals(1, playlist.currentIndex());
        assertTrue(service.isPlaying());
    }

    @Test
    public void anAssetMissingFromThePlaylistFolderGivesAnErrorAndStops() {
        // No asset of that name sits under this folder, so preparing the first track fails, and
        // the error names the track's title.
        playlist.folder = "music";
        send("PLAY", 0);
        assertTrue(last("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE").contains("First Track"));
        assertEquals(asList("Stopped"), states());
        assertFalse(service.hasTrack());
    }

    @Test
    public void playOfAListNotHeldLoadsItAndThenPlaysTheTrack() throws Exception {
        Playlist other = shipped();
        other.id = "other";
        // The file holds a list with a different id from the one the service holds.
        DataOutputStream out = new DataOutputStream(app.openFileOutput(PlaylistManagerTest.FILE, 0));
        new Playlist.Storage(other).write(out);
        out.close();

        Intent play = new Intent(ACTION + "PLAY", null, app, AudioService.class);
        play.putExtra(EXTRA + "TRACK_INDEX", 2);
        play.putExtra(EXTRA + "PLAYLIST_ID", "other");
        // The pending intent is how the service asks for the list to be loaded; the test takes the
        // resulting started-service intent and runs the manager itself.
        play.putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1,
                Audio23690_PlaylistManager.newLoadIntent(app, PlaylistManagerTest.FILE), PendingIntent.FLAG_IMMUTABLE));
        controller.withIntent(play).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        // Nothing plays yet, because the service waits for the load.
        assertFalse(service.hasTrack());

        Intent load = shadowOf(app).getNextStartedService();
        // Once the load completes, the service switches to the loaded list and plays the requested
        // index 2.
        PlaylistManagerTest.run(Robolectric.buildService(Audio23690_PlaylistManager.class, load).create(), load, 1);
        assertEquals("other", service.getPlaylist().id);
        assertEquals("Third Track", service.getTrackTitle());
        assertTrue(service.isPlaying());
    }
}
