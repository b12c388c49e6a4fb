/*
 * Posted as a Runnable to report that track details could not be fetched: it removes the
 * getting-track-info dialog and shows a long toast.
 */
package com.cyrevik.ali_jaber;

import android.widget.Toast;

final class Audio23690_TrackInfoError implements Runnable {
    final Audio23690 activity;

    Audio23690_TrackInfoError(Audio23690 activity) {
        this.activity = activity;
    }

    public final void run() {
        this.activity.removeDialog(Audio23690.GETTING_TRACK_INFO_DIALOG);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
