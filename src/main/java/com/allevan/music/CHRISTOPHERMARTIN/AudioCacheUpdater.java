/*
 * Handles a finished download whose cache file is not the one in use. It updates that cache
 * wherever it lives: in memory if the map is registered, otherwise by loading the file. It then
 * changes the entry and writes the file back. The result broadcast passes the autoplay flag and
 * its PendingIntent back unchanged so the receiver can carry on with them.
 */
package com.allevan.music.CHRISTOPHERMARTIN;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * SET_DOWNLOADED marks the download KEY, saved at PATH, as downloaded and kept in the cache file
 * AUDIO_CACHE_FILENAME, which is not the current one: in its registered map, else in the file
 * itself, which is then written. It broadcasts SAVED with KEY, PATH, AUTOPLAY and
 * AUTOPLAY_INTENT; CANCELLED when that cache is gone (neither registered nor a file); or ERROR.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.showForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is dropped without a broadcast.
        if (!"com.example.music.artist.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("com.example.music.artist.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.example.music.artist.extra.KEY");
        String path = intent.getStringExtra("com.example.music.artist.extra.PATH");
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        String event = "CANCELLED";
        try {
            // getFileStreamPath checks for the private file without opening it, so a missing file
            // gives CANCELLED instead of the FileNotFoundException that read would throw.
            if (cache == null && getFileStreamPath(filename).exists()) {
                cache = AudioCacheLoader.read(this, filename);
            }
            if (cache != null) {
                // The path is set first, then keep, then the state: setStatus notifies the status
                // listener, which then sees an entry that is already kept and points at its file.
                cache.setPath(key, path);
                cache.setKeep(key, true);
                cache.setStatus(key, CacheItem.State.DOWNLOADED);
                // The map is written even when it is registered, so the file matches memory at
                // once.
                AudioCacheSaver.write(this, filename, cache);
                event = "SAVED";
            }
        } catch (IOException | IllegalArgumentException e) {
            event = "ERROR";
        }
        Intent result = new Intent("com.example.music.artist.AudioCacheUpdater.broadcast." + event);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.example.music.artist.extra.KEY", key);
        result.putExtra("com.example.music.artist.extra.PATH", path);
        result.putExtra("com.example.music.artist.extra.AUTOPLAY",
                intent.getBooleanExtra("com.example.music.artist.extra.AUTOPLAY", false));
        result.putExtra("com.example.music.artist.extra.AUTOPLAY_INTENT",
                (PendingIntent) intent.getParcelableExtra("com.example.music.artist.extra.AUTOPLAY_INTENT"));
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
