package com.allevan.music.CHRISTOPHERMARTIN;

import android.app.IntentService;
import android.content.Intent;

// TODO(cache)
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
