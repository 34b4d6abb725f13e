/*
 * Formats milliseconds as minutes and seconds, dropping leftover milliseconds: 125999 gives
 * "2:05", and minutes keep counting past 59.
 */
package com.allevan.music.CHRISTOPHERMARTIN;

import java.util.Locale;

final class TimeFormat {
    private TimeFormat() {
    }

    /**
     * Milliseconds as "m:ss"; 0 or less gives "0:00".
     */
    static String format(int millis) {
        int seconds = Math.max(millis, 0) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
