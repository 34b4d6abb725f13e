package com.allevan.music.CHRISTOPHERMARTIN;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Bundle;

/**
 * A background read of a track's metadata, which the screen keeps while its loading dialog shows
 * and cancels when that dialog is cancelled or the screen goes. Subclasses report to their
 * listener from the background thread, and not at all once cancelled.
 */
public abstract class MetadataTask<P> extends AsyncTask<P, Void, Void> {
    /**
     * Reads artist, album and year from a retriever whose data source is set, under the keys
     * "android.media.metadata.ARTIST", "android.media.metadata.ALBUM" and
     * "android.media.metadata.YEAR"; a missing tag is null.
     */
    static Bundle readTags(MediaMetadataRetriever retriever) {
        Bundle bundle = new Bundle();
        bundle.putString("android.media.metadata.ARTIST", retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST));
        bundle.putString("android.media.metadata.ALBUM", retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM));
        bundle.putString("android.media.metadata.YEAR", retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
        return bundle;
    }
}
