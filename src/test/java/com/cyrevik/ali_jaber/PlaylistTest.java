/*
 * Checks Playlist's index movement without Android services. It tests advance and prev at both
 * ends of a three-track list under each repeat mode and on an empty list. It also checks the
 * shuffle order that advance creates on demand. builder gives each list the id "list" and the
 * titles "Track 0", "Track 1" and so on.
 */
package com.cyrevik.ali_jaber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private static Playlist.Builder builder(String... files) {
        String[] titles = new String[files.length];
        for (int i = 0; i < files.length; i++) titles[i] = "Track " + i;
        return new Playlist.Builder("list", "Name").addTracks(files, titles, new String[]{"first"},
                new String[]{"asset", "url", "stream"});
    }

    @Test
    public void advanceAndPrevAtBothEndsForEachRepeatMode() {
        Playlist.AdvanceReason manual = Playlist.AdvanceReason.MANUAL;
        Playlist.AdvanceReason ended = Playlist.AdvanceReason.TRACK_ENDED;
        // For three tracks: from index 2, a manual advance wraps to 0 only under ALL_TRACKS. An
        // ended track at index 2 repeats it under ONE_TRACK, wraps under ALL_TRACKS and returns -1
        // with repeat off. From index 1, an ended track stays at 1 under ONE_TRACK and otherwise
        // goes to 2. prev from 0 wraps to 2 only under ALL_TRACKS and otherwise leaves the index
        // at 0.
        for (Playlist.RepeatMode mode : Playlist.RepeatMode.values()) {
            boolean all = mode == Playlist.RepeatMode.ALL_TRACKS;
            boolean one = mode == Playlist.RepeatMode.ONE_TRACK;
            Playlist playlist = builder("a.wav", "b.wav", "c.wav").build();
            playlist.repeatMode = mode;
            assertEquals(0, playlist.advance(manual));
            assertEquals(all ? 2 : -1, playlist.prev());
            assertEquals(all ? 2 : 0, playlist.currentIndex());
            playlist.setCurrentIndex(2);
            assertEquals(all ? 0 : -1, playlist.advance(manual));
            playlist.setCurrentIndex(2);
            assertEquals(one ? 2 : all ? 0 : -1, playlist.advance(ended));
            playlist.setCurrentIndex(1);
            assertEquals(one ? 1 : 2, playlist.advance(ended));
            assertEquals(one ? 0 : 1, playlist.prev());
        }
        Playlist empty = builder().build();
        // With no tracks, both moves give -1.
        assertEquals(-1, empty.advance(manual));
        assertEquals(-1, empty.prev());
    }

    @Test
    public void shuffleOrderIsAPermutationOfEveryIndexAndIsMadeWhenMissing() {
        String[] files = new String[50];
        for (int i = 0; i < files.length; i++) files[i] = i + ".wav";
        Playlist playlist = builder(files).build();
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        assertNull(playlist.shuffleOrder);
        // The order is null until the first advance in SHUFFLE builds it, and that advance returns
        // the order's first entry.
        int first = playlist.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals((int) playlist.shuffleOrder.get(0), first);
        List<Integer> sorted = new ArrayList<>(playlist.shuffleOrder);
        Collections.sort(sorted);
        // Sorting the order and comparing it with 0 to 49 shows each index appears exactly once.
        for (int i = 0; i < files.length; i++) {
            assertEquals(i, (int) sorted.get(i));
        }
        assertEquals(files.length, sorted.size());
    }

}
