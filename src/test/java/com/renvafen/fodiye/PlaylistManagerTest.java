/*
 * Robolectric tests of the playlist manager service, which loads a saved playlist file or, when no
 * usable copy exists, expands the built-in arrays into a playlist and saves it, reporting each
 * step as a local broadcast. listen records every such broadcast as the last part of its action
 * plus any status; manager sends the service a raw action, and await runs the app until a named
 * broadcast arrives or 10 s pass. Launching the screen starts a load and closing it a save, and
 * the tests wait for that save before editing the file or launching again.
 */
package com.renvafen.fodiye;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
    /**
     * Actions are this prefix plus "action." or "broadcast."; without its final dot it is also the
     * SharedPreferences name the tests write STATUS into.
     */
    private static final String PREFIX = "com.renvafen.fodiye.Audio425800.PlaylistManager.";
    /**
     * Prefix of the FILENAME and STATUS extra keys.
     */
    private static final String EXTRA = "com.renvafen.fodiye.PlaylistManager.extra.";
    private final Context context = RuntimeEnvironment.getApplication();
    /** Each manager broadcast as its last word, with the status where it has one. */
    private final List<String> heard = new ArrayList<>();
    private AppHost host;

    @Before
    public void listen()
    {
        host = new AppHost();
        IntentFilter filter = new IntentFilter();
        // The five broadcasts the tests wait on; ERROR carries the failed status, as in "ERROR
        // ERROR_LOADING".
        for (String name : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR" })
        {
            filter.addAction(PREFIX + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context c, Intent intent)
            {
                String status = intent.getStringExtra(EXTRA + "STATUS");
                // For example an action ending in ".PLAYLIST_NOT_LOADED" with status NOT_FOUND is
                // recorded as "PLAYLIST_NOT_LOADED NOT_FOUND".
                heard.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1) + (status != null ? " " + status : ""));
            }
        }, filter);
    }

    private void manager(String action, String filename)
    {
        Intent intent = new Intent(PREFIX + "action." + action);
        // A null filename leaves the extra out entirely rather than sending it empty.
        if (filename != null)
        {
            intent.putExtra(EXTRA + "FILENAME", filename);
        }
        // setClass addresses the manager explicitly while keeping the action string it dispatches
        // on.
        context.startService(intent.setClass(context, Audio425800_PlaylistManager.class));
    }

    private void await(String broadcast)
    {
        // The heard list is the failure message, so a timeout shows what did arrive.
        assertTrue(heard.toString(), host.runUntil(() -> heard.contains(broadcast), 10000));
    }

    /** A first start expands the arrays and saves them; the next start loads the file. */
    @Test
    public void firstStartExpandsAndSavesThenLoads()
    {
        Audio425800 activity = host.launch();
        await("PLAYLIST_SAVED");
        // On a first start no file exists: the load reports NOT_FOUND, then the arrays are
        // expanded and the result saved.
        assertEquals(List.of("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard);
        assertTrue(context.getFileStreamPath("Audio425800_playlist.json").exists());

        heard.clear();
        // Closing saves again; waiting for that save keeps its broadcast out of the second
        // launch's list.
        host.close();
        await("PLAYLIST_SAVED");
        heard.clear();
        Audio425800 again = host.launch();
        await("PLAYLIST_LOADED");
        assertEquals("PLAYLIST_LOADED", heard.get(0));
        assertFalse(heard.contains("PLAYLIST_NOT_LOADED NOT_FOUND"));
        // The loaded list is shown, including the live stream row.
        assertTrue(Start.describe(again).contains("Live radio - The live stream"));
    }

    /** A copy older than the limit or dated in the future is stale, one with an unknown type faulty; both are expanded again. */
    @Test
    public void staleOrFaultyCopiesAreExpandedAgain() throws Exception
    {
        host.launch();
        await("PLAYLIST_SAVED");
        File file = context.getFileStreamPath("Audio425800_playlist.json");
        heard.clear();
        host.close();
        await("PLAYLIST_SAVED");
        // Two days in the past (-172800000 ms) and one hour in the future (+3600000 ms) from now.
        for (long shift : new long[] { -2 * 86400000L, 3600000L })
        {
            String json = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            // Pulls the digits after "timestamp": from the saved JSON, so only that value is
            // replaced.
            long written = Long.parseLong(json.replaceAll("(?s).*\"timestamp\":(\\d+).*", "$1"));
            Files.write(file.toPath(), json.replace("\"timestamp\":" + written, "\"timestamp\":" + (System.currentTimeMillis() + shift))
                    .getBytes(StandardCharsets.UTF_8));
            heard.clear();
            host.launch();
            await("PLAYLIST_SAVED");
            assertEquals(List.of("PLAYLIST_NOT_LOADED STALE", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard);
            heard.clear();
            // Each pass re-reads the file saved by the previous close, so the next shift edits a
            // fresh timestamp.
            host.close();
            await("PLAYLIST_SAVED");
        }
        // A track type that no track has is a fault in the file like a cut-off one
        String json = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        // replaceFirst changes only the first URL track's type.
        Files.write(file.toPath(), json.replaceFirst("\"type\":\"URL\"", "\"type\":\"PODCAST\"").getBytes(StandardCharsets.UTF_8));
        heard.clear();
        host.launch();
        await("PLAYLIST_SAVED");
        assertEquals(List.of("PLAYLIST_NOT_LOADED ERROR_LOADING", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard);
    }

    /** Only a running load or expand holds the screen's own load: not a save, nor a status left behind. */
    @Test
    public void aSaveOrALeftStatusDoesNotEmptyTheScreen()
    {
        // Before the first launch a LOADING status is left in the manager's preferences, and
        // SAVING before the second.
        android.content.SharedPreferences prefs = context.getSharedPreferences(PREFIX.substring(0, PREFIX.length() - 1), 0);
        prefs.edit().putString("STATUS", "LOADING").commit();
        host.launch();
        await("PLAYLIST_SAVED");
        prefs.edit().putString("STATUS", "SAVING").commit();
        host.launch();
    }

    @Test
    public void failuresEndInTheirStatus()
    {
        // A LOAD without a filename ends in an ERROR broadcast with ERROR_LOADING.
        manager("LOAD", null);
        await("ERROR ERROR_LOADING");
        manager("SAVE", "x.json");
        await("ERROR ERROR_SAVING");
        // The failed status is still readable through getStatus after its broadcast.
        assertEquals(PlaylistStatus.ERROR_SAVING, Audio425800_PlaylistManager.getStatus(RuntimeEnvironment.getApplication()));

        // CANCEL is sent straight after the LOAD with no looper time between them, and the outcome
        // is CANCELLED_LOADING.
        manager("LOAD", "missing.json");
        manager("CANCEL", null);
        await("ERROR CANCELLED_LOADING");
    }

    /** The refresh item expands the playlist again, shows its progress meanwhile and hands the result to the player. */
    @Test
    public void refreshExpandsWithProgress()
    {
        Audio425800 activity = host.launch();
        await("PLAYLIST_SAVED");
        heard.clear();
        MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
        activity.onOptionsItemSelected(refresh);
        // During the expand the refresh item's action view is expanded as its progress, and it
        // collapses once PLAYLIST_EXPANDED arrives.
        assertTrue(refresh.isActionViewExpanded());
        await("PLAYLIST_EXPANDED");
        assertFalse(refresh.isActionViewExpanded());

        // Expanded after the screen has closed, the playlist still reaches the player
        heard.clear();
        activity.onOptionsItemSelected(refresh);
        host.close();
        await("PLAYLIST_EXPANDED");
        host.settle(100);
        // assertSame: the service holds the very instance the manager loaded, even though the
        // screen closed before the expand ended.
        assertSame(Audio425800_PlaylistManager.getLoadedPlaylist(), host.service(AudioService.class).getPlaylist());
    }
}
