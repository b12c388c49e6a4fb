package com.cyrevik.ali_jaber;

import android.media.MediaMetadataRetriever;

/**
 * A file track's artist, album and year tags; a missing tag is null.
 */
public class TrackMetadata {
    public String artist;
    public String album;
    public String year;

    /** Reads the tags from a retriever whose data source is set; null when it has none of them. */
    static TrackMetadata read(MediaMetadataRetriever retriever) {
        TrackMetadata metadata = new TrackMetadata();
        metadata.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        metadata.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        metadata.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        // Any one tag present keeps the object, with the others null; none at all reads the same
        // as a failed read.
        if (metadata.artist == null && metadata.album == null && metadata.year == null) return null;
        return metadata;
    }
}
