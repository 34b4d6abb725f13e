/*
 * Describes a track and classifies its address. isRemote looks for an http or https scheme,
 * isAsset for no scheme and no leading slash, and isSame compares decoded addresses while ignoring
 * case. Items travel between components as Parcelables, written and read field by field in the
 * same order. equals compares every field while hashCode uses only uri, which stays consistent
 * because equal items share a uri.
 */
package com.allevan.music.CHRISTOPHERMARTIN;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist: a bundled file (a name in the playlist's asset folder), a file path, a
 * URL, or a live stream's URL.
 */
public class AudioItem implements Parcelable {

    /**
     * The track types of the playlist's track_types array, written there in lower case.
     */
    public enum Type {
        AUDIO, LIVE, PLAYLIST;

        boolean isLiveStream() {
            return this == LIVE;
        }

        static Type fromString(String name) {
            // Null or empty gives AUDIO; any other name is trimmed and upper-cased, so " live "
            // gives LIVE, and an unknown name throws IllegalArgumentException from valueOf.
            return name == null || name.length() == 0 ? AUDIO : valueOf(name.trim().toUpperCase(Locale.US));
        }
    }

    /**
     * empty() returns this placeholder with a blank uri, title and description, which isAsset
     * rejects and isRemote does not match.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.AUDIO);

    public String uri;
    public String title;
    public String description;
    public String album;
    public String year;
    public String source;
    public Type type;

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    static AudioItem empty() {
        return EMPTY;
    }

    boolean isRemote() {
        String lower = uri == null ? "" : uri.toLowerCase(Locale.US);
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    /**
     * A bundled track is named by a path relative to the playlist's asset folder.
     */
    boolean isAsset() {
        return uri != null && uri.length() > 0 && !isRemote() && !uri.startsWith("/") && !uri.contains("://");
    }

    boolean isDownloadable() {
        return isRemote();
    }

    /**
     * Trims and decodes a URI, so that "a%20b" and "a b" are one address; null gives "".
     */
    static String normalizeUri(String uri) {
        return uri == null ? "" : Uri.decode(uri.trim());
    }

    /**
     * True for two items of the same address, or two nulls.
     */
    static boolean isSame(AudioItem a, AudioItem b) {
        if (a == null || b == null) {
            return a == b;
        }
        // Example: "a%20b" and " A B " normalize to "a b" and "A B", which match when case is
        // ignored.
        return normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof AudioItem)) {
            return false;
        }
        AudioItem item = (AudioItem) other;
        return eq(uri, item.uri) && eq(title, item.title) && eq(description, item.description)
                && eq(album, item.album) && eq(year, item.year) && eq(source, item.source) && type == item.type;
    }

    @Override
    public int hashCode() {
        return uri == null ? 0 : uri.hashCode();
    }

    private static boolean eq(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(album);
        out.writeString(year);
        out.writeString(source);
        // The type is written by name, so it must be non-null here; createFromParcel reads it back
        // with valueOf.
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Fields are read in exactly the order writeToParcel wrote them; type is passed as
            // null and set from the last string afterwards.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.album = in.readString();
            item.year = in.readString();
            item.source = in.readString();
            item.type = Type.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
