/*
 * doInBackground reads the tags from the asset's slice of the file through MediaMetadataRetriever,
 * and onPostExecute passes the result, which is null when reading failed, to the listener.
 */
package com.cyrevik.ali_jaber;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a track shipped as an asset; the descriptor is closed when done.
 */
public class AssetMetadataTask extends TrackInfoTask<AssetFileDescriptor, TrackMetadata> {
    private final TrackMetadataListener listener;

    public AssetMetadataTask(TrackMetadataListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackMetadata doInBackground(AssetFileDescriptor... params) {
        AssetFileDescriptor afd = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Offset and length limit the retriever to this asset's span, because an asset
            // descriptor points into a larger packed file.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return TrackMetadata.read(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                retriever.release();
                afd.close();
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
