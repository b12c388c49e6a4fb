/*
 * Relays a metadata fetch to the Audio23690 screen: stream info is shown for the item the fetch
 * was made for, and for error codes -3 and -1 the returned text is kept on the screen.
 */
package com.cyrevik.ali_jaber;

final class Audio23690_ShoutcastCallback implements MetadataFetchTask.Callback {
    final Audio23690 activity;
    final AudioItem item;

    Audio23690_ShoutcastCallback(Audio23690 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo shoutcastInfo) {
        this.activity.showTrackInfo(this.item, shoutcastInfo);
    }

    @Override
    public final void onError(String text, int code) {
        if (code == -3 || code == -1) {
            this.activity.lastBadHtml = text;
        }
    }
}
