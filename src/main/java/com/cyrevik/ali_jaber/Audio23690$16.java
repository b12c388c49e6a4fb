package com.cyrevik.ali_jaber;

final class Audio23690$16 implements MetadataFetchTask.Callback {
    final Audio23690 activity;
    final AudioItem item;

    Audio23690$16(Audio23690 audio23690, AudioItem audioItem) {
        this.activity = audio23690;
        this.item = audioItem;
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo shoutcastInfo) {
        Audio23690.access$3300(this.activity, this.item, shoutcastInfo);
    }

    @Override
    public final void onError(String str, int i) {
        // Only error codes -3 and -1 keep the returned text as lastBadHtml; any other code is
        // dropped and lastBadHtml keeps its earlier value.
        if (i == -3 || i == -1) {
            this.activity.lastBadHtml = str;
        }
    }
}
