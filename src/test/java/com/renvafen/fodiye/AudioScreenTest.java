/*
 * Checks that a freshly launched screen, run with the app's services under AppHost, lists the
 * three tracks and shows the idle player state.
 */
package com.renvafen.fodiye;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AudioScreenTest
{
    /** The launcher screen lists the three tracks under its title. */
    @Test
    public void launchedScreenListsTheTracks()
    {
        // Created before the activity so that the services are already bound when it starts.
        AppHost host = new AppHost();
        Audio425800 activity = Robolectric.buildActivity(Audio425800.class).setup().get();
        // Waits up to 10 s for the list to hold all three tracks.
        assertTrue(host.runUntil(() -> activity.recyclerView.getAdapter() != null
                && activity.recyclerView.getAdapter().getItemCount() == 3, 10000));
        String screen = Start.describe(activity);
        assertTrue(screen, screen.startsWith("Title: Audio\n  Bundled tone - A short tone shipped with the app\n"
                + "  Remote tone - A tone from the audio host\n  Live radio - The live stream\n"));
        // Nothing is playing yet, so both times are zero and the button offers play.
        assertTrue(screen, screen.endsWith("Now playing: No track\nTime: 0:00 / 0:00\nButton: play"));
    }
}
