package com.cyrevik.ali_jaber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Application app = RuntimeEnvironment.getApplication();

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
        int first = playlist.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals((int) playlist.shuffleOrder.get(0), first);
        List<Integer> sorted = new ArrayList<>(playlist.shuffleOrder);
        Collections.sort(sorted);
        for (int i = 0; i < files.length; i++) {
            assertEquals(i, (int) sorted.get(i));
        }
        assertEquals(files.length, sorted.size());
    }

    @Test
    public void storageWriteThenLoadKeepsEverything() throws Exception {
        Playlist.Builder builder = builder("a.wav", "http://127.0.0.1/b.mp3", "http://127.0.0.1/live");
        builder.ownerClass = "com.cyrevik.ali_jaber.Audio23690";
        builder.flags = 3;
        builder.mode = 4;
        builder.order = 5;
        builder.extras.put("key", "value");
        Playlist playlist = builder.build();
        playlist.folder = "music";
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        playlist.setCurrentIndex(1);
        playlist.itemAt(1).artist = "Artist";
        playlist.itemAt(1).album = "Album";
        playlist.itemAt(1).year = "2001";
        long before = System.currentTimeMillis();
        DataOutputStream out = new DataOutputStream(app.openFileOutput("list.json", 0));
        new Playlist.Storage(playlist).write(out);
        out.close();

        Playlist.Storage storage = new Playlist.Storage();
        storage.load(app, "list.json");
        assertEquals(Playlist.Storage.State.DONE, storage.state);
        assertTrue(storage.timestamp >= before && storage.timestamp <= System.currentTimeMillis());
        Playlist loaded = new Playlist(storage, app, (byte) 0);
        assertEquals(playlist, loaded);
        assertEquals("2001", loaded.itemAt(1).year);
        assertEquals("first", loaded.itemAt(0).description);
        assertEquals("", loaded.itemAt(2).description);
        assertEquals(AudioItem.Source.URL, loaded.itemAt(1).source);
        assertTrue(loaded.itemAt(2).source.isLiveStream());
        assertEquals(playlist.ownerClass, loaded.ownerClass);
        assertEquals(playlist.shuffleOrder, loaded.shuffleOrder);
        assertEquals(playlist.extras, loaded.extras);
        assertEquals(1, loaded.currentIndex());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, loaded.repeatMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
        assertEquals(3, loaded.flags);
        assertEquals(4, loaded.mode);
        assertEquals(5, loaded.order);
    }

    @Test
    public void audioItemSurvivesAParcel() {
        AudioItem item = new AudioItem("Title", "http://127.0.0.1/live", "Description", AudioItem.Source.STREAM);
        item.artist = "Artist";
        item.album = "Album";
        item.year = "2001";
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        assertEquals(item, copy);
        assertEquals("Album", copy.album);
        assertTrue(copy.source.isLiveStream());
    }
}
