/*
 * Reads a track's tags in the background by giving readTags a source that hands the retriever this
 * task's first argument, a path or URL; the listener hears from the background thread, and
 * doInBackground returns nothing.
 */
package com.allevan.music.CHRISTOPHERMARTIN;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the tags of a track at a file path or URL. */
public class FileMetadataTask extends MetadataTask<String> {
    private final GetAudioMetaDataListener listener;

    public FileMetadataTask(GetAudioMetaDataListener listener) {
        this.listener = listener;
    }

    @Override
    protected Void doInBackground(final String... params) {
        readTags(new Source() {
            @Override
            public void setOn(MediaMetadataRetriever retriever) {
                // The overload with headers takes a URL as well as a path on every Android version.
                retriever.setDataSource(params[0], new HashMap<String, String>());
            }
        }, listener);
        return null;
    }
}
