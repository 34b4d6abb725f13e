package com.allevan.music.CHRISTOPHERMARTIN;

public interface AudioCacheApi {
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.State status);
    }
}
