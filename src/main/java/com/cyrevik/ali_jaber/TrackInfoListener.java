/*
 * Receives a ShoutcastInfo result, or onError instead.
 */
package com.cyrevik.ali_jaber;

public interface TrackInfoListener {
    void onTrackInfo(ShoutcastInfo info);

    void onError();
}
