/*
 * Reports external storage as usable only in the MEDIA_MOUNTED state, which is read afresh on
 * every call.
 */
package com.allevan.music.CHRISTOPHERMARTIN;

import android.os.Environment;

final class Storage {
    private Storage() {
    }

    /**
     * True while external storage is mounted read-write.
     */
    static boolean isAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
