package com.allevan.music.CHRISTOPHERMARTIN;

// TODO(track info)
public class FileMetadataTask extends MetadataTask<String> {
    private final GetAudioMetaDataListener listener;

    public FileMetadataTask(GetAudioMetaDataListener listener) {
        this.listener = listener;
    }

    @Override
    protected Void doInBackground(String... params) {
        return null;
    }
}
