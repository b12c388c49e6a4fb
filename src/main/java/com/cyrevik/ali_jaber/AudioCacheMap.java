package com.cyrevik.ali_jaber;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The download cache: url -> CacheItem, kept in a file of the app's files folder.
 */
public class AudioCacheMap {
    public interface MapListener {
        void onFileDeleted(String key, String path, boolean success);
    }

    /**
     * A shared instance with no map listener.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /** Told of every status change. */
    public volatile CacheController.ItemListener itemListener;
    public volatile MapListener mapListener;
    /**
     * Insertion order is kept, so save writes entries in the order they were first added.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(MapListener mapListener) {
        this.mapListener = mapListener;
    }

    /**
     * Adds the entries of the named file to this map; stops early, leaving the map part-filled,
     * once the token is cancelled. A missing file throws FileNotFoundException.
     */
    public synchronized void load(Context context, String filename, CancelToken token) throws IOException {
        // File layout: an int count, then for each entry the key, path, downloaded flag, status
        // name and progress, in the order save writes them.
        DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
        try {
            int count = in.readInt();
            // A file cut short throws EOFException from the read, not a quiet stop.
            for (int i = 0; i < count && !token.isCancelled(); i++) {
                CacheItem item = new CacheItem(in.readUTF());
                item.path = in.readUTF();
                item.enabled = in.readBoolean();
                // valueOf throws IllegalArgumentException for a name no Status has. It is rethrown
                // as an IOException naming the file.
                item.state = CacheItem.Status.valueOf(in.readUTF());
                item.progress = in.readInt();
                // A key repeated in the file keeps its last values, at the position of its first
                // entry.
                items.put(item.filename, item);
            }
        } catch (IllegalArgumentException e) {
            throw new IOException("Unknown status in " + filename, e);
        } finally {
            in.close();
        }
    }

    /**
     * Writes the map to the named file through a temporary file, so a cancelled save (the token
     * is asked between entries) leaves the previous file as it was.
     */
    public synchronized void save(Context context, String filename, CancelToken token) throws IOException {
        String tempName = filename + ".tmp";
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(tempName, Context.MODE_PRIVATE)));
        try {
            // The count is written before the loop, so a cancelled save leaves a short file. That
            // file is deleted below, never renamed.
            out.writeInt(items.size());
            for (CacheItem item : items.values()) {
                if (token.isCancelled()) break;
                out.writeUTF(item.filename);
                out.writeUTF(item.path);
                out.writeBoolean(item.enabled);
                out.writeUTF(item.state.name());
                out.writeInt(item.progress);
            }
        } finally {
            out.close();
        }
        if (token.isCancelled()) {
            context.deleteFile(tempName);
        } else if (!context.getFileStreamPath(tempName).renameTo(context.getFileStreamPath(filename))) {
            context.deleteFile(tempName);
            throw new IOException("Unable to write " + filename);
        }
    }

    /**
     * Creates the entry on first use. Callers hold the lock.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem(key);
            items.put(key, item);
        }
        return item;
    }

    public synchronized CacheItem.Status getState(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.state : CacheItem.Status.NONE;
    }

    public void setStatus(String key, CacheItem.Status status) {
        synchronized (this) {
            CacheItem item = item(key);
            // An unchanged status is not reported again.
            if (item.state == status) return;
            item.state = status;
        }
        // The listener runs after the lock is released, so a slow or reentrant listener does not
        // hold up other callers.
        CacheController.ItemListener listener = itemListener;
        if (listener != null)
            listener.setItemStatus(key, status);
    }

    public synchronized void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    public synchronized void setDownloaded(String key, boolean downloaded) {
        item(key).enabled = downloaded;
    }

    public synchronized void setPath(String key, String path) {
        // A null path is stored as "", so save's writeUTF never gets null.
        item(key).path = path != null ? path : "";
    }

    /** True when the map has an entry for the key. */
    public synchronized boolean contains(String key) {
        return key != null && items.containsKey(key);
    }

    /** True when the key's file is marked downloaded. */
    public synchronized boolean isInCache(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null && item.enabled;
    }

    /** A copy of the key's entry, or an empty item. */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null ? item.copy() : CacheItem.empty();
    }

    /** The key's file path, "" when it has none. */
    public synchronized String getFilePath(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null ? item.path : "";
    }

    /** The app's folder for downloaded audio, which AudioCacheService hands on when created. */
    static volatile String directory = "";

    public String getDirectory() {
        return directory;
    }

    /** A file in getDirectory() named after the url's last segment, made unique by the url's hash. */
    public String createFilePath(String key) {
        String name = Uri.parse(key).getLastPathSegment();
        name = (name != null ? name : "").replaceAll("[^A-Za-z0-9._-]", "_");
        // A url ending in "My Song.mp3" gives "<url hash in hex>_My_Song.mp3". A url with no path
        // segment gives just the hash and "_".
        return new File(getDirectory(), Integer.toHexString(key.hashCode()) + "_" + name).getAbsolutePath();
    }

    /** Copies every entry of the other map into this one; the other's entries win. */
    public void merge(AudioCacheMap other) {
        // The other map is copied under its own lock, then written under this one, so the two
        // locks are never held together.
        Map<String, CacheItem> copies = new LinkedHashMap<>();
        synchronized (other) {
            for (CacheItem item : other.items.values())
                copies.put(item.filename, item.copy());
        }
        synchronized (this) {
            items.putAll(copies);
        }
    }
}
