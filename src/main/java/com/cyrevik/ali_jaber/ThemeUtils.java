/*
 * Thin helpers over Resources.Theme. Attributes are resolved against the context's theme, giving 0
 * when unset. obtainTheme builds a separate theme from a style, so text colours can be read from
 * it without changing the context's theme.
 */
package com.cyrevik.ali_jaber;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.TypedValue;

/**
 * Reads colours and styles from the activity's theme.
 */
public class ThemeUtils {
    /**
     * resolveRefs follows references to the final colour. A result of 0, which is transparent,
     * means the attribute is absent.
     */
    public static int getThemeColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.data : 0;
    }

    /** The style an attribute points at, or 0 when the theme has none. */
    public static int getThemeResource(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    public static Resources.Theme obtainTheme(Context context, int themeRes) {
        Resources.Theme theme = context.getResources().newTheme();
        theme.applyStyle(themeRes, true);
        return theme;
    }

    public static int getPrimaryTextColor(Resources.Theme theme) {
        return getTextColor(theme, android.R.attr.textColorPrimary, -1);
    }

    public static int getSecondaryTextColor(Resources.Theme theme, int fallback) {
        return getTextColor(theme, android.R.attr.textColorSecondary, fallback);
    }

    /**
     * The TypedArray is recycled in finally. fallback is returned when the theme lacks the
     * attribute, for example -1, which is opaque white, for primary text.
     */
    private static int getTextColor(Resources.Theme theme, int attr, int fallback) {
        TypedArray array = theme.obtainStyledAttributes(new int[]{attr});
        try {
            return array.getColor(0, fallback);
        } finally {
            array.recycle();
        }
    }
}
