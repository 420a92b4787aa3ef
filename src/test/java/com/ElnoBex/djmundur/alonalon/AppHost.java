package com.ElnoBex.djmundur.alonalon;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays the device's part for the app under Robolectric, as Android would: it runs each service
 * the app starts (one instance per class, kept while the app runs), binds the sections to
 * AudioService and AudioCacheService, starts a section as the launcher does, and lets the main
 * thread and the app's worker threads run until the app is quiet. The media player's decoder
 * knows every source as a 30 second track, and the external storage is mounted.
 */
final class AppHost {

    static final int TRACK_MILLIS = 30000;

    final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApp = shadowOf(app);
    private final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    private int startId;

    AppHost() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The host's media provider follows the scoped storage of API 29 and refuses the _data
        // column that an app targeting API 28 writes; without it the resolver records the inserts.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, null);
        AudioCacheService.storeCacheMap("audio_cache.dat", null);
        shadowApp.setUnbindServiceCallsOnServiceDisconnected(false);
        Intent audio = new Intent(app, AudioService.class);
        shadowApp.setComponentNameAndServiceForBindService(audio.getComponent(), service(AudioService.class).onBind(audio));
        Intent cache = new Intent("com.ElnoBex.djmundur.alonalon.AudioCache.action.START", null, app, AudioCacheService.class);
        shadowApp.setComponentNameAndServiceForBindServiceForIntent(cache, cache.getComponent(), service(AudioCacheService.class).onBind(cache));
    }

    /** The running instance of the service class, created on first use. */
    <S extends Service> S service(Class<S> type) {
        return type.cast(controller(type.getName()).get());
    }

    private ServiceController<? extends Service> controller(String className) {
        ServiceController<? extends Service> controller = services.get(className);
        if (controller == null) {
            try {
                controller = Robolectric.buildService(Class.forName(className).asSubclass(Service.class)).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            services.put(className, controller);
        }
        return controller;
    }

    /** Starts the section activity as the launcher does and lets it settle with its rows shown. */
    <A extends Activity> ActivityController<A> launch(Class<A> section) {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setComponent(new ComponentName(app, section)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ActivityController<A> controller = Robolectric.buildActivity(section, intent).setup();
        RecyclerView rows = (RecyclerView) controller.get().findViewById(R.id.recycler);
        await(() -> (rows.getAdapter() != null) && (rows.getAdapter().getItemCount() > 0), 40);
        settle();
        return controller;
    }

    /**
     * Hands the intents the app started to their services; true if there were any. Robolectric
     * lists the intents of bindService calls (the START actions) among them: binding starts nothing.
     */
    boolean deliver() {
        boolean any = false;
        for (Intent intent; (intent = shadowApp.getNextStartedService()) != null; any = true) {
            if ((intent.getAction() == null) || !intent.getAction().endsWith(".action.START")) {
                controller(intent.getComponent().getClassName()).withIntent(intent).startCommand(0, ++startId);
            }
        }
        return any;
    }

    /** Runs the main thread, the started services and the worker threads until all are quiet. */
    void settle() {
        await(() -> false, 8);
    }

    /** Like settle, but ends as soon as done holds; false if it never did. */
    boolean await(BooleanSupplier done) {
        return await(done, 200);
    }

    /** Ends when done holds, or after quietRounds rounds of 25 ms in which nothing ran. */
    private boolean await(BooleanSupplier done, int quietRounds) {
        for (int round = 0, quiet = 0; round < 400 && quiet < quietRounds; round++) {
            boolean busy = deliver() | !shadowOf(Looper.getMainLooper()).isIdle();
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return true;
            }
            quiet = busy ? 0 : quiet + 1;
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return done.getAsBoolean();
    }

    /** Ends the services, so that no state of theirs reaches the next run. */
    void shutDown() {
        for (ServiceController<? extends Service> controller : services.values()) {
            controller.destroy();
        }
        services.clear();
    }
}
