/*
 * Drops the part below a second. 3725000 ms is 3725 s, giving "1:02:05", and 65000 ms gives
 * "1:05".
 */
package com.cyrevik.ali_jaber;

import java.util.Locale;

public class TimeFormat {
    /** "m:ss", or "h:mm:ss" from an hour on. */
    public static String format(long ms) {
        long seconds = ms / 1000;
        long hours = seconds / 3600;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
