package com.cyrevik.ali_jaber;

import android.os.AsyncTask;

/**
 * Common base of the tasks that fetch a track's info for the track info dialog.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
