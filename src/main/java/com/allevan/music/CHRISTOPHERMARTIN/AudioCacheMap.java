package com.allevan.music.CHRISTOPHERMARTIN;

// TODO(cache): a skeleton with the members AudioCacheService uses
public class AudioCacheMap {
    interface DeleteListener {
        void onDeleted(String key, String toPath, boolean success);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    AudioCacheApi.StatusListener statusListener;
    DeleteListener deleteListener;

    AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    void setStatus(String key, CacheItem.State state) {
    }

    CacheItem.State getState(String key) {
        return CacheItem.State.NONE;
    }

    boolean contains(String key) {
        return false;
    }

    boolean isCached(String key) {
        return false;
    }

    CacheItem getItem(String key) {
        return CacheItem.empty();
    }

    void setKeep(String key, boolean keep) {
    }

    String getPath(String key) {
        return "";
    }

    void setPath(String key, String path) {
    }

    String createPath(String key) {
        return "";
    }

    String getFile(String key) {
        return "";
    }

    String getDirectory() {
        return "";
    }

    void setSize(String key, int size) {
    }

    void setSizeAndStatus(String key, int size, CacheItem.State state) {
    }

    void merge(AudioCacheMap other) {
    }
}
