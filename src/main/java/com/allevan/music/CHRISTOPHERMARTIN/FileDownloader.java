package com.allevan.music.CHRISTOPHERMARTIN;

import android.app.IntentService;
import android.content.Intent;

// TODO(cache)
public class FileDownloader extends IntentService {
    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
