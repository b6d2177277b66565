/*
 * Declares how a cache item, found by its key, gets a new status, download progress or kept flag,
 * and the listener that hears of status changes.
 */
package com.renvafen.fodiye;

/**
 * Changes to the cache's items by uri.
 */
interface AudioCacheCallbacks
{
    interface StatusCallback
    {
        void onStatusChanged(String key, CacheItem.CacheStatus status);
    }

    void setStatus(String key, CacheItem.CacheStatus status);

    void setProgress(String key, int progress);

    void setRetained(String key, boolean isRetained);
}
