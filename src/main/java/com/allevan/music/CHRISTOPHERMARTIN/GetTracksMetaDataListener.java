/*
 * Receives stream metadata, a URL whose HTML was bad, or a failure.
 */
package com.allevan.music.CHRISTOPHERMARTIN;

public interface GetTracksMetaDataListener {
    void onMetaData(StreamMetadata metaData);

    void onBadHtml(String url);

    void onException(Exception e);
}
