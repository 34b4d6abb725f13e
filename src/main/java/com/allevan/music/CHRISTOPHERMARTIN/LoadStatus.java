/*
 * Names each stage of loading, expanding and saving a playlist together with how it ended.
 */
package com.allevan.music.CHRISTOPHERMARTIN;

/**
 * The playlist manager's last status, as it stores and broadcasts it.
 */
enum LoadStatus {
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
