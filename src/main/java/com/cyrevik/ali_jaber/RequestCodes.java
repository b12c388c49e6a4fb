package com.cyrevik.ali_jaber;

import java.util.concurrent.atomic.AtomicInteger;

public class RequestCodes {
    /**
     * The first code handed out is 1001; the atomic counter keeps codes unique across threads.
     */
    private static final AtomicInteger lastCode = new AtomicInteger(1000);

    /** A request code not handed out before in this process. */
    public static int next() {
        return lastCode.incrementAndGet();
    }
}
