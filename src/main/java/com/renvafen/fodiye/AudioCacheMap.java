/*
 * Keeps cache items in insertion order by uri, each behind the map's own lock. Lookups with a null
 * or unknown uri add nothing and return false, "" or CacheItem.empty(), but every setter creates
 * the entry on first use. write and read use the same field order, so a written map reads back
 * entry for entry. The download folder is a static shared by all maps, and getPath joins it with
 * an item's stored file name.
 */
package com.renvafen.fodiye;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache's items by uri, with the folder its downloads go to.
 */
public class AudioCacheMap
{
    interface DeleteListener
    {
        void onComplete(String fromUri, String toPath, boolean result);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /** Where downloads go: set by AudioCacheService from the app's storage. */
    private static volatile String directory = "";

    DeleteListener deleteListener;
    /**
     * setStatus copies this into a local before the null check, so clearing it from another thread
     * can't leave a null between the check and the call.
     */
    AudioCacheCallbacks.StatusCallback statusListener;
    /** When a play position was last stored: a change for the cache service's next save. */
    volatile long positionTime;
    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    AudioCacheMap(DeleteListener deleteListener)
    {
        this.deleteListener = deleteListener;
    }

    static void setDirectory(String path)
    {
        directory = path;
    }

    static String getDirectory()
    {
        return directory;
    }

    synchronized boolean hasItem(String uri)
    {
        return uri != null && items.containsKey(uri);
    }

    /** Whether the uri has a downloaded file that is kept. */
    synchronized boolean isCached(String uri)
    {
        CacheItem item = uri != null ? items.get(uri) : null;
        return item != null && item.available;
    }

    synchronized CacheItem getItem(String uri)
    {
        CacheItem item = uri != null ? items.get(uri) : null;
        return item != null ? item : CacheItem.empty();
    }

    synchronized CacheItem.CacheStatus getState(String uri)
    {
        return getItem(uri).state;
    }

    /**
     * Not synchronized itself: every caller already holds this map's lock, either as a
     * synchronized method or through the block in setStatus.
     */
    private CacheItem item(String uri)
    {
        CacheItem item = items.get(uri);
        if (item == null)
        {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    void setStatus(String uri, CacheItem.CacheStatus status)
    {
        // The item changes under the lock, but the listener is called after the lock is released,
        // so the callback runs without holding the map.
        synchronized (this)
        {
            item(uri).state = status;
        }
        AudioCacheCallbacks.StatusCallback listener = statusListener;
        if (listener != null)
        {
            listener.onStatusChanged(uri, status);
        }
    }

    synchronized void setProgress(String uri, int progress)
    {
        item(uri).progress = progress;
    }

    synchronized void setRetained(String uri, boolean retained)
    {
        item(uri).available = retained;
    }

    synchronized void setFilename(String uri, String fileName)
    {
        item(uri).fileName = fileName;
    }

    synchronized void setPosition(String uri, int position)
    {
        item(uri).position = position;
        // Stamped on every position change so that a saver can tell the map changed since its last
        // write.
        positionTime = System.currentTimeMillis();
    }

    /**
     * A file name for the uri's download: its last path part made safe, behind a hash of the
     * whole uri, with a number added while another item has that name.
     */
    synchronized String createFilename(String uri)
    {
        String base = uri.replaceAll("[?#].*$", "");
        base = base.substring(base.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        String name = Integer.toHexString(uri.hashCode()) + "_" + base;
        String candidate = name;
        // On a clash, "1_" then "2_" and so on go before the name until no other uri's item uses
        // it. The uri's own item is skipped, so asking again for the same uri can return its
        // current name.
        for (int n = 1; isTaken(candidate, uri); n++)
        {
            candidate = n + "_" + name;
        }
        return candidate;
    }

    private boolean isTaken(String fileName, String uri)
    {
        for (Map.Entry<String, CacheItem> entry : items.entrySet())
        {
            if (!entry.getKey().equals(uri) && fileName.equals(entry.getValue().fileName))
            {
                return true;
            }
        }
        return false;
    }

    /** The path of the uri's download, "" when it has none. */
    synchronized String getPath(String uri)
    {
        CacheItem item = uri != null ? items.get(uri) : null;
        // read stores "" where a null name was written, so null and empty both mean no file.
        if (item == null || item.fileName == null || item.fileName.length() == 0)
        {
            return "";
        }
        return directory + "/" + item.fileName;
    }

    /** Takes over the other map's items that this one lacks. */
    void merge(AudioCacheMap other)
    {
        Map<String, CacheItem> copy;
        // Other's entries are copied under other's lock and added under this lock. The two locks
        // are never held at once, so merging two maps into each other from two threads can't
        // deadlock.
        synchronized (other)
        {
            copy = new LinkedHashMap<>(other.items);
        }
        synchronized (this)
        {
            for (Map.Entry<String, CacheItem> entry : copy.entrySet())
            {
                // Where both maps have a uri, this map's entry wins.
                if (!items.containsKey(entry.getKey()))
                {
                    items.put(entry.getKey(), entry.getValue().copy());
                }
            }
        }
    }

    synchronized void write(DataOutputStream out) throws IOException
    {
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet())
        {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            // A null file name is written as "", because writeUTF can't take null.
            out.writeUTF(item.fileName != null ? item.fileName : "");
            out.writeUTF(item.state.name());
            out.writeBoolean(item.available);
            out.writeInt(item.progress);
            out.writeInt(item.position);
        }
    }

    synchronized void read(DataInputStream in) throws IOException
    {
        // Entries are added to or overwritten through item(), and the map is not cleared first. A
        // count of zero or less reads nothing more.
        for (int count = in.readInt(); count > 0; count--)
        {
            CacheItem item = item(in.readUTF());
            item.fileName = in.readUTF();
            item.state = CacheItem.CacheStatus.valueOf(in.readUTF());
            item.available = in.readBoolean();
            item.progress = in.readInt();
            item.position = in.readInt();
        }
    }
}
