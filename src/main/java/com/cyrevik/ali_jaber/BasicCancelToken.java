package com.cyrevik.ali_jaber;

/**
 * A CancelToken that may be cancelled from any thread.
 */
public class BasicCancelToken implements CancelToken {
    /**
     * Volatile so that a cancel made on one thread is seen by the thread that checks isCancelled.
     */
    private volatile boolean cancelled;

    @Override
    public void cancel() {
        cancelled = true;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }
}
