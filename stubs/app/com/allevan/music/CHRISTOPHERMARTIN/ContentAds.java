package com.allevan.music.CHRISTOPHERMARTIN;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which can't be had here: it shows no ad and keeps the ad's place
 * hidden.
 */
final class ContentAds {
    private ContentAds() {
    }

    static void load(Activity activity, LinearLayout layout) {
        if (layout != null) {
            layout.setVisibility(View.GONE);
        }
    }

    static void refresh() {
    }
}
