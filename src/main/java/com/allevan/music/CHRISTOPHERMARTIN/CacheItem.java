package com.allevan.music.CHRISTOPHERMARTIN;

// TODO(cache)
public class CacheItem {
    public enum State {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, PAUSED, STOPPED
    }

    private static final CacheItem EMPTY = new CacheItem();

    boolean keep;
    String fileName = "";
    State state = State.NONE;

    static CacheItem empty() {
        return EMPTY;
    }
}
