package com.cyrevik.ali_jaber;

/**
 * One entry of the download cache.
 */
public class CacheItem {
    public enum Status {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, PAUSED, STREAMING, STOPPED
    }

    /** The key (url) the entry is filed under: the "file" the cache service is asked about. */
    public String filename;
    /** Where the downloaded file is saved. */
    public String path = "";
    /** True while the downloaded file is there to be played. */
    public boolean enabled;
    public Status state = Status.NONE;
    public int progress;

    public CacheItem(String filename) {
        this.filename = filename;
    }

    public static CacheItem empty() {
        return new CacheItem("");
    }

    /**
     * Copies field by field. The fields are strings, primitives and an enum, so the copy shares no
     * mutable state with this entry.
     */
    CacheItem copy() {
        CacheItem item = new CacheItem(filename);
        item.path = path;
        item.enabled = enabled;
        item.state = state;
        item.progress = progress;
        return item;
    }
}
