package com.ElnoBex.djmundur.alonalon;

import android.content.Context;

/**
 * The app's theme colour and the label that goes with it.
 */
public final class ColorUtils {

    private ColorUtils() {
    }

    /** The primary colour of the context's theme. */
    public static int getThemeColor(Context context) {
        return ThemeUtils.getAttrColor(context, R.attr.colorPrimary);
    }

    /**
     * The label shown for the theme colour color, e.g. in "Listening to ...": the app's own name,
     * whatever the colour.
     */
    public static String getLabel(Context context, int color) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
