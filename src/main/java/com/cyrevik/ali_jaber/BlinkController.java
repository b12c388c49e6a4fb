package com.cyrevik.ali_jaber;

import android.os.Handler;

/**
 * Runs an action every intervalMs while scheduled; the activity blinks its time text with it.
 */
public class BlinkController {
    /**
     * A Handler made this way is bound to the looper of the thread that builds the controller, so
     * every tick runs on that thread.
     */
    final Handler handler = new Handler();
    long intervalMs = 500L;
    boolean scheduled;
    final Runnable tick;

    public BlinkController(final Runnable action) {
        this.tick = new Runnable() {
            @Override
            public void run() {
                action.run();
                // This is checked after the action runs. Clearing scheduled ends the chain after
                // the current tick, because nothing reposts it.
                if (scheduled) {
                    handler.postDelayed(this, intervalMs);
                }
            }
        };
    }
}
