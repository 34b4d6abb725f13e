package com.allevan.music.CHRISTOPHERMARTIN;

import android.app.IntentService;
import android.content.Intent;

// TODO(cache)
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
