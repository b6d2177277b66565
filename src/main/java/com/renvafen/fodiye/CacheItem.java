package com.renvafen.fodiye;

/**
 * What the cache knows of one uri: its downloaded file, status, progress and play position.
 */
public class CacheItem
{
    public enum CacheStatus
    {
        NONE,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        READY,
        CANCELLED,
        ERROR,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED
    }

    private static final CacheItem EMPTY = new CacheItem();

    String fileName = "";
    CacheStatus state = CacheStatus.NONE;
    /** Whether the downloaded file is kept and can be played. */
    boolean available;
    int progress;
    int position;

    static CacheItem empty()
    {
        return EMPTY;
    }

    CacheItem copy()
    {
        CacheItem item = new CacheItem();
        item.fileName = fileName;
        item.state = state;
        item.available = available;
        item.progress = progress;
        item.position = position;
        return item;
    }
}
