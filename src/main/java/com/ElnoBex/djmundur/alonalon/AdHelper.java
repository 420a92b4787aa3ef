// Stand-in for the ad network: there is no ad network here, so no ad is loaded and the banner
// space of a section stays empty. It only lets the sections' ad calls run.
package com.ElnoBex.djmundur.alonalon;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdHelper {

    private AdHelper() {
    }

    /** Would load a banner into adLayout; the stand-in leaves the space empty. */
    public static void loadContentAd(Activity activity, LinearLayout adLayout) {
    }

    /** Would reload the banner when a section comes back; the stand-in has none to reload. */
    public static void refresh() {
    }
}
