package com.allevan.music.CHRISTOPHERMARTIN;

// TODO(cache)
final class DownloadPolicy {
    private DownloadPolicy() {
    }

    static boolean isDownloadAllowed() {
        return true;
    }
}
