package com.cyrevik.ali_jaber;

final class Audio23690$18 implements Runnable {
    final Audio23690 activity;
    final AudioItem item;

    Audio23690$18(Audio23690 audio23690, AudioItem audioItem) {
        this.activity = audio23690;
        this.item = audioItem;
    }

    public final void run() {
        this.activity.removeDialog(3);
        Audio23690.access$5300(this.activity);
        Audio23690.access$5500(this.activity);
        // This is the fallback when no metadata is available: only the title and description come
        // from the item, and every other field is cleared.
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        Audio23690.access$5100(this.activity);
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
