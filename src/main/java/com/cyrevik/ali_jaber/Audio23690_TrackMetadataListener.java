/*
 * Receives the result of a track metadata lookup and shows it in the activity's track info dialog.
 * The title and description always come from the AudioItem. Artist, album and year come from the
 * metadata, or become empty strings when the callback gets null. The getting-track-info dialog is
 * removed, the task and pending item are cleared and the scroll position is reset before
 * TRACK_INFO_DIALOG is shown.
 */
package com.cyrevik.ali_jaber;

final class Audio23690_TrackMetadataListener implements TrackMetadataListener {
    final Audio23690 activity;
    final AudioItem item;

    Audio23690_TrackMetadataListener(Audio23690 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackMetadata(TrackMetadata trackMetadata) {
        this.activity.removeDialog(Audio23690.GETTING_TRACK_INFO_DIALOG);
        this.activity.infoTask = null;
        this.activity.trackInfoTitle = this.item.title;
        if (trackMetadata != null) {
            this.activity.trackInfoArtist = trackMetadata.artist;
            this.activity.trackInfoAlbum = trackMetadata.album;
            this.activity.trackInfoYear = trackMetadata.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.pendingItem = null;
        this.activity.showDialog(Audio23690.TRACK_INFO_DIALOG);
    }
}
