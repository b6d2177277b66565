package com.renvafen.fodiye;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt here: there is no ad network, so the ads
 * area is left empty.
 */
final class AdManager
{
    private AdManager()
    {
    }

    static void loadAds(Activity activity, LinearLayout adLayout)
    {
        if (adLayout != null && AdNetworks.find(activity) == null)
        {
            adLayout.removeAllViews();
        }
    }

    static void refresh()
    {
    }
}
