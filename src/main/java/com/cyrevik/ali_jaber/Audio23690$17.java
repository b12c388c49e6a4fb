package com.cyrevik.ali_jaber;

final class Audio23690$17 implements TrackMetadataListener {
    final Audio23690 activity;
    final AudioItem item;

    Audio23690$17(Audio23690 audio23690, AudioItem audioItem) {
        this.activity = audio23690;
        this.item = audioItem;
    }

    @Override
    public final void onTrackMetadata(TrackMetadata trackMetadata) {
        // Dialog 3 is taken down before dialog 2 is shown, so both never appear together.
        this.activity.removeDialog(3);
        Audio23690.access$5300(this.activity);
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
        Audio23690.access$5100(this.activity);
        this.activity.showingTrackInfo = true;
        Audio23690.access$5500(this.activity);
        this.activity.showDialog(2);
    }
}
