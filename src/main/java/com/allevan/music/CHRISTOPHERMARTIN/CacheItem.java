/*
 * Records, for one cached track, its download or playback state, its file name, a size and a keep
 * flag; keys without an entry all get one shared empty instance.
 */
package com.allevan.music.CHRISTOPHERMARTIN;

/**
 * One entry of an AudioCacheMap: what is being done with a track (its download or its playback),
 * the name of its downloaded file within the cache directory, a size recorded for it, and whether
 * the download is kept.
 */
public class CacheItem {
    public enum State {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, PAUSED, STOPPED
    }

    private static final CacheItem EMPTY = new CacheItem();

    boolean keep;
    String fileName = "";
    State state = State.NONE;
    int size;

    /** The entry of a key that has none; it is never changed. */
    static CacheItem empty() {
        return EMPTY;
    }
}
