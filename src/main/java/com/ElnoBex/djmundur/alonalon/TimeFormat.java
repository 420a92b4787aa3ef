package com.ElnoBex.djmundur.alonalon;

import java.util.Locale;

/**
 * Formats playback times.
 */
public final class TimeFormat {

    private TimeFormat() {
    }

    /** A time in milliseconds as minutes and seconds, e.g. 75000 as "1:15"; a negative time is "0:00". */
    public static String format(int millis) {
        int seconds = Math.max(millis, 0) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
