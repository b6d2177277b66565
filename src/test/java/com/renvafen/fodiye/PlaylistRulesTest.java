/*
 * Plain JUnit tests of how Playlist advances, on a three-track list whose current index starts at
 * the last track, 2, so every case begins at the end of the list.
 */
package com.renvafen.fodiye;

import org.junit.Test;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The rules by which the player moves on when a track ends or the user skips. */
public class PlaylistRulesTest
{
    private static Playlist playlist(Playlist.RepeatMode repeat)
    {
        // Only the track names are given; the other three arrays passed to setTracks are null.
        Playlist.Builder builder = new Playlist.Builder(null);
        builder.name = "Audio425800/list";
        builder.repeatMode = repeat;
        Playlist playlist = builder.setTracks(new String[] { "a", "b", "c" }, null, null, null).build();
        playlist.setCurrentIndex(2);
        return playlist;
    }

    @Test
    public void endedTrackRepeatsOnlyUnderRepeatOne()
    {
        Playlist playlist = playlist(Playlist.RepeatMode.ONE_TRACK);
        // Under ONE_TRACK an ended track stays current at index 2, but a MANUAL next at the end
        // returns false.
        assertTrue(playlist.next(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(2, playlist.getCurrentIndex());
        assertFalse(playlist.next(Playlist.AdvanceReason.MANUAL));
    }

    @Test
    public void lastTrackWrapsOnlyUnderRepeatAll()
    {
        Playlist all = playlist(Playlist.RepeatMode.ALL_TRACKS);
        // ALL_TRACKS wraps forward from 2 to 0, and previous wraps back from 0 to 2.
        assertTrue(all.next(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(0, all.getCurrentIndex());
        assertTrue(all.previous());
        assertEquals(2, all.getCurrentIndex());

        Playlist off = playlist(Playlist.RepeatMode.OFF);
        // Under OFF the end of the last track returns false and keeps index 2.
        assertFalse(off.next(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(2, off.getCurrentIndex());
    }

    @Test
    public void shuffleModeFollowsTheShuffleOrder()
    {
        Playlist playlist = playlist(Playlist.RepeatMode.OFF);
        playlist.playlistMode = Playlist.PlaylistMode.SHUFFLE;
        // Index 2 sits at position 1 of the order [1, 2, 0], so the next track is index 0; that is
        // the order's last position, so the next call under OFF returns false.
        playlist.shuffleOrder = Arrays.asList(1, 2, 0);
        assertTrue(playlist.next(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(0, playlist.getCurrentIndex());
        assertFalse(playlist.next(Playlist.AdvanceReason.TRACK_ENDED));
    }
}
