/*
 * Reads the chosen player type from the app's default shared preferences, falling back to STREAM
 * when nothing is stored.
 */
package com.allevan.music.CHRISTOPHERMARTIN;

import android.content.Context;
import android.preference.PreferenceManager;

final class PodcastPreferences {
    private PodcastPreferences() {
    }

    static PlayerType getPlayerType(Context context) {
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("player_type", PlayerType.STREAM.name()));
    }
}
