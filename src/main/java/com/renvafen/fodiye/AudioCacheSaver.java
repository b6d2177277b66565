package com.renvafen.fodiye;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the map that AudioCacheService registered under a file name to that file.
 */
public class AudioCacheSaver extends IntentService
{
    static final String EXTRA_FILENAME = "com.renvafen.fodiye.extra.FILENAME";

    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    /** A service started with startForegroundService enters the foreground at once. */
    static void startForeground(Service service)
    {
        service.startForeground(R.id.audio_download_notification,
                new NotificationCompat.Builder(service, "audio_cache")
                        .setSmallIcon(android.R.drawable.stat_sys_download)
                        .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                        .build());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        startForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    /** Writes the map to the file; false when there is no map or writing fails. */
    static boolean write(Service service, String filename, AudioCacheMap map)
    {
        if (map == null)
        {
            return false;
        }
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(service.openFileOutput(filename, MODE_PRIVATE))))
        {
            map.write(out);
            return true;
        }
        catch (IOException e)
        {
            return false;
        }
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        boolean saved = filename != null && write(this, filename, AudioCacheService.getCacheMap(filename));
        Intent broadcast = new Intent("com.renvafen.fodiye.AudioCacheSaver.broadcast." + (saved ? "SAVED" : "ERROR"));
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        // The work is done: the download notification goes with it
        stopForeground(true);
    }
}
