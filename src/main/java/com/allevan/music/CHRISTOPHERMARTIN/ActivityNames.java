/*
 * Turns a screen's position in the activity_000_classes array into its display title, looking the
 * title string up by name at run time and falling back to the app's label.
 */
package com.allevan.music.CHRISTOPHERMARTIN;

import android.content.Context;

/**
 * Titles of the screens listed in activity_000_classes.
 */
final class ActivityNames {
    private ActivityNames() {
    }

    /**
     * The screen's "&lt;class&gt;_activity_title" string; -1, or an index or class without a
     * title, gives the app's name.
     */
    static String getTitle(Context context, int index) {
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        if (index >= 0 && index < classes.length) {
            // Example: a class entry "Main" looks up the string Main_activity_title; 0 means no
            // such string exists.
            int id = context.getResources().getIdentifier(classes[index] + "_activity_title", "string", context.getPackageName());
            if (id != 0) {
                return context.getString(id);
            }
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
