package com.allevan.music.CHRISTOPHERMARTIN;

import android.media.MediaMetadataRetriever;
import android.os.Bundle;

import java.io.IOException;
import java.util.HashMap;

/** Reads the tags of a track at a file path or URL. */
public class FileMetadataTask extends MetadataTask<String> {
    private final GetAudioMetaDataListener listener;

    public FileMetadataTask(GetAudioMetaDataListener listener) {
        this.listener = listener;
    }

    @Override
    protected Void doInBackground(String... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The overload with headers takes a URL as well as a path on every Android version.
            retriever.setDataSource(params[0], new HashMap<String, String>());
            Bundle bundle = readTags(retriever);
            if (!isCancelled()) {
                listener.onMetaData(bundle);
            }
        } catch (RuntimeException e) {
            if (!isCancelled()) {
                listener.onException(e);
            }
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                // the tags are read already
            }
        }
        return null;
    }
}
