/*
 * Drives the Audio23690 activity under Robolectric as a user would: each test opens the screen,
 * taps list rows, buttons or menu items, lets the host run pending work, then checks the views,
 * the options menu and the AudioService state reached through AppHost. setUp clears the manager's
 * current playlist and builds a fresh AppHost before every test, so state from one test does not
 * carry into the next. The helpers all read the activity field that open() sets, so open() must
 * run before any of them. The shuffle test calls open() twice to build a second activity over the
 * same host.
 */
package com.cyrevik.ali_jaber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.DataOutputStream;
import java.time.Duration;

/** The audio screen as a user drives its list and player controls. */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    private Application app;
    private AppHost host;
    private Audio23690 activity;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The manager is reached statically, so its playlist outlives each activity and test
        // instance; clearing it makes the activity choose its list again on open.
        Audio23690_PlaylistManager.setCurrentPlaylist(null);
        host = new AppHost(app);
    }

    private Audio23690 open() throws Exception {
        // setup() takes the activity through create, start and resume; runAll then lets the host
        // finish the work the activity started before any assertion reads the views or the player.
        activity = Robolectric.buildActivity(Audio23690.class).setup().get();
        host.runAll();
        return activity;
    }

    private void click(int id) throws Exception {
        activity.findViewById(id).performClick();
        host.runAll();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean shows(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private ListView rows() {
        // The recycler id holds a container whose first child is the ListView of tracks. The list
        // is measured and laid out at a fixed 480 by 800 because rows exist as children only after
        // layout, and getChildCount counts only laid-out rows.
        ListView list = (ListView) ((ViewGroup) activity.findViewById(R.id.recycler)).getChildAt(0);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }

    private String rowTitle(int index) {
        return ((TextView) rows().getChildAt(index).findViewById(R.id.row_title)).getText().toString();
    }

    private AudioService player() {
        return host.get(AudioService.class);
    }

    private Menu menu() {
        // The shadow gives the menu built at creation; calling onPrepareOptionsMenu on it again
        // applies the current checked and visible states before a test reads them.
        Menu menu = shadowOf(activity).getOptionsMenu();
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    @Test
    public void opensWithTheShippedTracksAndNoTrack() throws Exception {
        open();
        assertEquals("Audio", activity.getTitle().toString());
        // With no saved playlist file the three shipped tracks show, and the refresh item is then
        // absent from the menu.
        assertEquals(3, rows().getChildCount());
        assertEquals("First Track", rowTitle(0));
        assertEquals("Third Track", rowTitle(2));
        assertEquals("No track", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals("0:00", text(R.id.time_total));
        assertTrue(shows(R.id.play));
        assertFalse(shows(R.id.pause));
        assertNull(menu().findItem(R.id.refresh));
    }

    @Test
    public void aSavedPlaylistIsLoadedThroughTheManagerAndOffersRefresh() throws Exception {
        Playlist.Builder builder = new Playlist.Builder("Audio23690/playlist_232793_62321_23690", "Audio23690");
        Playlist saved = builder.addTracks(new String[]{"track3.wav"}, new String[]{"Saved Track"},
                new String[]{"From the file"}, new String[]{"asset"}).build();
        // Writes the playlist to the app's private files before open, so the activity finds a
        // saved list instead of the shipped one; mode 0 is Context.MODE_PRIVATE.
        DataOutputStream out = new DataOutputStream(app.openFileOutput("Audio23690_playlist.json", 0));
        new Playlist.Storage(saved).write(out);
        out.close();

        open();
        assertEquals(PlaylistStatus.SAVED, Audio23690_PlaylistManager.getStatus(activity));
        assertEquals(1, rows().getChildCount());
        assertEquals("Saved Track", rowTitle(0));
        assertNotNull(menu().findItem(R.id.refresh));
    }

    @Test
    public void tappingARowPlaysItAndTheControlsFollow() throws Exception {
        open();
        // Row index 1 is the second track; tapping it starts playback, and row_state is shown on
        // that row only.
        rows().getChildAt(1).performClick();
        host.runAll();
        assertEquals(AudioService.PlaybackState.Playing, player().getPlaybackState());
        assertEquals("Second Track", player().getTrackTitle());
        assertEquals("Second Track", text(R.id.track_title));
        assertEquals(AppHost.TRACK_DURATION_MS, ((SeekBar) activity.findViewById(R.id.seekbar)).getMax());
        // The total time is minutes and two-digit seconds of TRACK_DURATION_MS, which formats as
        // 1:30.
        assertEquals("1:30", text(R.id.time_total));
        assertTrue(shows(R.id.pause));
        assertFalse(shows(R.id.play));
        assertEquals(View.VISIBLE, rows().getChildAt(1).findViewById(R.id.row_state).getVisibility());
        assertEquals(View.INVISIBLE, rows().getChildAt(0).findViewById(R.id.row_state).getVisibility());
    }

    @Test
    public void theIntentsAutoPlayTrackPlaysAndARotationDoesNotRestartIt() throws Exception {
        // The AutoPlayTrack extra of 2 selects the third track, index 2, as soon as the activity
        // starts.
        ActivityController<Audio23690> controller = Robolectric.buildActivity(Audio23690.class,
                new Intent(app, Audio23690.class).putExtra("AutoPlayTrack", 2)).setup();
        host.runAll();
        assertEquals("Third Track", player().getTrackTitle());
        // Moving the main looper five seconds ahead lets playback advance before recreate, so the
        // position check below proves the track went on rather than starting again at 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        controller.recreate();
        host.runAll();
        assertEquals(AudioService.PlaybackState.Playing, player().getPlaybackState());
        assertTrue(player().getPosition() >= 5000);
    }

    @Test
    public void pauseBlinksTheTimePlayResumesAndStopResets() throws Exception {
        open();
        rows().getChildAt(0).performClick();
        host.runAll();
        // Three seconds of play before pausing give the resume check below a position to compare
        // against.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, player().getPlaybackState());
        assertTrue(shows(R.id.play));
        // While paused the current time blinks: hidden after 500 ms, shown again after the next
        // 500 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.time_current).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.time_current).getVisibility());

        click(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, player().getPlaybackState());
        // Resuming keeps the three seconds played before the pause instead of starting the track
        // over.
        assertTrue(player().getPosition() >= 3000);
        // Four half-second steps cover two full blink cycles; while playing, the time must stay
        // visible at every step.
        for (int i = 0; i < 4; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            assertEquals(View.VISIBLE, activity.findViewById(R.id.time_current).getVisibility());
        }

        // Stop is reached through the options menu and must reset the time text, the seek bar
        // progress and the play button.
        shadowOf(activity).clickMenuItem(R.id.stop);
        host.runAll();
        assertEquals(AudioService.PlaybackState.Stopped, player().getPlaybackState());
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(0, ((SeekBar) activity.findViewById(R.id.seekbar)).getProgress());
        assertTrue(shows(R.id.play));
    }

    @Test
    public void nextAndPreviousGoThroughThePlayerOrMoveTheSelection() throws Exception {
        open();
        rows().getChildAt(0).performClick();
        host.runAll();
        click(R.id.next);
        assertEquals("Second Track", player().getTrackTitle());
        click(R.id.prev);
        assertEquals("First Track", player().getTrackTitle());

        // With another list in the player, the buttons only move this list's selection.
        Playlist other = new Playlist.Builder("other", "Other").addTracks(new String[]{"track1.wav"},
                new String[]{"Other"}, new String[]{""}, new String[]{"asset"}).build();
        // Once the player holds a different playlist, the adapter's list is no longer the one
        // playing.
        player().setPlaylist(other);
        // The adapter's playlist field is read directly so the selection index can be checked
        // without the player.
        Playlist own = ((PlaylistAdapter) ((android.support.v7.widget.RecyclerView) activity.findViewById(R.id.recycler)).getAdapter()).playlist;
        click(R.id.next);
        assertEquals(1, own.currentIndex());
        click(R.id.prev);
        assertEquals(0, own.currentIndex());
        // The player keeps the track it had before, since next and prev only moved this list's
        // selection.
        assertEquals("First Track", player().getTrackTitle());
    }

    @Test
    public void draggingTheSeekBarMovesThePlayerAndTheTime() throws Exception {
        open();
        rows().getChildAt(2).performClick();
        host.runAll();
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        // Calls the listener with fromUser true, as a drag would; 45000 ms shows as 0:45.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 45000, true);
        // Idling the looper runs any posted seek or text update before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(45000, player().getPosition());
        assertEquals("0:45", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatModesToggleAreCheckedInTheMenuAndRemembered() throws Exception {
        open();
        // Shuffle starts off, so the first tap turns it on.
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertTrue(menu().findItem(R.id.shuffle_mode_on).isChecked());
        // Repeat starts off, so taps cycle current song, all songs, off, and current song again;
        // four taps end on ONE_TRACK.
        String[] toasts = {"Repeating current song", "Repeating all songs", "Repeat is off", "Repeating current song"};
        for (String toast : toasts) {
            click(R.id.indicator_repeat);
            assertEquals(toast, ShadowToast.getTextOfLatestToast());
        }
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player().getRepeatMode());
        assertTrue(menu().findItem(R.id.repeat_mode_single).isChecked());

        // A second open builds a new activity over the same host, and shuffle and repeat must come
        // back in both the player and the menu.
        open();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player().getShuffleMode());
        assertTrue(menu().findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu().findItem(R.id.repeat_mode_single).isChecked());
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_off);
        assertTrue(menu().findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(menu().findItem(R.id.shuffle_mode_off).isChecked());
        // After the menu turned shuffle off, the indicator turns it on again, so menu and
        // indicator act on one shared mode.
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
    }
}
