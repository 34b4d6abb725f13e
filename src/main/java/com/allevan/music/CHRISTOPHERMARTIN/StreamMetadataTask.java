package com.allevan.music.CHRISTOPHERMARTIN;

// TODO(track info)
public class StreamMetadataTask extends MetadataTask<String> {
    private final GetTracksMetaDataListener listener;

    public StreamMetadataTask(GetTracksMetaDataListener listener) {
        this.listener = listener;
    }

    @Override
    protected Void doInBackground(String... params) {
        return null;
    }
}
