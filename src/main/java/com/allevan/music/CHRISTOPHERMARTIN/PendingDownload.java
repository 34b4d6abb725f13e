package com.allevan.music.CHRISTOPHERMARTIN;

/**
 * A download that waits for the cache service; the screen only holds and drops it.
 */
final class PendingDownload {
}
