package com.ElnoBex.djmundur.alonalon;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Reads colours and resources from a context's theme.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The colour the theme gives the attribute attr, or 0 when it gives none. */
    public static int getAttrColor(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[] {attr});
        int color = values.getColor(0, 0);
        values.recycle();
        return color;
    }

    /** The resource id the theme gives the attribute attr, e.g. a style, or 0 when it gives none. */
    public static int getAttrResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** context with the theme themeId laid over its own. */
    public static Context getThemedContext(Context context, int themeId) {
        return new ContextThemeWrapper(context, themeId);
    }

    /** The theme's primary text colour. */
    public static int getPrimaryColor(Context context) {
        return getTextColor(context, android.R.attr.textColorPrimary, 0);
    }

    /** The theme's secondary text colour, or defaultColor when the theme gives none. */
    public static int getSecondaryColor(Context context, int defaultColor) {
        return getTextColor(context, android.R.attr.textColorSecondary, defaultColor);
    }

    private static int getTextColor(Context context, int attr, int defaultColor) {
        TypedArray values = context.obtainStyledAttributes(new int[] {attr});
        int color = values.getColor(0, defaultColor);
        values.recycle();
        return color;
    }
}
