package com.ElnoBex.djmundur.alonalon;

import android.content.Context;

/**
 * The listener's player settings.
 */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /** The player the sections use; streaming is the only one. */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
