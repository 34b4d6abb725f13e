/*
 * Resolves theme attributes to colours or resource ids, returning 0 when the theme lacks the
 * attribute. It can also build a copy of the current theme with a style applied, and reads icon
 * colours from such a theme with fallbacks.
 */
package com.allevan.music.CHRISTOPHERMARTIN;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.TypedValue;

/**
 * Reads colours and resource ids from the current theme, or from a theme style such as the
 * toolbar's.
 */
final class ThemeUtils {
    private ThemeUtils() {
    }

    static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        // An attribute that points at a colour resource is loaded through getResources; an inline
        // colour is taken from data as it is.
        return value.resourceId != 0 ? context.getResources().getColor(value.resourceId) : value.data;
    }

    static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    static Resources.Theme resolveThemeStyle(Context context, int styleId) {
        Resources.Theme theme = context.getResources().newTheme();
        // Copying into a new theme means that applying the style leaves the context's own theme
        // unchanged; force true lets the style override values already set.
        theme.setTo(context.getTheme());
        theme.applyStyle(styleId, true);
        return theme;
    }

    /**
     * Icons take the style's primary text colour.
     */
    static int getIconColor(Resources.Theme style) {
        // Falls back to opaque black when the style has no primary text colour.
        return getColor(style, android.R.attr.textColorPrimary, 0xFF000000);
    }

    /**
     * Inactive icons take the style's secondary text colour, or the active colour at half opacity.
     */
    static int getInactiveIconColor(Resources.Theme style, int activeColor) {
        // The fallback keeps the RGB and sets the alpha to 0x80: 0xFF112233 becomes 0x80112233.
        return getColor(style, android.R.attr.textColorSecondary, (activeColor & 0x00FFFFFF) | 0x80000000);
    }

    private static int getColor(Resources.Theme style, int attr, int fallback) {
        TypedArray array = style.obtainStyledAttributes(new int[]{attr});
        try {
            return array.getColor(0, fallback);
        } finally {
            // The TypedArray is recycled even if getColor throws.
            array.recycle();
        }
    }
}
