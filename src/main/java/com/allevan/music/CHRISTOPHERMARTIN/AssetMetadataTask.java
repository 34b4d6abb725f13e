package com.allevan.music.CHRISTOPHERMARTIN;

import android.content.res.AssetFileDescriptor;

// TODO(track info)
public class AssetMetadataTask extends MetadataTask<AssetFileDescriptor> {
    private final GetAudioMetaDataListener listener;

    public AssetMetadataTask(GetAudioMetaDataListener listener) {
        this.listener = listener;
    }

    @Override
    protected Void doInBackground(AssetFileDescriptor... params) {
        return null;
    }
}
