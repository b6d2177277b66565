/*
 * Answers network questions from a static application context that register sets. Until register
 * is called, or when the system service is missing, both queries return false.
 */
package com.renvafen.fodiye;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The device's network, from ConnectivityManager.
 */
final class NetworkState
{
    private static volatile Context context;

    private NetworkState()
    {
    }

    static void register(Context appContext)
    {
        // The application context is stored so that the static field does not hold on to the
        // caller, such as an activity.
        context = appContext.getApplicationContext();
    }

    private static NetworkInfo activeNetwork()
    {
        // The volatile field is read once into a local for each call.
        Context c = context;
        ConnectivityManager manager = c != null ? (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE) : null;
        return manager != null ? manager.getActiveNetworkInfo() : null;
    }

    /** Whether a network is there, connected or connecting. */
    static boolean isAvailable()
    {
        NetworkInfo info = activeNetwork();
        return info != null && info.isAvailable();
    }

    static boolean isConnected()
    {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected();
    }
}
