package com.allevan.music.CHRISTOPHERMARTIN;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;

import java.io.IOException;

/** Reads a bundled track's tags from its asset descriptor. */
public class AssetMetadataTask extends MetadataTask<AssetFileDescriptor> {
    private final GetAudioMetaDataListener listener;

    public AssetMetadataTask(GetAudioMetaDataListener listener) {
        this.listener = listener;
    }

    @Override
    protected Void doInBackground(AssetFileDescriptor... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(params[0].getFileDescriptor(), params[0].getStartOffset(), params[0].getLength());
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
