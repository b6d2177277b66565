/*
 * Reads the chosen player type from the app's private shared preferences.
 */
package com.renvafen.fodiye;

import android.content.Context;

final class PodcastPreferences
{
    private PodcastPreferences()
    {
    }

    /**
     * The stored player type, STREAM when none is stored.
     */
    static PlayerType getPlayerType(Context context)
    {
        String name = context.getSharedPreferences("com.renvafen.fodiye.PodcastPreferences", Context.MODE_PRIVATE)
                .getString("PLAYER_TYPE", PlayerType.STREAM.name());
        // A stored name that is not a PlayerType constant makes valueOf throw
        // IllegalArgumentException.
        return PlayerType.valueOf(name);
    }
}
