package com.cyrevik.ali_jaber;

import android.widget.Toast;

final class Audio23690$19 implements Runnable {
    final Audio23690 activity;

    Audio23690$19(Audio23690 audio23690) {
        this.activity = audio23690;
    }

    public final void run() {
        this.activity.removeDialog(3);
        // The last argument, 1, is Toast.LENGTH_LONG.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
