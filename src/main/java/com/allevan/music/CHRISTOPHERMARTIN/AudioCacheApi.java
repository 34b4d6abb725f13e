/*
 * Declares the callback through which cache entries report their state changes.
 */
package com.allevan.music.CHRISTOPHERMARTIN;

/**
 * The audio cache as AudioCacheService offers it.
 */
public interface AudioCacheApi {
    /** Told of every change of an entry's state. */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.State status);
    }
}
