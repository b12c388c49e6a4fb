package com.cyrevik.ali_jaber;

import android.content.Context;

public class PodcastPreferences {
    /** The preferred player; streaming is the only one this app has. */
    public static PlayerType getPlayerType(Context context) {
        // The same for every context, so the context is not read.
        return PlayerType.STREAM;
    }
}
