package com.cyrevik.ali_jaber;

/**
 * UrlMetadataTask calls this on the main thread from onPostExecute.
 */
public interface TrackMetadataListener {
    /** metadata is null when the track has no tags or could not be read. */
    void onTrackMetadata(TrackMetadata metadata);
}
