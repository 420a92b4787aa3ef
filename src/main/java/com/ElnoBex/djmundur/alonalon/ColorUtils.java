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

    /** The name the app shows under the colour color: the app's own name, e.g. in "Listening to ...". */
    public static String getLabel(Context context, int color) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
