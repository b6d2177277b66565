/*
 * Exercises the audio cache service and player end to end: a StandInServer serves a temporary
 * folder on port 8765, AppHost runs the real services, and each test triggers cache actions
 * through the activity's context menu or the service directly. Each matching broadcast is recorded
 * in heard, and tests wait on those entries or on service state with runUntil. Most tests first
 * launch the screen and wait for the shared audio_cache.dat map, then act on list position 1, the
 * remote track.
 */
package com.renvafen.fodiye;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.renvafen.fodiye.stubs.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CacheTest
{
    private static final String REMOTE = "http://localhost:8765/remote.wav";
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> heard = new ArrayList<>();
    private StandInServer server;
    private AppHost host;
    private Audio425800 activity;
    private AudioCacheService cache;

    @Before
    public void start() throws Exception
    {
        File folder = Files.createTempDirectory("audio").toFile();
        // The server serves this folder, so the stub track must be copied in before it starts.
        Files.copy(new File("stubs/audio/remote.wav").toPath(), new File(folder, "remote.wav").toPath());
        // A page that is not audio, used to check that a download of the wrong type is refused.
        Files.write(new File(folder, "page.html").toPath(), "<html></html>".getBytes());
        server = new StandInServer(8765, folder, "remote.wav", 8, 128);
        // Created before any launch so the services exist and are bound; cache is the same
        // instance the activity's binder belongs to.
        host = new AppHost();
        cache = host.service(AudioCacheService.class);
        // Every media source reports a 3000 ms duration and a 10 ms prepare delay, which the
        // end-of-track test relies on.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 10));
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] { "STATUS_CHANGE", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR" })
        {
            filter.addAction("com.renvafen.fodiye.AudioCache.broadcast." + name);
        }
        // A filter matches only intents whose categories it all holds, so broadcasts carrying the
        // default category need it here.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context c, Intent intent)
            {
                String status = intent.getStringExtra("com.renvafen.fodiye.extra.STATUS");
                // For example, a STATUS_CHANGE broadcast with status QUEUED is recorded as
                // "STATUS_CHANGE QUEUED", while a plain DOWNLOADED broadcast is just "DOWNLOADED".
                heard.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1) + (status != null ? " " + status : ""));
            }
        }, filter);
    }

    private void launch()
    {
        activity = host.launch();
        // Cache actions start only after the service reports audio_cache.dat as its current file,
        // within 5 s.
        assertTrue(host.runUntil(() -> "audio_cache.dat".equals(cache.currentFilename), 5000));
    }

    @After
    public void stop()
    {
        server.stop();
    }

    private void contextItem(int group, int position)
    {
        // The item's id is the list position and its group selects the action; the activity must
        // report that it handled it.
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        assertTrue(activity.onContextItemSelected(item));
    }

    private void await(String broadcast)
    {
        // Matches whole entries, so "DOWNLOADED" does not match "STATUS_CHANGE DOWNLOADED"; on a
        // timeout the message shows what was heard.
        assertTrue(heard.toString(), host.runUntil(() -> heard.contains(broadcast), 10000));
    }

    /** Launches the screen and runs download and play (11) on the remote track until it plays. */
    private AudioService downloadAndPlay()
    {
        launch();
        AudioService player = host.service(AudioService.class);
        contextItem(11, 1);
        await("DOWNLOADED");
        assertTrue(host.runUntil(() -> player.isPlaying(), 5000));
        return player;
    }

    /** The download item fetches the remote track into the cache; delete removes it. */
    @Test
    public void downloadsIntoTheCacheAndDeletes()
    {
        launch();
        contextItem(12, 1);
        await("DOWNLOADED");
        assertTrue(heard.toString(), heard.indexOf("STATUS_CHANGE QUEUED") < heard.indexOf("STATUS_CHANGE DOWNLOADING"));
        assertTrue(heard.contains("STATUS_CHANGE DOWNLOADED"));
        File file = new File(cache.getPath(REMOTE));
        assertTrue(file.exists());
        assertEquals(new File("stubs/audio/remote.wav").length(), file.length());
        assertTrue(cache.cacheMap.isCached(REMOTE));
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Any download notification is expected to be gone within 2 s.
        assertTrue(host.runUntil(() -> shadowOf(notifications).getAllNotifications().isEmpty(), 2000));

        // A second download of a track already held is answered with ALREADY_IN_CACHE.
        contextItem(12, 1);
        await("ALREADY_IN_CACHE");

        contextItem(19, 1);
        await("DELETED");
        assertFalse(file.exists());
    }

    /** A delete that ends after the cache service has gone still removes the file and says so. */
    @Test
    public void deleteEndingAfterTheServiceIsGone()
    {
        launch();
        contextItem(12, 1);
        await("DOWNLOADED");
        File file = new File(cache.getPath(REMOTE));
        contextItem(19, 1);
        // The service is destroyed while the delete is under way; the wait below keeps delivering
        // intents and running the looper so it can end.
        cache.onDestroy();
        await("DELETED");
        assertFalse(file.exists());
    }

    @Test
    public void refusedTypeAndOtherFilesBroadcasts()
    {
        launch();
        // The HTML page is not audio, so the download ends with an ERROR status, and the map keeps
        // that state.
        cache.download("http://localhost:8765/page.html", false, false, null);
        await("STATUS_CHANGE ERROR");
        assertEquals(CacheItem.CacheStatus.ERROR, cache.cacheMap.getState("http://localhost:8765/page.html"));

        // A downloader broadcast for a file this cache neither holds nor has open is ignored
        Intent other = new Intent("com.renvafen.fodiye.FileDownloader.broadcast.DOWNLOADING");
        other.addCategory(Intent.CATEGORY_DEFAULT);
        other.putExtra("com.renvafen.fodiye.extra.FROM_URI", "http://localhost:8765/other.wav");
        other.putExtra("com.renvafen.fodiye.extra.AUDIO_CACHE_FILENAME", "another_cache.dat");
        LocalBroadcastManager.getInstance(context).sendBroadcast(other);
        // Absence cannot be awaited, so the broadcast is given 200 ms to be handled before the
        // check.
        host.settle(200);
        assertFalse(cache.hasItem("http://localhost:8765/other.wav"));
    }

    /** SAVE_CACHE then LOAD_CACHE gives the same items back. */
    @Test
    public void savedCacheLoadsBack()
    {
        launch();
        cache.cacheMap.setFilename(REMOTE, "kept.wav");
        cache.cacheMap.setRetained(REMOTE, true);
        context.startService(new Intent("com.renvafen.fodiye.AudioCache.action.SAVE_CACHE").setClass(context, AudioCacheService.class));
        assertTrue(host.runUntil(() -> context.getFileStreamPath("audio_cache.dat").exists(), 5000));
        // Lets the save finish before the in-memory map is dropped.
        host.settle(200);
        // With the map dropped, LOAD_CACHE has to read the saved file back.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        context.startService(new Intent("com.renvafen.fodiye.AudioCache.action.LOAD_CACHE").setClass(context, AudioCacheService.class));
        assertTrue(host.runUntil(() -> AudioCacheService.getCacheMap("audio_cache.dat") != null, 5000));
        AudioCacheMap loaded = AudioCacheService.getCacheMap("audio_cache.dat");
        assertTrue(loaded.isCached(REMOTE));
        // The stored file name survives the round trip as the last part of the path.
        assertTrue(loaded.getPath(REMOTE).endsWith("/kept.wav"));
    }

    /** The screen's old cache file is merged into the shared one once, then deleted. */
    @Test
    public void oldCacheFileIsMergedOnce() throws Exception
    {
        AudioCacheMap old = new AudioCacheMap(null);
        old.setFilename(REMOTE, "old.wav");
        old.setRetained(REMOTE, true);
        // The cache file under the activity's old name, written in the map's own format.
        try (java.io.DataOutputStream out = new java.io.DataOutputStream(context.openFileOutput("Audio425800_cache.dat", 0)))
        {
            old.write(out);
        }
        File kept = new File(AudioCacheMap.getDirectory(), "old.wav");
        kept.getParentFile().mkdirs();
        // The named file must exist, or the merged item would not count as kept, as the gone-file
        // test shows.
        assertTrue(kept.createNewFile());
        launch();
        assertTrue(host.runUntil(() -> cache.cacheMap.isCached(REMOTE), 5000));
        assertTrue(cache.cacheMap.getPath(REMOTE).endsWith("/old.wav"));
        // After merging, the old file is deleted and reported as not found.
        assertTrue(host.runUntil(() -> !context.getFileStreamPath("Audio425800_cache.dat").exists(), 5000));
        assertTrue(AudioCacheService.isNotFound(context, "Audio425800_cache.dat"));

        heard.clear();
        // A second launch must not bring the old map back, since its file is gone.
        host.launch();
        host.settle(300);
        assertTrue(AudioCacheService.getCacheMap("Audio425800_cache.dat") == null);
    }

    /** Download and play (11) plays the track from disk once it is there, and again after the screen is left. */
    @Test
    public void downloadAndPlayPlaysTheLocalCopy()
    {
        AudioService player = downloadAndPlay();
        assertEquals(REMOTE, player.getCurrentItem().uri);
        // Not streaming means it plays the downloaded file.
        assertFalse(player.isStreaming());

        // Leaving and relaunching checks that item 14 still plays from disk with a fresh activity.
        host.close();
        launch();
        host.settle(300);
        contextItem(14, 1);
        assertTrue(host.runUntil(() -> player.isPlaying(), 5000));
        assertFalse(player.isStreaming());
    }

    /** Cancel (13) stops a running download, and one queued behind it before its turn, but not a later one. */
    @Test
    public void cancelStopsRunningAndQueuedDownloads()
    {
        launch();
        // The live stream never ends, so its download runs until it is cancelled
        String stream = "http://localhost:8765/stream";
        cache.download(stream, false, false, null);
        assertTrue(host.runUntil(() -> cache.cacheMap.getState(stream) == CacheItem.CacheStatus.DOWNLOADING, 5000));
        // The remote download queues behind the running stream download.
        contextItem(12, 1);
        // Checked at once, before the host runs anything else, while the item is still waiting its
        // turn.
        assertEquals(CacheItem.CacheStatus.QUEUED, cache.cacheMap.getState(REMOTE));
        // Position 1 cancels the queued remote download, position 2 the live radio's running
        // stream download.
        contextItem(13, 1);
        contextItem(13, 2);
        assertTrue(host.runUntil(() -> cache.cacheMap.getState(REMOTE) == CacheItem.CacheStatus.CANCELLED
                && cache.cacheMap.getState(stream) == CacheItem.CacheStatus.CANCELLED, 10000));
        // A cancel leaves neither the finished file nor its .part file.
        for (String uri : new String[] { stream, REMOTE })
        {
            assertFalse(new File(cache.getPath(uri)).exists());
            assertFalse(new File(cache.getPath(uri) + ".part").exists());
        }
        assertFalse(heard.contains("DOWNLOADED"));

        // A download started after the cancel is not affected and completes.
        contextItem(12, 1);
        await("DOWNLOADED");
        assertTrue(new File(cache.getPath(REMOTE)).exists());
    }

    /** A fresh launch whose saved cache names a file that is gone marks the item not kept. */
    @Test
    public void savedItemWhoseFileIsGoneIsNotKept() throws Exception
    {
        AudioCacheMap saved = new AudioCacheMap(null);
        saved.setFilename(REMOTE, "gone.wav");
        // Saved as downloaded and kept, but gone.wav is never created in the cache directory.
        saved.setStatus(REMOTE, CacheItem.CacheStatus.DOWNLOADED);
        saved.setRetained(REMOTE, true);
        try (java.io.DataOutputStream out = new java.io.DataOutputStream(context.openFileOutput("audio_cache.dat", 0)))
        {
            saved.write(out);
        }
        launch();
        assertTrue(host.runUntil(() -> cache.hasItem(REMOTE), 5000));
        // Loading first restores the item, then the missing file marks it not cached.
        assertTrue(host.runUntil(() -> !cache.isCached(REMOTE), 5000));
    }

    /** A downloaded track resumes where it was paused, and once it ends it starts from 0. */
    @Test
    public void finishedDownloadedTrackStartsAgainFromZero()
    {
        AudioService player = downloadAndPlay();
        player.seekTo(2000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        // With repeat clicked, the track is expected to keep playing once it ends.
        activity.findViewById(R.id.indicator_repeat).performClick();
        activity.findViewById(R.id.pause).performClick();
        host.settle(50);
        // Pausing stores the playback position in the cache item.
        assertTrue(cache.getItem(REMOTE).position >= 2000);
        activity.findViewById(R.id.play).performClick();
        host.settle(50);
        // From about 2000 ms into a 3000 ms track, 1100 ms passes the end, so the stored position
        // goes back to 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        host.settle(50);
        assertEquals(0, cache.getItem(REMOTE).position);
        assertTrue(player.isPlaying());
        assertTrue(String.valueOf(player.getCurrentPosition()), player.getCurrentPosition() < 1000);
    }

    /** Reset position (18) sets the stored position back to 0. */
    @Test
    public void resetPositionClearsTheStoredPosition()
    {
        launch();
        cache.setPosition(REMOTE, 1500);
        // Handled at once, so no wait is needed before the check.
        contextItem(18, 1);
        assertEquals(0, cache.getItem(REMOTE).position);
    }

    /** A download that belongs to another cache file is recorded in that file by the updater. */
    @Test
    public void downloadForAnotherCacheFileGoesToTheUpdater() throws Exception
    {
        launch();
        // The downloader's broadcast names another cache file, as a download started for that file
        // would.
        Intent done = new Intent("com.renvafen.fodiye.FileDownloader.broadcast.DOWNLOADED");
        done.addCategory(Intent.CATEGORY_DEFAULT);
        done.putExtra("com.renvafen.fodiye.extra.FROM_URI", REMOTE);
        done.putExtra("com.renvafen.fodiye.extra.TO_PATH", "/data/audio/elsewhere.wav");
        done.putExtra("com.renvafen.fodiye.extra.AUDIO_CACHE_FILENAME", "another_cache.dat");
        LocalBroadcastManager.getInstance(context).sendBroadcast(done);
        // The service still broadcasts DOWNLOADED for it.
        await("DOWNLOADED");
        AudioCacheMap other = new AudioCacheMap(null);
        try (java.io.DataInputStream in = new java.io.DataInputStream(context.openFileInput("another_cache.dat")))
        {
            // Reads the other file back to check that the download was recorded there and not in
            // the open map.
            other.read(in);
        }
        assertTrue(other.isCached(REMOTE));
        assertTrue(other.getPath(REMOTE).endsWith("/elsewhere.wav"));
        assertFalse(cache.isCached(REMOTE));
    }
}
