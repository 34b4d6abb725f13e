/*
 * Receives a track's tags as a Bundle, or the failure.
 */
package com.allevan.music.CHRISTOPHERMARTIN;

import android.os.Bundle;

public interface GetAudioMetaDataListener {
    void onMetaData(Bundle bundle);

    void onException(Exception e);
}
