/*
 * Persists a registered cache map as a private file on the IntentService worker thread and reports
 * the result as a local broadcast. write and showForeground are shared with AudioCacheUpdater,
 * which uses the same file format and the same foreground notice. The map is looked up when the
 * intent is handled, so when none is registered at that time the result is CANCELLED and nothing
 * is written.
 */
package com.allevan.music.CHRISTOPHERMARTIN;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the map registered with AudioCacheService under FILENAME into that file of the app's
 * files and broadcasts SAVED, CANCELLED when no map is registered, or ERROR, each with FILENAME.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Entering the foreground in onCreate, before any intent is handled, meets the deadline
        // that startForegroundService sets.
        showForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.example.music.artist.extra.FILENAME");
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        String event = "CANCELLED";
        if (cache != null) {
            try {
                write(this, filename, cache);
                event = "SAVED";
            } catch (IOException | IllegalArgumentException e) {
                event = "ERROR";
            }
        }
        Intent result = new Intent("com.example.music.artist.AudioCacheSaver.broadcast." + event);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.example.music.artist.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /** Writes the map into a cache file of the app's files, as AudioCacheLoader reads it. */
    static void write(Context context, String filename, AudioCacheMap cache) throws IOException {
        // MODE_PRIVATE replaces any earlier contents, and try-with-resources flushes the buffer
        // and closes the file even when writeTo throws.
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
            cache.writeTo(out);
        }
    }

    /**
     * AudioCacheService starts the saver and the updater with startForegroundService, so from
     * Android 8 they must enter the foreground, in AudioCacheService's notification channel.
     */
    static void showForeground(Service service) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // R.id.audio_cache_notification serves as the notification id, so the saver and the
            // updater show the same notification.
            service.startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(service, "audio_cache")
                    .setSmallIcon(android.R.drawable.stat_notify_sync).build());
        }
    }
}
