package com.cyrevik.ali_jaber;

/**
 * What a SHOUTcast server's status page says of a live stream.
 */
public class ShoutcastInfo {
    /**
     * Its fields are public and shared by every caller of empty(), so it must not be written to.
     */
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

    public int online;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    /**
     * Starts as "" rather than null, so readers need no null check.
     */
    String streamName = "";

    /** The one shared instance standing for no stream data; callers compare it by identity. */
    public static ShoutcastInfo empty() {
        return EMPTY;
    }

    /** The stream's current title, "" when none. */
    public String getStreamName() {
        return streamName;
    }
}
