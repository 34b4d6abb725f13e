package com.allevan.music.CHRISTOPHERMARTIN;

import android.app.IntentService;
import android.content.Intent;

// TODO(sounds)
public class SetRingtoneService extends IntentService {
    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
