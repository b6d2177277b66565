/*
 * Marks a finished download in a cache map as a foreground IntentService. The map is the one
 * AudioCacheService holds under the given cache file name, or else the one read from that file, or
 * else a new empty one. The key's item is named after the downloaded file, marked kept and
 * DOWNLOADED, and written back through AudioCacheSaver.write. A local broadcast ending in SAVED or
 * ERROR then copies all of the request's extras. The service enters the foreground in
 * onStartCommand and leaves it after each handled request.
 */
package com.renvafen.fodiye;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the one AudioCacheService has open.
 */
public class AudioCacheUpdater extends IntentService
{
    static final String ACTION_SET_DOWNLOADED = "com.renvafen.fodiye.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String EXTRA = "com.renvafen.fodiye.extra.";

    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs before the super call queues the intent, so the service is already in the
        // foreground while the request waits its turn.
        AudioCacheSaver.startForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction()))
        {
            // Requests with any other action are ignored and produce no broadcast.
            return;
        }
        String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        String path = intent.getStringExtra(EXTRA + "PATH");
        boolean saved;
        try
        {
            // The map in use under that name, else the one on disk, else a new one
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null)
            {
                map = new AudioCacheMap(null);
                try (DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(filename))))
                {
                    map.read(in);
                }
                catch (FileNotFoundException e)
                {
                    // a cache file not written yet
                }
            }
            // Only the last path part is stored, because getPath joins it with the shared download
            // folder. A null path throws NullPointerException, which the RuntimeException catch
            // turns into ERROR.
            map.setFilename(key, new File(path).getName());
            map.setRetained(key, true);
            // Status goes last, so a status listener on an in-use map sees the file name and kept
            // flag already set.
            map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
            saved = AudioCacheSaver.write(this, filename, map);
        }
        catch (IOException | RuntimeException e)
        {
            saved = false;
        }
        Intent broadcast = new Intent("com.renvafen.fodiye.AudioCacheUpdater.broadcast." + (saved ? "SAVED" : "ERROR"));
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying the request's extras gives receivers the key, path and cache file name to match
        // the reply to its request.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        // The work is done: the download notification goes with it
        stopForeground(true);
    }
}
