package com.renvafen.fodiye;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.renvafen.fodiye.stubs.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.nio.file.Files;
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
        Files.copy(new File("stubs/audio/remote.wav").toPath(), new File(folder, "remote.wav").toPath());
        Files.write(new File(folder, "page.html").toPath(), "<html></html>".getBytes());
        server = new StandInServer(8765, folder, "remote.wav", 8, 128);
        host = new AppHost();
        activity = host.launch();
        cache = host.service(AudioCacheService.class);
        assertTrue(host.runUntil(() -> "audio_cache.dat".equals(cache.currentFilename), 5000));
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] { "STATUS_CHANGE", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR" })
        {
            filter.addAction("com.renvafen.fodiye.AudioCache.broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context c, Intent intent)
            {
                String status = intent.getStringExtra("com.renvafen.fodiye.extra.STATUS");
                heard.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1) + (status != null ? " " + status : ""));
            }
        }, filter);
    }

    @After
    public void stop()
    {
        server.stop();
    }

    private void contextItem(int group, int position)
    {
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        assertTrue(activity.onContextItemSelected(item));
    }

    private void await(String broadcast)
    {
        assertTrue(heard.toString(), host.runUntil(() -> heard.contains(broadcast), 10000));
    }

    /** J9: the download item fetches the remote track into the cache; delete removes it. */
    @Test
    public void downloadsIntoTheCacheAndDeletes()
    {
        contextItem(12, 1);
        await("DOWNLOADED");
        assertTrue(heard.toString(), heard.indexOf("STATUS_CHANGE QUEUED") < heard.indexOf("STATUS_CHANGE DOWNLOADING"));
        assertTrue(heard.contains("STATUS_CHANGE DOWNLOADED"));
        File file = new File(cache.getPath(REMOTE));
        assertTrue(file.exists());
        assertEquals(new File("stubs/audio/remote.wav").length(), file.length());
        assertTrue(cache.cacheMap.isCached(REMOTE));
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(host.runUntil(() -> shadowOf(notifications).getAllNotifications().isEmpty(), 2000));

        contextItem(12, 1);
        await("ALREADY_IN_CACHE");

        contextItem(19, 1);
        await("DELETED");
        assertFalse(file.exists());
    }

    @Test
    public void refusedTypeAndOtherFilesBroadcasts()
    {
        cache.download("http://localhost:8765/page.html", false, false, null);
        await("STATUS_CHANGE ERROR");
        assertEquals(CacheItem.CacheStatus.ERROR, cache.cacheMap.getState("http://localhost:8765/page.html"));

        // A downloader broadcast for a file this cache neither holds nor has open is ignored
        Intent other = new Intent("com.renvafen.fodiye.FileDownloader.broadcast.DOWNLOADING");
        other.addCategory(Intent.CATEGORY_DEFAULT);
        other.putExtra("com.renvafen.fodiye.extra.FROM_URI", "http://localhost:8765/other.wav");
        other.putExtra("com.renvafen.fodiye.extra.AUDIO_CACHE_FILENAME", "another_cache.dat");
        LocalBroadcastManager.getInstance(context).sendBroadcast(other);
        host.settle(200);
        assertFalse(cache.hasItem("http://localhost:8765/other.wav"));
    }

    /** SAVE_CACHE then LOAD_CACHE gives the same items back. */
    @Test
    public void savedCacheLoadsBack()
    {
        cache.cacheMap.setFilename(REMOTE, "kept.wav");
        cache.cacheMap.setRetained(REMOTE, true);
        context.startService(new Intent("com.renvafen.fodiye.AudioCache.action.SAVE_CACHE").setClass(context, AudioCacheService.class));
        assertTrue(host.runUntil(() -> context.getFileStreamPath("audio_cache.dat").exists(), 5000));
        host.settle(200);
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        context.startService(new Intent("com.renvafen.fodiye.AudioCache.action.LOAD_CACHE").setClass(context, AudioCacheService.class));
        assertTrue(host.runUntil(() -> AudioCacheService.getCacheMap("audio_cache.dat") != null, 5000));
        AudioCacheMap loaded = AudioCacheService.getCacheMap("audio_cache.dat");
        assertTrue(loaded.isCached(REMOTE));
        assertTrue(loaded.getPath(REMOTE).endsWith("/kept.wav"));
    }
}
