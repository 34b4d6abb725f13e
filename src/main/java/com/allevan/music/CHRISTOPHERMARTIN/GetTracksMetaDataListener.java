package com.allevan.music.CHRISTOPHERMARTIN;

public interface GetTracksMetaDataListener {
    void onMetaData(StreamMetadata metaData);

    void onBadHtml(String html);

    void onException(Exception e);
}
