package com.cyrevik.ali_jaber;

import android.widget.Toast;

final class Audio23690_TrackInfoError implements Runnable {
    final Audio23690 activity;

    Audio23690_TrackInfoError(Audio23690 activity) {
        this.activity = activity;
    }

    public final void run() {
        this.activity.removeDialog(3);
        // The last argument, 1, is Toast.LENGTH_LONG.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
