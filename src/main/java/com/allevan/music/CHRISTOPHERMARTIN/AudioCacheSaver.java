package com.allevan.music.CHRISTOPHERMARTIN;

import android.app.IntentService;
import android.content.Intent;

// TODO(cache)
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
