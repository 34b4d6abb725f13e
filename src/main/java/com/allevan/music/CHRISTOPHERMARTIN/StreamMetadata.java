package com.allevan.music.CHRISTOPHERMARTIN;

// TODO(track info)
public class StreamMetadata {
    private static final StreamMetadata EMPTY = new StreamMetadata();

    int streamStatus;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    int bitrate;

    static StreamMetadata empty() {
        return EMPTY;
    }

    String getServerTitle() {
        return "";
    }
}
