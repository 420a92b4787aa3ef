package com.ElnoBex.djmundur.alonalon;

import android.app.Application;
import android.content.Context;

/**
 * The app's Application. It keeps the application context for the static helpers that are called
 * without one: ConnectionHelper.isOnline() and AudioCacheMap's cache directory.
 */
public class AudioApplication extends Application {

    static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
    }
}
