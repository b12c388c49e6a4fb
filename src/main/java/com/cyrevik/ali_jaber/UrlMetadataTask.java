/*
 * Reads tags off the main thread. doInBackground points a MediaMetadataRetriever at the URL and
 * passes it to TrackMetadata.read. onPostExecute hands the result to the listener on the main
 * thread; the result is null on failure or when there are no tags.
 */
package com.cyrevik.ali_jaber;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a track at a URL.
 */
public class UrlMetadataTask extends TrackInfoTask<String, TrackMetadata> {
    private final TrackMetadataListener listener;

    public UrlMetadataTask(TrackMetadataListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackMetadata doInBackground(String... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only params[0] is read. The empty map adds no request headers.
            retriever.setDataSource(params[0], new HashMap<String, String>());
            return TrackMetadata.read(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        listener.onTrackMetadata(metadata);
    }
}
