/*
 * Describes a playlist track and passes between components as a Parcelable. There are two kinds of
 * sameness: equals compares every field, while isSameTrack and hashCode use only the normalised
 * url, ignoring case. Two items with the same url but different titles are therefore the same
 * track but not equal. Source tells the player whether to open the url as an asset or over the
 * network.
 */
package com.cyrevik.ali_jaber;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: an asset shipped with the app, a remote file or a live stream.
 */
public class AudioItem implements Parcelable {
    public enum Source {
        ASSET, URL, STREAM;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /** The source a track type string of the track arrays names: asset, url or stream. */
        static Source fromType(String type) {
            // Case is ignored; null or any other value, such as "mp3", gives ASSET.
            if ("stream".equalsIgnoreCase(type)) return STREAM;
            if ("url".equalsIgnoreCase(type)) return URL;
            return ASSET;
        }
    }

    /**
     * A single shared instance: every none() call returns it, so a change to its fields shows up
     * for all callers.
     */
    private static final AudioItem NONE = new AudioItem("", "", "", Source.ASSET);

    public String title;
    /**
     * These start as "" because the constructor leaves them unset.
     */
    public String artist = "";
    public String album = "";
    public String year = "";
    public String url;
    public String description;
    public Source source;

    public AudioItem(String title, String url, String description, Source source) {
        this.title = title;
        this.url = url;
        this.description = description;
        this.source = source;
    }

    protected AudioItem(Parcel in) {
        title = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        url = in.readString();
        description = in.readString();
        // The reads must follow the order of writeToParcel exactly; valueOf throws on an unknown
        // source name.
        source = Source.valueOf(in.readString());
    }

    public static AudioItem none() {
        return NONE;
    }

    public boolean hasUrl() {
        return url != null && url.length() > 0;
    }

    public boolean isAsset() {
        return source == Source.ASSET;
    }

    /** A remote file, which can be saved in the download cache. */
    public boolean isDownloadable() {
        return hasUrl() && source == Source.URL;
    }

    /** The url without surrounding blanks and without a trailing slash; "" for null. */
    public static String normalizeUrl(String url) {
        if (url == null) return "";
        url = url.trim();
        while (url.endsWith("/")) url = url.substring(0, url.length() - 1);
        return url;
    }

    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        // Two nulls count as the same track; a single null does not.
        if (a == null || b == null) return a == b;
        return normalizeUrl(a.url).equalsIgnoreCase(normalizeUrl(b.url));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof AudioItem)) return false;
        AudioItem other = (AudioItem) o;
        return source == other.source && equal(title, other.title) && equal(artist, other.artist)
                && equal(album, other.album) && equal(year, other.year) && equal(url, other.url)
                && equal(description, other.description);
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int hashCode() {
        return normalizeUrl(url).toLowerCase().hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(url);
        dest.writeString(description);
        // The enum is written by name and read back with valueOf in the parcel constructor.
        dest.writeString(source.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
