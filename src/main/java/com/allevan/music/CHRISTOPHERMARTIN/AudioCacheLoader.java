/*
 * Each request runs on the IntentService worker thread, one at a time. read decodes a private file
 * into a fresh map sized by AudioCacheService's default capacity. onHandleIntent registers that
 * map and reports the outcome as a local broadcast whose action ends in the event name.
 * AudioCacheUpdater also calls read directly.
 */
package com.allevan.music.CHRISTOPHERMARTIN;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME of the app's files into a new AudioCacheMap, registers it with
 * AudioCacheService under that name and broadcasts LOADED; a missing file gives FILE_NOT_FOUND
 * and an unreadable one ERROR. Each broadcast carries FILENAME and MERGE_AND_DELETE as asked.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.example.music.artist.extra.FILENAME");
        String event;
        try {
            // A map is registered only when the whole file was read; on any failure nothing is
            // registered.
            AudioCacheService.registerCache(filename, read(this, filename));
            event = "LOADED";
        } catch (FileNotFoundException e) {
            event = "FILE_NOT_FOUND";
        } catch (IOException | IllegalArgumentException e) {
            event = "ERROR";
        }
        Intent result = new Intent("com.example.music.artist.AudioCacheLoader.broadcast." + event);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.example.music.artist.extra.FILENAME", filename);
        result.putExtra("com.example.music.artist.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.example.music.artist.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /** The map a cache file of the app's files holds, as AudioCacheSaver wrote it. */
    static AudioCacheMap read(Context context, String filename) throws IOException {
        // There is no delete listener, so files of entries evicted while a large file is read are
        // deleted without any report.
        AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
            cache.readFrom(in);
        }
        return cache;
    }
}
