/*
 * Gates queued downloads on the storage check alone; no other condition is consulted.
 */
package com.allevan.music.CHRISTOPHERMARTIN;

/**
 * Whether a queued download may start now.
 */
final class DownloadPolicy {
    private DownloadPolicy() {
    }

    /** Only where its file can be written: while external storage is mounted read-write. */
    static boolean isDownloadAllowed() {
        return Storage.isAvailable();
    }
}
