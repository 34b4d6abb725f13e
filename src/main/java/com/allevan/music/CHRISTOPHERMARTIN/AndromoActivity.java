/*
 * Gives each screen one onCreate that first calls the subclass's setContentView and then sets up
 * the support action bar: the bar is hidden when the toolbar is off, and otherwise the Up arrow
 * shows only when isParentReachable allows it. Subclasses supply the layout, analytics labels,
 * parent names and colour hooks through the abstract methods. ParentChecker reads
 * getParentClassNamesArray to judge from outside whether a parent exists.
 */
package com.allevan.music.CHRISTOPHERMARTIN;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: sets the screen's layout and its toolbar, and declares the hooks a
 * screen overrides.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * A parent is reachable when the screen list names a screen other than this one.
     */
    public static class ParentChecker {
        public boolean isReachable(Activity activity, String navigationStyle) {
            if (!(activity instanceof AndromoActivity)) {
                return false;
            }
            String self = activity.getClass().getName();
            // The array's names are relative to the package, so each is prefixed with the package
            // name before it is compared with the screen's own class; one differing entry is
            // enough.
            for (String name : ((AndromoActivity) activity).getParentClassNamesArray()) {
                if (!self.equals(activity.getPackageName() + "." + name)) {
                    return true;
                }
            }
            return false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The subclass's layout is set before the action bar is read, so the bar being configured
        // is the one that layout leaves in place.
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                actionBar.hide();
            }
        }
    }

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    /**
     * Turns the Up arrow on when showHome is true but never turns it off; building the menu itself
     * is left to the base class.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showHome) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null && showHome) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        return super.onCreateOptionsMenu(menu);
    }

    public void onDelayedAdLoad() {
    }

    protected abstract void setContentView();

    protected abstract boolean isParentReachable();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    protected abstract void onToolbarSwatchReady(int vibrantColor, int foregroundColor);
}
