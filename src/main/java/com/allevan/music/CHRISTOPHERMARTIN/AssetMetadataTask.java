/*
 * Reads the tags of a bundled audio file in the background by handing readTags a Source that
 * points the retriever at the asset, with the results going to the listener.
 */
package com.allevan.music.CHRISTOPHERMARTIN;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/** Reads a bundled track's tags from its asset descriptor. */
public class AssetMetadataTask extends MetadataTask<AssetFileDescriptor> {
    private final GetAudioMetaDataListener listener;

    public AssetMetadataTask(GetAudioMetaDataListener listener) {
        this.listener = listener;
    }

    @Override
    protected Void doInBackground(final AssetFileDescriptor... params) {
        readTags(new Source() {
            @Override
            public void setOn(MediaMetadataRetriever retriever) {
                // Only the first descriptor is used; the offset and length are passed because the
                // asset is a slice of a larger file.
                retriever.setDataSource(params[0].getFileDescriptor(), params[0].getStartOffset(), params[0].getLength());
            }
        }, listener);
        return null;
    }
}
