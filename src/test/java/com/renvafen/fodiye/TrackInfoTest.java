package com.renvafen.fodiye;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.TextView;

import com.renvafen.fodiye.stubs.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest
{
    private static final String STREAM = "http://localhost:8765/stream";
    private StandInServer server;
    private AppHost host;
    private Audio425800 activity;

    @Before
    public void launch() throws Exception
    {
        server = new StandInServer(8765, new File("stubs/audio"), "remote.wav", 8, 128);
        host = new AppHost();
        activity = host.launch();
    }

    @After
    public void stop()
    {
        server.stop();
        DataSource.reset();
    }

    /** Asks for the track info of a row and waits for the info dialog. */
    private Dialog trackInfo(int position)
    {
        Dialog before = ShadowDialog.getLatestDialog();
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(6);
        activity.onContextItemSelected(item);
        host.runUntil(() -> activity.showingTrackInfo && ShadowDialog.getLatestDialog() != before
                && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null, 10000);
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id)
    {
        TextView view = dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    /** The bundled track's dialog shows its title, description and tags. */
    @Test
    public void bundledTrackShowsItsTags()
    {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Tuners");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        Dialog dialog = trackInfo(0);
        assertTrue(dialog.isShowing());
        assertEquals("Bundled tone", text(dialog, R.id.title_text));
        assertEquals("The Tuners", text(dialog, R.id.artist_text));
        assertNull(text(dialog, R.id.album_text));
        assertEquals("2024", text(dialog, R.id.year_text));
        assertEquals("A short tone shipped with the app", text(dialog, R.id.description_text));

        // After a rotation the dialog shows again with the same text. Robolectric keeps managed
        // dialogs itself and does not bring them back, so the test shows dialog 2 as the
        // framework would, from what the new activity restored.
        activity = host.recreate();
        assertTrue(activity.showingTrackInfo);
        activity.showDialog(2);
        host.settle(100);
        Dialog again = ShadowDialog.getLatestDialog();
        assertTrue(again != dialog && again.isShowing());
        assertEquals("Bundled tone", text(again, R.id.title_text));
        assertEquals("The Tuners", text(again, R.id.artist_text));
        assertEquals("A short tone shipped with the app", text(again, R.id.description_text));
    }

    /** A rotation during a bundled track's lookup, before the playlist is back, shows the track's own info. */
    @Test
    public void rotationBeforeThePlaylistIsBackShowsTheTrack()
    {
        RoboMenuItem item = new RoboMenuItem(0);
        item.setGroupId(6);
        activity.onContextItemSelected(item);
        activity = host.recreate();
        // As the framework brings back the progress dialog, while the playlist still loads
        activity.showDialog(3);
        assertTrue(host.runUntil(() -> activity.showingTrackInfo, 10000));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Bundled tone", text(dialog, R.id.title_text));
        assertEquals("A short tone shipped with the app", text(dialog, R.id.description_text));
    }

    /** The live stream's dialog shows the stand-in server's status and song. */
    @Test
    public void liveStreamShowsTheServerStatus()
    {
        Dialog dialog = trackInfo(2);
        assertEquals("Live radio\n\nremote", text(dialog, R.id.title_text));
        assertEquals("Online\nListeners: 0 (0 unique)\nPeak listeners: 0\nMaximum listeners: 8\nBitrate: 128 kbps",
                text(dialog, R.id.shoutcast_text));
        assertNull(text(dialog, R.id.artist_text));
    }

    /** With the server down the progress closes and the stream is not asked again. */
    @Test
    public void unreachableStatusPageIsRemembered()
    {
        server.stop();
        RoboMenuItem item = new RoboMenuItem(2);
        item.setGroupId(6);
        activity.onContextItemSelected(item);
        assertTrue(host.runUntil(() -> STREAM.equals(activity.lastBadHtml), 10000));
        assertTrue(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog);
        host.settle(100);
        // The progress is removed (Robolectric's removeDialog only forgets it, where Android
        // also dismisses it)
        assertNull(shadowOf(activity).getDialogById(3));

        Dialog dialog = trackInfo(2);
        assertEquals("Live radio", text(dialog, R.id.title_text));
        assertNull(text(dialog, R.id.shoutcast_text));
    }

    /** A remote file whose tags can't be read ends in the toast. */
    @Test
    public void unreadableRemoteTagsShowTheToast()
    {
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("http://localhost:8765/remote.wav", new HashMap<>()),
                new IllegalArgumentException("not audio"));
        RoboMenuItem item = new RoboMenuItem(1);
        item.setGroupId(6);
        activity.onContextItemSelected(item);
        assertTrue(host.runUntil(() -> "Unable to get the track info".equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertFalse(activity.showingTrackInfo);
    }

    @Test
    public void statusPageParsing()
    {
        ShoutcastInfo info = ShoutcastInfo.parse("<html><body>3,1,7,50,5,96,Artist - Song, live</body></html>");
        assertEquals(3, info.currentListeners);
        assertEquals(1, info.serverStatus);
        assertEquals(7, info.peakListeners);
        assertEquals(50, info.maxListeners);
        assertEquals(5, info.uniqueListeners);
        assertEquals(96, info.bitrate);
        assertEquals("Artist - Song, live", info.getSongTitle());
        assertEquals("", ShoutcastInfo.parse("<body>0,0,0,0,0,0</body>").getSongTitle());
        try
        {
            ShoutcastInfo.parse("<html><body>Server is down</body></html>");
            throw new AssertionError("parsed a page that is no status page");
        }
        catch (IllegalArgumentException expected)
        {
            // not a status page
        }
    }
}
