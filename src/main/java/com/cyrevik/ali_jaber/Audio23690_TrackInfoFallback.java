/*
 * Shows the track info dialog using only what the AudioItem holds. It removes the
 * getting-track-info dialog, clears the activity's task and pending item, takes the title and
 * description from the item, blanks the artist, album, year and shoutcast fields, resets the
 * scroll position and then opens TRACK_INFO_DIALOG.
 */
package com.cyrevik.ali_jaber;

final class Audio23690_TrackInfoFallback implements Runnable {
    final Audio23690 activity;
    final AudioItem item;

    Audio23690_TrackInfoFallback(Audio23690 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    public final void run() {
        this.activity.removeDialog(Audio23690.GETTING_TRACK_INFO_DIALOG);
        this.activity.infoTask = null;
        this.activity.pendingItem = null;
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(Audio23690.TRACK_INFO_DIALOG);
    }
}
