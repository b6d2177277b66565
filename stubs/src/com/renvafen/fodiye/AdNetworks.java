package com.renvafen.fodiye;

import android.app.Activity;

/**
 * Stand-in for the ad networks' registry: no network is available here.
 */
final class AdNetworks
{
    private AdNetworks()
    {
    }

    static Object find(Activity activity)
    {
        return null;
    }
}
