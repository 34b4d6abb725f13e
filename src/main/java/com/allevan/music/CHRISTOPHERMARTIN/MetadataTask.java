/*
 * Shares one tag-reading routine among metadata tasks: a subclass's doInBackground calls readTags
 * with a Source that points a new MediaMetadataRetriever at its track. Results go straight to the
 * listener instead of through onPostExecute.
 */
package com.allevan.music.CHRISTOPHERMARTIN;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Bundle;

import java.io.IOException;

/**
 * A background read of a track's metadata, which the screen keeps while its loading dialog shows
 * and cancels when that dialog is cancelled or the screen goes. Subclasses report to their
 * listener from the background thread, and not at all once cancelled.
 */
public abstract class MetadataTask<P> extends AsyncTask<P, Void, Void> {
    /** Sets a retriever's data source. */
    interface Source {
        void setOn(MediaMetadataRetriever retriever);
    }

    /**
     * Reads artist, album and year from the source under the keys "android.media.metadata.ARTIST",
     * "android.media.metadata.ALBUM" and "android.media.metadata.YEAR" (a missing tag is null),
     * and tells the listener, or tells it the failure, unless the task is cancelled.
     */
    final void readTags(Source source, GetAudioMetaDataListener listener) {
        // A fresh retriever per read, released in finally whether or not the read succeeded.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            source.setOn(retriever);
            Bundle bundle = new Bundle();
            bundle.putString("android.media.metadata.ARTIST", retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST));
            bundle.putString("android.media.metadata.ALBUM", retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM));
            bundle.putString("android.media.metadata.YEAR", retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
            // Cancel is checked only after all three tags are read, so a cancel during extraction
            // stops just the report.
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
    }
}
