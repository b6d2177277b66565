package com.renvafen.fodiye;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays Android's part for the app under Robolectric: creates each service once, hands the
 * activity their binders and delivers every intent started on them, so the app's services run
 * for real.
 */
final class AppHost
{
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, Service> services = new HashMap<>();
    private int startId;
    private org.robolectric.android.controller.ActivityController<Audio425800> last;

    AppHost()
    {
        // Each test is a fresh process: drop what the last one left in static fields
        clearStatic(android.support.v4.content.LocalBroadcastManager.class, "mInstance");
        clearStatic(AudioCacheService.class, "cacheMaps");
        clearStatic(Audio425800_PlaylistManager.class, "loadedPlaylist");
        clearStatic(Audio425800_PlaylistManager.class, "instance");
        // A phone's external storage is mounted; only a test's own call unmounts it
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        bind(new Intent("com.renvafen.fodiye.audio.action.START", null, app, AudioService.class), AudioService.class);
        bind(new Intent("com.renvafen.fodiye.AudioCache.action.START", null, app, AudioCacheService.class), AudioCacheService.class);
    }

    private static void clearStatic(Class<?> type, String name)
    {
        try
        {
            java.lang.reflect.Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        catch (ReflectiveOperationException e)
        {
            throw new IllegalStateException(e);
        }
    }

    private void bind(Intent intent, Class<? extends Service> type)
    {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, type), service(type).onBind(intent));
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type)
    {
        Service service = services.get(type.getName());
        if (service == null)
        {
            service = Robolectric.buildService(type).create().get();
            services.put(type.getName(), service);
        }
        return (T) service;
    }

    /** Delivers the intents started so far; true if there were any. */
    boolean deliver()
    {
        boolean any = false;
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null)
        {
            any = true;
            try
            {
                Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                service(type).onStartCommand(intent, 0, ++startId);
            }
            catch (ClassNotFoundException e)
            {
                throw new IllegalStateException(e);
            }
        }
        return any;
    }

    /** Runs the main looper and the services until the condition holds; false on timeout. */
    boolean runUntil(BooleanSupplier condition, long timeoutMillis)
    {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true)
        {
            deliver();
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
            {
                return true;
            }
            if (System.currentTimeMillis() > end)
            {
                return false;
            }
            try
            {
                Thread.sleep(10);
            }
            catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    /** Launches the screen and waits for its playlist. */
    Audio425800 launch()
    {
        last = Robolectric.buildActivity(Audio425800.class).setup();
        Audio425800 activity = last.get();
        if (!runUntil(() -> activity.recyclerView.getAdapter() != null && activity.recyclerView.getAdapter().getItemCount() == 3, 10000))
        {
            throw new AssertionError("The playlist did not load");
        }
        return activity;
    }

    /** Creates the screen launched last again, as a rotation does. */
    Audio425800 recreate()
    {
        return last.recreate().get();
    }

    /** Closes the screen launched last, as leaving it does. */
    void close()
    {
        last.pause().stop().destroy();
    }

    /** Lets the services and the main looper settle for a while. */
    void settle(long millis)
    {
        runUntil(() -> false, millis);
    }
}
