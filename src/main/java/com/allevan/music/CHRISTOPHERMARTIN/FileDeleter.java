/*
 * Deletes one file off the main thread; AsyncTask then calls onPostExecute on the main thread,
 * which passes the result to the callback.
 */
package com.allevan.music.CHRISTOPHERMARTIN;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at a path in the background and tells the callback, on the main thread,
 * whether it was deleted.
 */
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
        // Only the first path counts; a missing file yields false.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        callback.onFinished(success);
    }
}
