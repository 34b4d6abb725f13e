/*
 * Swaps Robolectric's Activity shadow for one whose showDialog and removeDialog run Activity's
 * real code on realActivity. Both showDialog overloads go through the one that takes a Bundle.
 */
package com.allevan.music.CHRISTOPHERMARTIN;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * The device's part in an activity's managed dialogs, named in robolectric.properties: the
 * framework's own code runs, so every showDialog prepares the dialog, removeDialog dismisses one
 * that shows, and those showing are kept with the activity's state. Robolectric's ShadowActivity
 * prepares a dialog only when it first creates it and only forgets a removed one.
 */
@Implements(Activity.class)
public class ManagedDialogsShadow extends ShadowActivity {
    @Implementation
    @Override
    protected void showDialog(int id) {
        showDialog(id, null);
    }

    @Implementation
    @Override
    protected boolean showDialog(int id, Bundle args) {
        // A @Direct call skips the shadow; calling through the shadow would land back in this
        // method.
        return reflector(Framework.class, realActivity).showDialog(id, args);
    }

    @Implementation
    @Override
    protected void removeDialog(int id) {
        reflector(Framework.class, realActivity).removeDialog(id);
    }

    @ForType(Activity.class)
    interface Framework {
        @Direct
        boolean showDialog(int id, Bundle args);

        @Direct
        void removeDialog(int id);
    }
}
