package com.cyrevik.ali_jaber;

/**
 * Asked by a long task between steps; once cancelled, the task stops at its next check.
 */
public interface CancelToken {
    /**
     * This takes effect only at the task's next isCancelled check, not at once.
     */
    void cancel();

    boolean isCancelled();
}
