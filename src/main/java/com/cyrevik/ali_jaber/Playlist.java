package com.cyrevik.ali_jaber;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * An ordered list of tracks with its play modes and current track. A Builder makes it from the
 * track arrays; a Storage saves it to a JSON file and loads it back.
 */
public class Playlist {
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** Why the list moves on: the user skipped, or the playing track ended. */
    public enum AdvanceReason { MANUAL, TRACK_ENDED }

    public enum Source { AUTOMATIC }

    /**
     * One instance is shared by all lists; ensureInitialized creates it under the class lock.
     */
    private static Random random;

    public String id;
    public String name;
    /** Asset paths are relative to this folder when it is set. */
    public String folder;
    public String ownerClass;
    public Source source = Source.AUTOMATIC;
    public List<AudioItem> items = new ArrayList<>();
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * Maps each play position to an item index. step rebuilds it when it is missing or its size
     * differs from items.
     */
    public List<Integer> shuffleOrder;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    public int flags;
    public int mode;
    public int order;
    public Map<String, String> extras = new LinkedHashMap<>();
    /**
     * Stays either -1, meaning no current track, or a valid index into items.
     */
    private int currentIndex = -1;

    private Playlist() {
    }

    /** The list of a loaded file. */
    Playlist(Storage storage, Context context) {
        try {
            read(storage.json);
        } catch (JSONException e) {
            // Storage.load has read the same content without fault.
            throw new IllegalStateException(e);
        }
    }

    public static synchronized void ensureInitialized() {
        if (random == null) {
            random = new Random();
        }
    }

    /** True when the context's own saved file, "<simple class name>_playlist.json", exists. */
    public static boolean hasSavedPlaylist(Context context) {
        // A context of class MainActivity looks for MainActivity_playlist.json in its files
        // folder.
        return context.getFileStreamPath(context.getClass().getSimpleName() + "_playlist.json").exists();
    }

    public int size() {
        return items == null ? 0 : items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    public AudioItem itemAt(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String urlAt(int index) {
        AudioItem item = itemAt(index);
        return item != null ? item.url : null;
    }

    public boolean isPlayable(int index) {
        AudioItem item = itemAt(index);
        return item != null && item.hasUrl();
    }

    public int currentIndex() {
        return currentIndex;
    }

    /** An index outside the list leaves no current track. */
    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem currentItem() {
        return itemAt(currentIndex);
    }

    public void shuffle() {
        ensureInitialized();
        List<Integer> indices = new ArrayList<>();
        for (int i = 0; i < size(); i++) {
            indices.add(i);
        }
        // Each call makes a new order. The current track keeps its index but gets a new position.
        Collections.shuffle(indices, random);
        shuffleOrder = indices;
    }

    /**
     * Moves to the next track in play order and returns its index. A track that ends under
     * ONE_TRACK stays current. Past the last track only ALL_TRACKS wraps; otherwise nothing
     * moves and -1 is returned.
     */
    public int advance(AdvanceReason reason) {
        if (size() == 0) {
            return -1;
        }
        // Only a track that ends is repeated; a manual skip under ONE_TRACK moves on as usual.
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
            return currentIndex;
        }
        return step(1);
    }

    /** Moves to the previous track in play order, as advance does backwards. */
    public int prev() {
        return size() == 0 ? -1 : step(-1);
    }

    private int step(int by) {
        int size = size();
        boolean shuffling = shuffleMode == ShuffleMode.SHUFFLE;
        // A list that grew or shrank gets a fresh order, so every position stays in range.
        if (shuffling && (shuffleOrder == null || shuffleOrder.size() != size)) {
            shuffle();
        }
        // In shuffle mode the position is looked up in the order; it is -1 when the current track
        // is not in it.
        int position = shuffling ? shuffleOrder.indexOf(currentIndex) : currentIndex;
        // Without a current track both directions start at the first one.
        int next = position == -1 ? 0 : position + by;
        // Past either end without ALL_TRACKS, currentIndex is left unchanged.
        if (next < 0 || next >= size) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return -1;
            }
            // Wraps both ways. With size 5, 5 becomes 0 and -1 becomes 4.
            next = (next + size) % size;
        }
        currentIndex = shuffling ? shuffleOrder.get(next) : next;
        return currentIndex;
    }

    /** The same list: the same id. */
    public boolean matches(Playlist other) {
        // Unlike equals, this compares ids only. Lists with a null id never match.
        return other != null && id != null && id.equals(other.id);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Playlist)) return false;
        Playlist other = (Playlist) o;
        return TextUtils.equals(id, other.id) && TextUtils.equals(name, other.name)
                && TextUtils.equals(folder, other.folder)
                && (items == null ? other.items == null : items.equals(other.items));
    }

    @Override
    public int hashCode() {
        // Hashes only the id, which equals also compares, so equal lists hash alike.
        return id == null ? 0 : id.hashCode();
    }

    // The playback state is not saved: a loaded list is not playing.
    private JSONObject toJson() throws JSONException {
        JSONObject o = new JSONObject();
        o.put("id", id);
        o.put("name", name);
        o.put("folder", folder);
        o.put("ownerClass", ownerClass);
        o.put("source", source.name());
        o.put("shuffleMode", shuffleMode.name());
        o.put("repeatMode", repeatMode.name());
        o.put("currentIndex", currentIndex);
        o.put("flags", flags);
        o.put("mode", mode);
        o.put("order", order);
        // A null map is saved as an empty object, because read requires the extras key.
        o.put("extras", new JSONObject(extras != null ? extras : new LinkedHashMap<String, String>()));
        // Without a shuffleOrder the key is left out, and read then leaves the field null.
        if (shuffleOrder != null) {
            o.put("shuffleOrder", new JSONArray(shuffleOrder));
        }
        JSONArray tracks = new JSONArray();
        for (AudioItem item : items) {
            JSONObject track = new JSONObject();
            track.put("title", item.title);
            track.put("artist", item.artist);
            track.put("album", item.album);
            track.put("year", item.year);
            track.put("url", item.url);
            track.put("description", item.description);
            // Enums are saved by name and read back with valueOf, so renaming a constant makes
            // older files fail to load.
            track.put("source", item.source.name());
            tracks.put(track);
        }
        o.put("items", tracks);
        return o;
    }

    private void read(JSONObject o) throws JSONException {
        id = string(o, "id");
        name = string(o, "name");
        folder = string(o, "folder");
        ownerClass = string(o, "ownerClass");
        // valueOf throws on an unknown name; Storage.load turns that into an IOException.
        source = Source.valueOf(o.getString("source"));
        shuffleMode = ShuffleMode.valueOf(o.getString("shuffleMode"));
        repeatMode = RepeatMode.valueOf(o.getString("repeatMode"));
        flags = o.getInt("flags");
        mode = o.getInt("mode");
        order = o.getInt("order");
        JSONObject extraValues = o.getJSONObject("extras");
        for (Iterator<String> keys = extraValues.keys(); keys.hasNext(); ) {
            String key = keys.next();
            extras.put(key, extraValues.getString(key));
        }
        JSONArray indices = o.optJSONArray("shuffleOrder");
        if (indices != null) {
            shuffleOrder = new ArrayList<>();
            for (int i = 0; i < indices.length(); i++) {
                shuffleOrder.add(indices.getInt(i));
            }
        }
        JSONArray tracks = o.getJSONArray("items");
        for (int i = 0; i < tracks.length(); i++) {
            JSONObject track = tracks.getJSONObject(i);
            AudioItem item = new AudioItem(string(track, "title"), string(track, "url"),
                    string(track, "description"), AudioItem.Source.valueOf(track.getString("source")));
            item.artist = string(track, "artist");
            item.album = string(track, "album");
            item.year = string(track, "year");
            items.add(item);
        }
        // Set after the items are added, because setCurrentIndex checks the index against them. A
        // saved index that is out of range gives -1.
        setCurrentIndex(o.getInt("currentIndex"));
    }

    private static String string(JSONObject o, String key) throws JSONException {
        // A missing key and a JSON null both give null. org.json drops a key whose value is put as
        // null, so null fields come back as null.
        return o.isNull(key) ? null : o.getString(key);
    }

    /**
     * Makes a list: with Builder(Context), from the arrays given to setResources when itemSource
     * is RESOURCES; with Builder(id, name), from the tracks given to addTracks.
     */
    public static class Builder {
        public enum State { PENDING, RUNNING, DONE, CANCELLED }

        public enum ItemSource { RESOURCES }

        public volatile State state = State.PENDING;
        public String id;
        public String name;
        public Source source = Source.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClass;
        public ItemSource itemSource;
        public int flags;
        public int mode;
        public int order;
        public Map<String, String> extras = new LinkedHashMap<>();
        private final List<AudioItem> items = new ArrayList<>();
        private String[] files;
        private String[] titles;
        private String[] descriptions;
        private String[] types;

        public Builder(Context context) {
            this.name = context.getClass().getSimpleName();
        }

        public Builder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public void setResources(String[] files, String[] titles, String[] descriptions, String[] types) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.types = types;
        }

        /** One track per file; a track's type (asset, url or stream) names its source. */
        public Builder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            for (int i = 0; i < files.length; i++) {
                // Shorter titles, descriptions or types arrays are allowed: a missing entry gives
                // empty text or a null type. The length of files sets the track count.
                String title = i < titles.length ? titles[i] : "";
                String description = i < descriptions.length ? descriptions[i] : "";
                String type = i < types.length ? types[i] : null;
                items.add(new AudioItem(title, files[i], description, AudioItem.Source.fromType(type)));
            }
            return this;
        }

        /** Null when the build was cancelled. */
        public Playlist build() {
            // Only a pending build becomes RUNNING. A build cancelled beforehand stays CANCELLED
            // and returns null.
            if (state == State.PENDING) {
                state = State.RUNNING;
            }
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = name;
            playlist.source = source;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.ownerClass = ownerClass;
            playlist.flags = flags;
            playlist.mode = mode;
            playlist.order = order;
            // The map is shared, not copied, so later changes to the Builder's extras show in the
            // list.
            playlist.extras = extras;
            if (itemSource == ItemSource.RESOURCES && files != null) {
                addTracks(files, titles, descriptions, types);
                // added once
                files = null;
            }
            // Each build gets its own list holding the Builder's tracks. Clearing files keeps a
            // later build from adding the arrays a second time.
            playlist.items.addAll(items);
            // Checked after the work, so a cancel made from another thread during the build still
            // returns null.
            if (isCancelled()) {
                return null;
            }
            state = State.DONE;
            return playlist;
        }

        public void cancel() {
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }
    }

    /** A saved list: JSON text with the time it was written. */
    public static class Storage {
        public enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        public volatile State state = State.PENDING;
        /** When the file was saved, in milliseconds since the epoch. */
        public long timestamp;
        private Playlist playlist;
        private JSONObject json;

        public Storage() {
        }

        public Storage(Playlist playlist) {
            this.playlist = playlist;
        }

        /** FileNotFoundException when there is no such file, IOException when its content is bad. */
        public void load(Context context, String filename) throws IOException {
            state = State.RUNNING;
            try {
                InputStream in = context.openFileInput(filename);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try {
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        bytes.write(buffer, 0, n);
                    }
                } finally {
                    in.close();
                }
                JSONObject o = new JSONObject(bytes.toString("UTF-8"));
                // Parsed into a throwaway list first, so a file that read would reject fails here
                // and not later in the Playlist(Storage) constructor.
                new Playlist().read(o);
                // A file without a timestamp fails the load.
                timestamp = o.getLong("timestamp");
                json = o;
            } catch (JSONException | RuntimeException e) {
                state = State.FAILED;
                throw new IOException("Bad playlist file " + filename, e);
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            }
            // A cancel made during the load keeps CANCELLED instead of being overwritten with
            // DONE.
            if (state == State.RUNNING) {
                state = State.DONE;
            }
        }

        public void write(DataOutputStream out) throws IOException {
            try {
                JSONObject o = playlist.toJson();
                // The time is taken when the list is written and saved in the file, and load reads
                // it back from there.
                timestamp = System.currentTimeMillis();
                o.put("timestamp", timestamp);
                // Writes only the JSON bytes, with no length prefix, and load reads to the end of
                // the file.
                out.write(o.toString().getBytes("UTF-8"));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }
    }
}
