/*
 * Loads a saved cache map in the background. onHandleIntent reads the named app-private file into
 * a new AudioCacheMap, registers that map with AudioCacheService under the same file name, and
 * then sends a local broadcast. The broadcast action ends in LOADED, FILE_NOT_FOUND or ERROR, and
 * the broadcast carries the file name and the merge-and-delete flag from the request.
 */
package com.renvafen.fodiye;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file from app-private storage and registers its map with AudioCacheService.
 */
public class AudioCacheLoader extends IntentService
{
    static final String BROADCAST = "com.renvafen.fodiye.AudioCacheLoader.broadcast.";
    static final String EXTRA_FILENAME = "com.renvafen.fodiye.extra.FILENAME";
    static final String EXTRA_MERGE_AND_DELETE = "com.renvafen.fodiye.extra.MERGE_AND_DELETE";

    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        String result;
        // Try-with-resources closes the stream on every outcome. FileNotFoundException is caught
        // before IOException, which it extends, so a missing file gets its own result instead of
        // ERROR.
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(filename))))
        {
            AudioCacheMap map = new AudioCacheMap(null);
            map.read(in);
            AudioCacheService.putCacheMap(filename, map);
            result = "LOADED";
        }
        catch (FileNotFoundException e)
        {
            result = "FILE_NOT_FOUND";
        }
        catch (IOException | RuntimeException e)
        {
            // RuntimeException is caught as well, because map.read throws IllegalArgumentException
            // when a stored status name is not a CacheStatus constant.
            result = "ERROR";
        }
        Intent broadcast = new Intent(BROADCAST + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        // Copied from the request, false when absent, so the receiver can decide what to do with
        // the newly registered map.
        broadcast.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
