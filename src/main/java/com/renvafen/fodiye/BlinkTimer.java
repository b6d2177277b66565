/*
 * Wraps a tick in a runnable that runs it and then reposts itself to the handler 500 ms later, for
 * as long as running is set.
 */
package com.renvafen.fodiye;

import android.os.Handler;

/**
 * Runs the given runnable every interval milliseconds while running is set.
 */
final class BlinkTimer
{
    final Handler handler = new Handler();
    final int interval = 500;
    boolean running;
    final Runnable runnable;

    BlinkTimer(final Runnable tick)
    {
        runnable = new Runnable()
        {
            @Override
            public void run()
            {
                tick.run();
                // Checked after the tick, so clearing running ends the loop once the current tick
                // finishes.
                if (running)
                {
                    handler.postDelayed(this, interval);
                }
            }
        };
    }
}
