package com.allevan.music.CHRISTOPHERMARTIN;

import android.os.AsyncTask;

// TODO(cache)
public class FileDeleter extends AsyncTask<String, Void, Boolean> {
    public interface Callback {
        void onFinished(boolean success);
    }

    private final Callback callback;

    public FileDeleter(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        return false;
    }
}
