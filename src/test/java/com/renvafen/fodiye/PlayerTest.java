/*
 * Robolectric tests that drive the player screen through its views and menu and check the playback
 * service behind it. Each test starts from launch, which fixes the media length, starts the app
 * through AppHost and records every state broadcast in order, so a test can compare the whole
 * sequence. The tap helpers click a row or view and then idle the main looper, because the service
 * answers asynchronously; text and visible read the screen back. Tests that tap a row call
 * Start.describe first, which measures and lays out the screen.
 */
package com.renvafen.fodiye;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest
{
    /**
     * Each STATE extra from the state broadcast, in arrival order; comparing the whole list means
     * an extra or repeated state fails the test.
     */
    private final List<String> states = new ArrayList<>();
    private AppHost host;
    private Audio425800 activity;
    private AudioService service;

    @Before
    public void launch()
    {
        // Robolectric's MediaPlayer stands for the decoder: every source is a 3 second track
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 10));
        host = new AppHost();
        activity = host.launch();
        service = host.service(AudioService.class);
        IntentFilter filter = new IntentFilter("com.renvafen.fodiye.broadcast.STATE_CHANGED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(activity).registerReceiver(new android.content.BroadcastReceiver()
        {
            @Override
            public void onReceive(android.content.Context context, Intent intent)
            {
                // Only the STATE string is kept; a broadcast without that extra adds null.
                states.add(intent.getStringExtra("com.renvafen.fodiye.extra.STATE"));
            }
        }, filter);
    }

    private void tapRow(int position)
    {
        // findViewHolderForAdapterPosition returns null for a row that is not laid out, so the
        // list must already have been laid out.
        activity.recyclerView.findViewHolderForAdapterPosition(position).itemView.performClick();
        // 20 ms outlasts the 10 ms preparation delay set in launch, so a started track has left
        // Preparing before the caller asserts.
        play(20);
    }

    private void tap(int id)
    {
        activity.findViewById(id).performClick();
        play(20);
    }

    private String text(int id)
    {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean visible(int id)
    {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Lets the player run for a while of the looper's time. */
    private void play(int millis)
    {
        // Settling first lets work queued by the click run before the clock moves, and settling
        // again lets work released by the idle time run.
        host.settle(20);
        // The shadowed MediaPlayer plays on this looper clock, so its position moves by millis.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        host.settle(20);
    }

    /** Tapping the bundled track plays it and the controls follow. */
    @Test
    public void tappingATrackPlaysIt()
    {
        Start.describe(activity);
        tapRow(0);
        // Preparing is reported before Playing because the source is prepared before it starts.
        assertEquals(List.of("Preparing", "Playing"), states);
        assertTrue(visible(R.id.pause));
        assertTrue(!visible(R.id.play));
        assertEquals("Bundled tone", text(R.id.track_title));
        // The 3000 ms length from launch, shown as minutes and seconds.
        assertEquals("0:03", text(R.id.time_total));
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        play(1000);
        // 20 ms from tapRow plus 1000 ms here puts the position at 1020 ms, shown as 0:01.
        assertEquals("0:01", text(R.id.time_current));
    }

    /** Play before any row is tapped starts the first track. */
    @Test
    public void playWithNoTrackChosenStartsTheFirst()
    {
        tap(R.id.play);
        assertEquals(List.of("Preparing", "Playing"), states);
        assertTrue(visible(R.id.pause));
        assertEquals("Bundled tone", text(R.id.track_title));
    }

    /** Pause, next, previous, seek and stop. */
    @Test
    public void controlsDriveThePlayer()
    {
        Start.describe(activity);
        tapRow(0);
        tap(R.id.pause);
        assertEquals(AudioService.PlayerState.Paused, service.getPlayerState());
        assertTrue(visible(R.id.play));
        // While paused the elapsed time blinks, so two samples 500 ms apart see different
        // visibility.
        play(500);
        int blinked = activity.findViewById(R.id.time_current).getVisibility();
        play(500);
        assertTrue(blinked != activity.findViewById(R.id.time_current).getVisibility());

        // next moves from index 0 to 1 and prev back to 0, and the skips leave the player Playing
        // although it was paused.
        tap(R.id.next);
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertEquals("Remote tone", text(R.id.track_title));
        tap(R.id.prev);
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        assertEquals(AudioService.PlayerState.Playing, service.getPlayerState());

        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        // Calls the listener as a user drag (fromUser true) to 2000 ms; the label changes at once,
        // before any looper time passes.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        assertEquals("0:02", text(R.id.time_current));
        play(20);
        // The seek to 2000 ms plus the 20 ms idled in play gives 2020.
        assertEquals(2020, service.getCurrentPosition());

        // Stop is reached through the options item rather than a view, and it resets the shown
        // time to 0:00.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        host.settle(100);
        assertEquals(AudioService.PlayerState.Stopped, service.getPlayerState());
        assertTrue(visible(R.id.play));
        assertEquals("0:00", text(R.id.time_current));
    }

    /** A finished last track wraps to the first under repeat all, and stops with repeat off. */
    @Test
    public void endOfTheLastTrackFollowsTheRepeatMode()
    {
        Start.describe(activity);
        // From the starting mode two taps reach ALL_TRACKS; modesAreShownAndKept shows that the
        // first tap repeats the current song.
        tap(R.id.indicator_repeat);
        tap(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        tapRow(2);
        // 4000 ms outlasts the 3000 ms track, so its end is handled: under ALL_TRACKS the last row
        // wraps to index 0 and keeps playing.
        play(4000);
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        assertEquals(AudioService.PlayerState.Playing, service.getPlayerState());

        // A third tap leaves ALL_TRACKS, and row 2 played past its end then stops the player.
        tap(R.id.indicator_repeat);
        tapRow(2);
        play(4000);
        assertEquals(AudioService.PlayerState.Stopped, service.getPlayerState());
    }

    /** The shuffle and repeat modes show, are kept and survive a new activity. */
    @Test
    public void modesAreShownAndKept()
    {
        tap(R.id.indicator_shuffle);
        // Each tap reports the new mode in a toast.
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        tap(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());

        // A second launch on the same host: its menu is prepared from the kept modes, and the
        // service still reports SHUFFLE.
        Audio425800 again = host.launch();
        android.view.Menu menu = shadowOf(again).getOptionsMenu();
        again.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        assertEquals(Playlist.PlaylistMode.SHUFFLE, host.service(AudioService.class).getPlaylistMode());

        // Nothing was played in this test, so going to the current track finds none.
        again.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track));
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
    }
}
