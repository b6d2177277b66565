/*
 * Keeps the audio cache map that is current for the app, runs loading, saving and downloading
 * through separate services, and reports their outcomes as local AudioCache broadcasts. A static
 * registry maps cache filenames to AudioCacheMap objects. The loader and saver are started with
 * only a filename, and the service tracks one loading, one saving and one queued name, dropping
 * most results for other names. Downloads go to FileDownloader tagged with the current cache
 * filename and hold a foreground notification counted by activeDownloads. When a download finishes
 * for a different cache file, it is handed to AudioCacheUpdater. Change and save timestamps decide
 * whether a save is needed when downloads end or the service stops.
 */
package com.renvafen.fodiye;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements AudioCacheCallbacks by forwarding to whichever map cacheMap holds at the time. After
 * onDestroy that field is null, and the forwarding methods and accessors do nothing or return a
 * default.
 */
public class AudioCacheService extends Service implements AudioCacheCallbacks {

  /**
   * Handles AudioCacheLoader results. Requests carrying MERGE_AND_DELETE fold another cache file
   * into the current one. A plain LOADED counts only for the current file, and the other outcomes
   * count only for the name in loadingFilename.
   */
  public class AudioCacheLoaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("com.renvafen.fodiye.AudioCacheLoader.broadcast.LOADED".equals(action)) {
        String filename = intent.getStringExtra("com.renvafen.fodiye.extra.FILENAME");
        if (filename != null && filename.length() > 0) {
          // With the flag, nothing is broadcast unless removeMergedCache found a registered map
          // for a name other than the current file.
          boolean mergeAndDelete =
              intent.getBooleanExtra("com.renvafen.fodiye.extra.MERGE_AND_DELETE", false);

          if (mergeAndDelete) {
            if (removeMergedCache(filename)) {
              lastChangeTime = System.currentTimeMillis();
              broadcastLoaded(filename);
            }
          } else if (filename.equals(currentFilename)) {
            // With isValid true, this picks up the map now registered under the name and, when it
            // differs from cacheMap, copies cacheMap's items into it. A LOADED for any other name
            // without the flag is dropped.
            setCurrentFile(filename, true);
            // A queued request for the same file is satisfied by this load.
            if (filename.equals(queuedFilename))
              queuedFilename = "";  // clear queued filename
            // Marks the cache as changed, so hasUnsavedChanges turns true and the next
            // saveIfChanged writes it.
            lastChangeTime = System.currentTimeMillis();
            broadcastLoaded(filename);
            // Reset only now, so a loadCache for this name made before LOADED arrived was skipped
            // as a duplicate.
            loadingFilename = "";
          }
        }
      } else if ("com.renvafen.fodiye.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
        String filename = intent.getStringExtra("com.renvafen.fodiye.extra.FILENAME");
        // A cancel for any name other than loadingFilename is stale and dropped.
        if (filename != null && filename.equals(loadingFilename)) {
          broadcastCancelled(filename);
          loadingFilename = "";
        }
      } else if ("com.renvafen.fodiye.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
        String filename = intent.getStringExtra("com.renvafen.fodiye.extra.FILENAME");
        // For a merge request, the missing file is recorded so that isNotFound later returns true
        // for it, and no broadcast is sent. markNotFound ignores a null or empty name.
        if (intent.getBooleanExtra("com.renvafen.fodiye.extra.MERGE_AND_DELETE", false)) {
          markNotFound(AudioCacheService.this, filename);
        } else if (filename != null && filename.equals(loadingFilename)) {
          broadcastError();
          loadingFilename = "";
        }
      } else if ("com.renvafen.fodiye.AudioCacheLoader.broadcast.ERROR".equals(action)) {
        String filename = intent.getStringExtra("com.renvafen.fodiye.extra.FILENAME");
        boolean mergeAndDelete =
            intent.getBooleanExtra("com.renvafen.fodiye.extra.MERGE_AND_DELETE", false);

        // Errors in merge loads are dropped, and the current cache stays as it was.
        if (!mergeAndDelete) {
          if (filename != null && filename.equals(loadingFilename)) {
            broadcastError();
            loadingFilename = "";
          }
        }
      }
    }
  }



  /**
   * Handles AudioCacheSaver results for the save started by startSaver. Each outcome that matches
   * savingFilename clears it and then starts any load waiting in queuedFilename, so a queued load
   * follows the end of the save whatever its result.
   */
  public class AudioCacheSaverReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("com.renvafen.fodiye.AudioCacheSaver.broadcast.SAVED".equals(action)) {
        String filename = intent.getStringExtra("com.renvafen.fodiye.extra.FILENAME");

        if (filename != null && filename.equals(savingFilename)) {
          // Uses the save's start time rather than now, because a change stamped after the save
          // began is not in the written file. Example: the save starts at 1000 ms, a status change
          // comes at 1005 ms and SAVED arrives at 1010 ms. lastSaveTime becomes 1000, and 1005 >
          // 1000 keeps hasUnsavedChanges true.
          lastSaveTime = saveStartTime;
          Intent i = new Intent();
          i.setAction("com.renvafen.fodiye.AudioCache.broadcast.SAVED");
          i.addCategory(Intent.CATEGORY_DEFAULT);
          i.putExtra("com.renvafen.fodiye.extra.FILENAME", filename);
          localBroadcastManager.sendBroadcast(i);
          // Cleared so the next startSaver for this name is no longer skipped as a duplicate.
          savingFilename = "";

          // load any queued filename
          if (queuedFilename != null && queuedFilename.length() > 0) {
            // loadCache sets loadingFilename and clears queuedFilename itself when the names
            // match; the next line clears it in any case.
            loadCache(queuedFilename);
            queuedFilename = "";
          }

        }
      } else if ("com.renvafen.fodiye.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
        String filename = intent.getStringExtra("com.renvafen.fodiye.extra.FILENAME");
        if (filename != null && filename.equals(savingFilename)) {
          broadcastCancelled(filename);
          savingFilename = "";

          // load any queued filename
          if (queuedFilename != null && queuedFilename.length() > 0) {
            loadCache(queuedFilename);
            queuedFilename = "";
          }
        }
      } else if ("com.renvafen.fodiye.AudioCacheSaver.broadcast.ERROR".equals(action)) {
        String filename = intent.getStringExtra("com.renvafen.fodiye.extra.FILENAME");
        if (filename != null && filename.equals(savingFilename)) {
          broadcastError();
          savingFilename = "";

          // load any queued filename
          if (queuedFilename != null && queuedFilename.length() > 0) {
            loadCache(queuedFilename);
            queuedFilename = "";
          }
        }
      }
    }
  }



  /**
   * Handles FileDownloader reports. A report counts when its AUDIO_CACHE_FILENAME extra still
   * equals currentFilename, or when the URI is cached in the current map; download() sets that
   * extra to the cache file current at the time. Other reports are ignored, except that DOWNLOADED
   * reports are passed on to AudioCacheUpdater.
   */
  public class FileDownloaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      String filename = intent.getStringExtra("com.renvafen.fodiye.extra.AUDIO_CACHE_FILENAME");
      // whether the download was started for the current cache file
      boolean isCurrent = (filename != null && filename.equals(currentFilename));

      if ("com.renvafen.fodiye.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
        String fromUri = intent.getStringExtra("com.renvafen.fodiye.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0) {
          // Marks the URI as pending, so a later DOWNLOADED, CANCELLED or ERROR report calls
          // finishDownload for it. A second DOWNLOADING adds nothing to the set.
          if (isCurrent || cacheMap.isCached(fromUri)) {
            String toPath = intent.getStringExtra("com.renvafen.fodiye.extra.TO_PATH");
            cacheMap.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);
            addPendingDownload(fromUri);
            Intent i = new Intent();
            i.setAction("com.renvafen.fodiye.AudioCache.broadcast.DOWNLOADING");
            i.addCategory(Intent.CATEGORY_DEFAULT);
            i.putExtra("com.renvafen.fodiye.extra.FROM_URI", fromUri);
            i.putExtra("com.renvafen.fodiye.extra.TO_PATH", toPath);
            localBroadcastManager.sendBroadcast(i);
          }
        }
      }

      // This is a separate if rather than an else-if, but a DOWNLOADING intent matches none of the
      // following actions, so at most one branch runs.
      if ("com.renvafen.fodiye.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
        String fromUri = intent.getStringExtra("com.renvafen.fodiye.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0) {
          if (isCurrent || cacheMap.isCached(fromUri)) {
            String toPath = intent.getStringExtra("com.renvafen.fodiye.extra.TO_PATH");
            cacheMap.setRetained(fromUri, true);
            cacheMap.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);

            // The PendingIntent given to download() travels through FileDownloader and comes back
            // here. A cancelled one is ignored, and the rest of the handling still runs.
            if (intent.getBooleanExtra("com.renvafen.fodiye.extra.AUTOPLAY", false)) {
              PendingIntent pendingIntent = intent.getParcelableExtra(
                  "com.renvafen.fodiye.extra.AUTOPLAY_INTENT");
              if (pendingIntent != null) {
                try {
                  pendingIntent.send();
                } catch (PendingIntent.CanceledException e) {
                }
              }
            }

            // Read before removePendingDownload, which would otherwise make isPending false and
            // skip finishDownload.
            boolean pending = isCurrent || isPending(fromUri);
            removePendingDownload(fromUri);
            broadcastDownloaded(fromUri, toPath);
            // cancel notification
            if (pending)
              finishDownload();
          }

          // the download belongs to another cache file; let the updater record it there
          if (!isCurrent) {
            // Runs even when the URI is also cached in the current map. The updater gets every
            // original extra plus the cache filename, key and path, and its broadcasts are handled
            // by AudioCacheUpdaterReceiver.
            String basePath = intent.getStringExtra("com.renvafen.fodiye.extra.TO_PATH");

            if (filename != null && !filename.isEmpty() &&
                fromUri != null && !fromUri.isEmpty() &&
                basePath != null && !basePath.isEmpty()) {
              Intent i = new Intent("com.renvafen.fodiye.AudioCacheUpdater.action.SET_DOWNLOADED",
                  null,
                  getApplicationContext(),
                  AudioCacheUpdater.class);
              if (intent != null)
                i.putExtras(intent.getExtras());
              i.putExtra("com.renvafen.fodiye.extra.AUDIO_CACHE_FILENAME", filename);
              i.putExtra("com.renvafen.fodiye.extra.KEY", fromUri);
              i.putExtra("com.renvafen.fodiye.extra.PATH", basePath);
              // On Android O and later, a service started this way must call startForeground soon
              // after it starts.
              ContextCompat.startForegroundService(AudioCacheService.this, i);
            }
          }
        }
      } else if ("com.renvafen.fodiye.FileDownloader.broadcast.PROGRESS".equals(action)) {
        String fromUri = intent.getStringExtra("com.renvafen.fodiye.extra.FROM_URI");

        if (fromUri != null && fromUri.length() > 0) {
          if (isCurrent || cacheMap.isCached(fromUri)) {
            long progressBytes = intent.getLongExtra("com.renvafen.fodiye.extra.PROGRESS_BYTES", 0);
            long totalBytes = intent.getLongExtra("com.renvafen.fodiye.extra.TOTAL_BYTES", 0);
            String toPath = intent.getStringExtra("com.renvafen.fodiye.extra.TO_PATH");

            // Shows only the file part of the target path; for example, /data/audio/track.mp3
            // becomes track.mp3.
            String fileName = (toPath != null) ? baseName(toPath) : "";

            // The shared builder keeps its title and flags, and only the text and progress change.
            // Byte counts are cast to int for setProgress.
            Notification notification =
                buildNotification()
                    .setContentText(fileName)
                    .setProgress((int) totalBytes, (int) progressBytes, false)
                    .build();
            // Posting under the same id replaces the notification started by download(), and
            // setOnlyAlertOnce keeps the updates silent.
            notificationManager.notify(R.id.audio_download_notification, notification);
          }
        }
      } else if ("com.renvafen.fodiye.FileDownloader.broadcast.CANCELLED".equals(action)) {
        String fromUri = intent.getStringExtra("com.renvafen.fodiye.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0) {
          if (isCurrent || cacheMap.isCached(fromUri)) {
            cacheMap.setStatus(fromUri, CacheItem.CacheStatus.CANCELLED);
            // The status is recorded for any URI that counts, but the notification count drops
            // only for a current or pending download.
            if (isCurrent || isPending(fromUri)) {
              removePendingDownload(fromUri);
              // cancel notification
              finishDownload();
            }
          }
        }
      } else if ("com.renvafen.fodiye.FileDownloader.broadcast.ERROR".equals(action)) {
        String fromUri = intent.getStringExtra("com.renvafen.fodiye.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0) {
          if (isCurrent || cacheMap.isCached(fromUri)) {
            cacheMap.setStatus(fromUri, CacheItem.CacheStatus.ERROR);
            String errorMessage = intent.getStringExtra("com.renvafen.fodiye.extra.ERROR_MESSAGE");
            // The downloader's message is sent in the FILE extra. Without a message,
            // broadcastError sends an empty FILE.
            if (errorMessage != null && errorMessage.length() > 0) {
              Intent i = new Intent();
              i.setAction("com.renvafen.fodiye.AudioCache.broadcast.ERROR");
              i.addCategory(Intent.CATEGORY_DEFAULT);
              i.putExtra("com.renvafen.fodiye.extra.FILE", errorMessage);
              localBroadcastManager.sendBroadcast(i);
            } else {
              broadcastError();
            }
            if (isCurrent || isPending(fromUri)) {
              removePendingDownload(fromUri);
              // cancel notification
              finishDownload();
            }
          }
        }
      }
    }
  }



  // Whether a cache file was marked as not found (or as already merged and deleted).
  static boolean isNotFound(Context context, String filename) {
    // filename must not be null; an empty name returns false without reading the preferences.
    // Entries are written only by markNotFound, under notfound_ followed by the filename.
    if (filename.length() > 0) {
      SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
      if (prefs != null)
        return prefs.getBoolean("notfound_" + filename, false);
    }
    return false;
  }

  /**
   * Persists the flag in the private AudioCacheService preferences. apply() writes to disk in the
   * background, and nothing in this class resets the flag.
   */
  private static void markNotFound(Context context, String filename) {
    if (filename != null && filename.length() > 0) {
      SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putBoolean("notfound_" + filename, true);
          editor.apply();
        }
      }
    }
  }


  // Handed to AudioCacheMap objects; reports the result of deleting cached files.
  private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
    @Override
    public void onComplete(String fromUri, String toPath, boolean result) {
      // A failed delete reaches listeners as an ERROR whose FILE extra is the cache key and whose
      // message names the path.
      if (result) {
        broadcastDeleted(fromUri, toPath);
      } else {
        // Failed to delete file on disk, complain.
        String errorMessage =
            getString(
                R.string.unable_to_delete_file, toPath);
        broadcastErrorFor(fromUri, errorMessage);
      }
    }
  };



  /**
   * Saves only the current file. With currentFilename empty, startSaver returns without doing
   * anything.
   */
  private void saveIfChanged() {
    if (hasUnsavedChanges()) {
      startSaver(currentFilename, cacheMap);
    }
  }



  // Cache maps shared between components, keyed by cache filename.
  private static Map<String, AudioCacheMap> cacheMaps;
  /**
   * A null map removes the entry instead of storing it, which is needed because ConcurrentHashMap
   * rejects null values. The registry is created on first use, and null or empty names are
   * ignored.
   */
  public static void putCacheMap(String filename, AudioCacheMap cacheMap) {
    if (filename != null && filename.length() > 0) {
      if (cacheMaps == null) cacheMaps = new ConcurrentHashMap<>();
      if (cacheMaps != null) {
        if (cacheMap != null)
          cacheMaps.put(filename, cacheMap);
        else
          cacheMaps.remove(filename);
      }
    }
  }

  // The cache file that the screens share; the player and SetRingtoneService use its downloads.
  static final String SHARED_FILENAME = "audio_cache.dat";

  /** The path of the shared cache's downloaded copy of the uri, or null without one on disk. */
  static String getDownloadedPath(String uri) {
    AudioCacheMap cache = getCacheMap(SHARED_FILENAME);
    // Checks the disk as well as the map, so an entry whose file has been removed yields null.
    if (cache != null && cache.isCached(uri) && new File(cache.getPath(uri)).exists())
      return cache.getPath(uri);
    return null;
  }

  /**
   * Returns null for a null or empty name, and before any map has been registered.
   */
  public static AudioCacheMap getCacheMap(String filename) {
    if (filename != null && filename.length() > 0 && cacheMaps != null)
      return cacheMaps.get(filename);
    return null;
  }

  /**
   * The saver's intent carries only the filename, so the map is registered under that name before
   * the saver starts.
   */
  private void startSaver(String filename, AudioCacheMap cacheMap) {
    if (filename == null || filename.length() == 0 || cacheMap == null)
      return;

    // A second save of a name already being saved is dropped, not queued. savingFilename holds a
    // single name, so starting a save for another name replaces it.
    if (filename.equals(savingFilename))
      return;

    Intent i = new Intent(AudioCacheService.this, AudioCacheSaver.class);
    putCacheMap(filename, cacheMap);
    i.putExtra("com.renvafen.fodiye.extra.FILENAME", filename);
    savingFilename = filename;
    // Recorded before the saver starts; SAVED copies it into lastSaveTime.
    saveStartTime = System.currentTimeMillis();
    ContextCompat.startForegroundService(AudioCacheService.this, i);
  }

  private boolean hasUnsavedChanges() {
    // lastChangeTime is set by status changes, loads and merges, the map's positionTime by stored
    // play positions, and lastSaveTime by SAVED, to the time that save started. All start at 0, so
    // nothing counts as unsaved until the first change. Two events in the same millisecond count as
    // saved.
    return (lastChangeTime > lastSaveTime) || (cacheMap != null && cacheMap.positionTime > lastSaveTime);
  }

  /**
   * Folds the cache file named filename into the current one. When it differs from cacheMap, the
   * map loaded for that file takes in cacheMap's items; it then becomes cacheMap and is registered
   * under currentFilename. The file itself is then deleted and marked not found. Returns false,
   * changing nothing, for the current file or for a name without a registered map.
   */
  private boolean removeMergedCache(String filename) {
    if (filename == null || filename.length() == 0 || filename.equals(currentFilename))
      return false;

    AudioCacheMap mergedMap = getCacheMap(filename);
    if (mergedMap != null) {
      // The merged map becomes current, so from now on it must report deletes and status changes
      // to this service.
      mergedMap.deleteListener = deleteListener;
      mergedMap.statusListener = statusListener;
      if (mergedMap != cacheMap && cacheMap != null)
        mergedMap.merge(cacheMap);
      cacheMap = mergedMap;  // current cache
      putCacheMap(currentFilename, cacheMap);

      // Delete the file from disk
      File f = getFileStreamPath(filename);
      String path = f.getAbsolutePath();
      if (f.exists()) {
        new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
          @Override
          public void onDeleted(boolean success) {
          }
        }).execute(path);
      }
      // Marking the file lets isNotFound report true for it, and the old name is then taken out of
      // the registry.
      markNotFound(this, filename);
      if (filename != null && filename.length() > 0 && cacheMaps != null)
        cacheMaps.remove(filename);
      return true;
    }

    return false;
  }

  /**
   * An empty FILE extra marks an error that belongs to no key. Every broadcast here stays within
   * the app and carries CATEGORY_DEFAULT, which a receiver's filter must list to match.
   */
  final void broadcastError() {
    Intent i = new Intent();
    i.setAction("com.renvafen.fodiye.AudioCache.broadcast.ERROR");
    i.addCategory(Intent.CATEGORY_DEFAULT);
    i.putExtra("com.renvafen.fodiye.extra.FILE", "");
    localBroadcastManager.sendBroadcast(i);
  }

  /**
   * errorKey goes in FILE, the same extra statusListener uses for a key, and errorMessage goes in
   * ERROR_MESSAGE.
   */
  final void broadcastErrorFor(String errorKey, String errorMessage) {
    Intent i = new Intent();
    i.setAction("com.renvafen.fodiye.AudioCache.broadcast.ERROR");
    i.addCategory(Intent.CATEGORY_DEFAULT);
    i.putExtra("com.renvafen.fodiye.extra.ERROR_MESSAGE", errorMessage);
    i.putExtra("com.renvafen.fodiye.extra.FILE", errorKey);
    localBroadcastManager.sendBroadcast(i);
  }

  /**
   * Saves the current map under the given name. If a save for that name is already running, this
   * does nothing.
   */
  final void saveCache(String filename) {
    startSaver(filename, this.cacheMap);
  }

  /**
   * Stops using the named cache. A map still being saved stays registered until the saver has
   * read it.
   */
  final void closeCache(String filename) {
    if (filename != null && !filename.equals(savingFilename) && cacheMaps != null)
      cacheMaps.remove(filename);
    // cacheMap is left as it is and only the name is cleared, so saveIfChanged no longer saves it.
    if (filename != null && filename.equals(currentFilename))
      currentFilename = "";
  }

  final String getCacheFilePath(String fileName) {
    // Resolved against the audio directory that onCreate sets on AudioCacheMap.
    return new File(AudioCacheMap.getDirectory(), fileName).getPath();
  }

  /** Stores the play position of the uri's track. */
  final void setPosition(String key, int position) {
    // Does nothing once onDestroy has cleared cacheMap.
    if (cacheMap != null)
      cacheMap.setPosition(key, position);
  }

  /**
   * Sent after a normal load of the current file and after a merge. For a merge, the name is the
   * merged file, which is no longer registered.
   */
  final void broadcastLoaded(String filename) {
    Intent i = new Intent();
    i.setAction("com.renvafen.fodiye.AudioCache.broadcast.LOADED");
    i.addCategory(Intent.CATEGORY_DEFAULT);
    i.putExtra("com.renvafen.fodiye.extra.FILENAME", filename);
    localBroadcastManager.sendBroadcast(i);
  }

  final void broadcastCancelled(String filename) {
    Intent i = new Intent();
    i.setAction("com.renvafen.fodiye.AudioCache.broadcast.CANCELLED");
    i.addCategory(Intent.CATEGORY_DEFAULT);
    i.putExtra("com.renvafen.fodiye.extra.FILENAME", filename);
    localBroadcastManager.sendBroadcast(i);
  }

  final void broadcastDownloaded(String fromUri, String toPath) {
    Intent i = new Intent();
    i.setAction("com.renvafen.fodiye.AudioCache.broadcast.DOWNLOADED");
    i.addCategory(Intent.CATEGORY_DEFAULT);
    i.putExtra("com.renvafen.fodiye.extra.FROM_URI", fromUri); // cache key
    i.putExtra("com.renvafen.fodiye.extra.TO_PATH", toPath);
    localBroadcastManager.sendBroadcast(i);
  }

  final void broadcastDeleted(String fromUri, String toPath) {
    Intent i = new Intent();
    i.setAction("com.renvafen.fodiye.AudioCache.broadcast.DELETED");
    i.addCategory(Intent.CATEGORY_DEFAULT);
    i.putExtra("com.renvafen.fodiye.extra.FROM_URI", fromUri); // cache key
    i.putExtra("com.renvafen.fodiye.extra.TO_PATH", toPath);
    localBroadcastManager.sendBroadcast(i);
  }

  // Records cache item status changes and broadcasts them.
  private AudioCacheCallbacks.StatusCallback statusListener =
      new AudioCacheCallbacks.StatusCallback() {
        @Override
        public final void onStatusChanged(String key, CacheItem.CacheStatus status) {
          // Any status change makes the cache count as unsaved, so the next finishDownload at zero
          // or onDestroy writes it out.
          lastChangeTime = System.currentTimeMillis();

          Intent i = new Intent();
          i.setAction("com.renvafen.fodiye.AudioCache.broadcast.STATUS_CHANGE");
          i.addCategory(Intent.CATEGORY_DEFAULT);
          // The status travels as its enum name, and the key travels in FILE.
          i.putExtra("com.renvafen.fodiye.extra.STATUS", status.name());
          i.putExtra("com.renvafen.fodiye.extra.FILE", key);
          localBroadcastManager.sendBroadcast(i);

          if (listener != null)
            listener.onStatusChanged(key, status);
        }
      };



  // Starts loading the named cache file, unless it is already being loaded.
  final void loadCache(String filename) {
    if (filename == null || filename.length() == 0)
      return;

    // loadingFilename holds a single name. Starting a load for another name replaces it, and
    // results for the earlier name then no longer match.
    if (filename.equals(loadingFilename))
      return;

    Intent i = new Intent(AudioCacheService.this, AudioCacheLoader.class);
    i.putExtra("com.renvafen.fodiye.extra.FILENAME", filename);
    loadingFilename = filename;
    startService(i);

    // A queued request for this name is satisfied by this load.
    if (filename.equals(queuedFilename))
      queuedFilename = "";
  }

  /**
   * Makes filename the current cache. With no registered map, an empty placeholder is registered
   * and a load is started; the loader's LOADED report calls this again with isValid true to switch
   * to the loaded map. With a registered map, isValid decides whether the old current map's items
   * are copied in.
   */
  final void setCurrentFile(String filename, boolean isValid) {
    AudioCacheMap newCacheMap = getCacheMap(filename);
    if (newCacheMap == null) {
      // Use an empty map until the named cache has been loaded.
      cacheMap = new AudioCacheMap(deleteListener);
      // Watch for cache item status changes.
      cacheMap.statusListener = statusListener;
      putCacheMap(filename, cacheMap);
      // async load
      loadCache(filename);
    } else {
      newCacheMap.deleteListener = deleteListener;
      // Watch for cache item status changes.
      newCacheMap.statusListener = statusListener;

      if (isValid && cacheMap != null && newCacheMap != cacheMap)
        newCacheMap.merge(cacheMap);  // copy items from current map

      cacheMap = newCacheMap;
    }

    // The previous map stays registered under its own name.
    currentFilename = filename;
  }


  /**
   * Empty when there is no current file, including after closeCache.
   */
  String currentFilename = "";
  /**
   * savingFilename and loadingFilename are empty when idle. They start null, and onCreate sets
   * them to empty when it registers the saver and loader receivers.
   */
  private String savingFilename;
  private String loadingFilename;
  /**
   * A load waiting for the running save. The saver receiver starts it on SAVED, CANCELLED or
   * ERROR.
   */
  private String queuedFilename = "";

  /**
   * Times in milliseconds from System.currentTimeMillis, all starting at 0.
   */
  private long lastSaveTime;
  // When the save in progress started; a change after it is not in that save.
  private long saveStartTime;
  private long lastChangeTime;



  private AudioCacheSaverReceiver saverReceiver;
  private AudioCacheLoaderReceiver loaderReceiver;
  private FileDownloaderReceiver downloaderReceiver;
  private AudioCacheUpdaterReceiver updaterReceiver;
  /**
   * Field initializers run in textual order, so deleteListener, declared above, is already set
   * here. If this field moved above it, the map would receive a null listener.
   */
  AudioCacheMap cacheMap = new AudioCacheMap(deleteListener);
  private NotificationManager notificationManager;
  private NotificationCompat.Builder notificationBuilder;
  /**
   * URIs whose downloads this service started and has not yet seen end; null while empty.
   */
  private Set<String> pendingDownloads;
  LocalBroadcastManager localBroadcastManager;
  // Additional receiver of cache status changes
  private AudioCacheCallbacks.StatusCallback listener;

  /**
   * Number of downloads holding the foreground notification. finishDownload clamps it at 0 and
   * drops the notification there.
   */
  private int activeDownloads;



  /**
   * One builder is kept and reused, so each caller sets its own content text, and every
   * notification uses the audio_cache channel created in onCreate.
   */
  private NotificationCompat.Builder buildNotification() {
    if (notificationBuilder == null) {
      notificationBuilder =
          new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
              .setContentTitle(getString(R.string.status_downloading))
              .setCategory(Notification.CATEGORY_SERVICE)
              .setSmallIcon(android.R.drawable.stat_sys_download)
              .setTicker("")
              .setOnlyAlertOnce(true)
              .setOngoing(true)
              .setShowWhen(false);
    }
    return notificationBuilder;
  }

  /**
   * The set is dropped when it empties, and addPendingDownload creates it again.
   */
  private void removePendingDownload(String originUri) {
    if (pendingDownloads != null) {
      pendingDownloads.remove(originUri);
      if (pendingDownloads.isEmpty())
        pendingDownloads = null;
    }
  }

  /**
   * Pairs with the increment in download(). Example: two downloads raise the count to 2. The first
   * end leaves 1 and keeps the notification. The second reaches 0, saves any unsaved changes and
   * removes the notification with stopForeground(true).
   */
  private void finishDownload() {
    activeDownloads -= 1;
    if (activeDownloads <= 0) {
      activeDownloads = 0;
      // A good moment to save the cache
      saveIfChanged();
      // All downloads are complete
      stopForeground(true);
    }
  }

  /**
   * Returns the part after the last '/', or after the last '\' only when there is no '/'. A path
   * with neither comes back whole, and null gives an empty string.
   */
  private static String baseName(String path) {
    if (path == null)
      return "";
    int pos = path.lastIndexOf('/');
    if (pos < 0)
      pos = path.lastIndexOf('\\');
    if (pos >= 0)
      return path.substring(pos + 1);
    return path;
  }

  /**
   * ArraySet ignores a duplicate, so each pending URI is held once.
   */
  private void addPendingDownload(String originUri) {
    if (pendingDownloads == null)
      pendingDownloads = new ArraySet<String>();
    pendingDownloads.add(originUri);
  }

  final boolean isPending(String originUri) {
    // Returns false when the set or the URI is null.
    return (pendingDownloads != null && originUri != null && pendingDownloads.contains(originUri));
  }

  @Override
  public IBinder onBind(Intent intent) {
    // Each bind returns a new ServiceBinder holding this service.
    return new ServiceBinder<AudioCacheService>(AudioCacheService.this);
  }

  @Override
  public void onCreate() {
    super.onCreate();

    // Set first, because the receivers and broadcasts below all use it.
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
    NetworkState.register(this);
    // In the external files folder, where the screen's sync looks for the files
    File external = getExternalFilesDir(null);
    // Falls back to internal storage when external storage is unavailable, and uses an audio
    // subfolder either way.
    AudioCacheMap.setDirectory(new File(external != null ? external : getFilesDir(), "audio").getPath());
    notificationManager = ((NotificationManager) getSystemService(NOTIFICATION_SERVICE));

    // Set up a notification channel.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // Channels exist only on Android O and later. Low importance, hidden on the lock screen, and
      // without a badge, lights or vibration, the channel keeps download progress quiet.
      NotificationChannel channel =
          new NotificationChannel(
              "audio_cache",
              getString(R.string.audio_manager_notification_channel),
              NotificationManager.IMPORTANCE_LOW);
      channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
      channel.setShowBadge(false);
      channel.enableLights(false);
      channel.enableVibration(false);
      notificationManager.createNotificationChannel(channel);
    }

    // Make sure our cache map is usable
    if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
      cacheMap = new AudioCacheMap(deleteListener);
    // Watch for cache item status changes.
    cacheMap.statusListener = statusListener;

    // Each receiver listens only for its own service's actions with CATEGORY_DEFAULT, which the
    // senders must add to match.
    if (downloaderReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.renvafen.fodiye.FileDownloader.broadcast.DOWNLOADED");
      intentFilter.addAction("com.renvafen.fodiye.FileDownloader.broadcast.DOWNLOADING");
      intentFilter.addAction("com.renvafen.fodiye.FileDownloader.broadcast.PROGRESS");
      intentFilter.addAction("com.renvafen.fodiye.FileDownloader.broadcast.CANCELLED");
      intentFilter.addAction("com.renvafen.fodiye.FileDownloader.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      downloaderReceiver = new FileDownloaderReceiver();
      if (downloaderReceiver != null)
        localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
    }

    if (saverReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.renvafen.fodiye.AudioCacheSaver.broadcast.SAVED");
      intentFilter.addAction("com.renvafen.fodiye.AudioCacheSaver.broadcast.CANCELLED");
      intentFilter.addAction("com.renvafen.fodiye.AudioCacheSaver.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      saverReceiver = new AudioCacheSaverReceiver();
      if (saverReceiver != null) {
        localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
        // Registering the receiver also marks that no save is running, so savingFilename is no
        // longer null.
        savingFilename = "";
      }
    }

    if (loaderReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.renvafen.fodiye.AudioCacheLoader.broadcast.LOADED");
      intentFilter.addAction("com.renvafen.fodiye.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
      intentFilter.addAction("com.renvafen.fodiye.AudioCacheLoader.broadcast.CANCELLED");
      intentFilter.addAction("com.renvafen.fodiye.AudioCacheLoader.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      loaderReceiver = new AudioCacheLoaderReceiver();
      if (loaderReceiver != null) {
        localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
        loadingFilename = "";
      }
    }

    if (updaterReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.renvafen.fodiye.AudioCacheUpdater.broadcast.SAVED");
      intentFilter.addAction("com.renvafen.fodiye.AudioCacheUpdater.broadcast.CANCELLED");
      intentFilter.addAction("com.renvafen.fodiye.AudioCacheUpdater.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      updaterReceiver = new AudioCacheUpdaterReceiver();
      if (updaterReceiver != null)
        localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
    }

  }

  @Override
  public void onDestroy() {
    // Receivers are removed before the final save, so this instance never receives the result of
    // that save.
    if (downloaderReceiver != null) {
      localBroadcastManager.unregisterReceiver(downloaderReceiver);
      downloaderReceiver = null;
    }
    if (saverReceiver != null) {
      localBroadcastManager.unregisterReceiver(saverReceiver);
      saverReceiver = null;
      savingFilename = "";
    }
    if (loaderReceiver != null) {
      localBroadcastManager.unregisterReceiver(loaderReceiver);
      loaderReceiver = null;
      loadingFilename = "";
    }
    if (updaterReceiver != null) {
      localBroadcastManager.unregisterReceiver(updaterReceiver);
      updaterReceiver = null;
    }

    // Before we shut down, save the cache
    saveIfChanged();
    // The map may stay in the static registry, so its listeners are detached from this destroyed
    // service.
    if (cacheMap != null) {
      cacheMap.statusListener = null;
      cacheMap.deleteListener = null;
    }
    cacheMap = null;

    super.onDestroy();
  }

  @Override
  public void onLowMemory() {
    super.onLowMemory();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // The intent and its action must not be null. START_NOT_STICKY keeps the system from
    // restarting a killed service with a null intent.
    String action = intent.getAction();

    // START and SET_ITEM only ensure the service is running.
    if (action.equals("com.renvafen.fodiye.AudioCache.action.START")) {
      // Do nothing
    } else if (action.equals("com.renvafen.fodiye.AudioCache.action.SAVE_CACHE")) {
      String filename = intent.getStringExtra("com.renvafen.fodiye.extra.FILENAME");
      if (filename == null || filename.length() == 0) {
        if (currentFilename != null && currentFilename.length() > 0)
          filename = currentFilename;
      }

      // With ONLY_IF_CHANGED, the save is skipped when hasUnsavedChanges is false; without it, the
      // map is written even when unchanged. A filename that is still empty makes startSaver
      // return.
      boolean onlyIfChanged = intent.getBooleanExtra("com.renvafen.fodiye.extra.ONLY_IF_CHANGED", false);

      if (!onlyIfChanged || hasUnsavedChanges())
        saveCache(filename);
    } else if (action.equals("com.renvafen.fodiye.AudioCache.action.LOAD_CACHE")) {
      String filename = intent.getStringExtra("com.renvafen.fodiye.extra.FILENAME");
      if (filename == null || filename.length() == 0) {
        if (currentFilename != null && currentFilename.length() > 0)
          filename = currentFilename;
      }

      loadCache(filename);
    } else if (action.equals("com.renvafen.fodiye.AudioCache.action.SET_ITEM")) {
      // Do nothing
    } else if (action.equals("com.renvafen.fodiye.AudioCache.action.DOWNLOAD")) {
      String fromUri = intent.getStringExtra("com.renvafen.fodiye.extra.FROM_URI");
      boolean overwrite = intent.getBooleanExtra("com.renvafen.fodiye.extra.OVERWRITE", false);
      boolean autoplay = intent.getBooleanExtra("com.renvafen.fodiye.extra.AUTOPLAY", false);
      PendingIntent pendingIntent = intent.getParcelableExtra("com.renvafen.fodiye.extra.AUTOPLAY_INTENT");
      download(fromUri, overwrite, autoplay, pendingIntent);

    } else if (action.equals("com.renvafen.fodiye.AudioCache.action.DELETE")) {
      String key = intent.getStringExtra("com.renvafen.fodiye.extra.FROM_URI");
      deleteCache(key);
    }

    return START_NOT_STICKY;
  }

  @Override
  public void onTaskRemoved(Intent intent) {
    super.onTaskRemoved(intent);
  }

  @Override
  public boolean onUnbind(Intent intent) {
    // Returning true makes the system call onRebind when a client binds again.
    return true;
  }


  @Override
  public final void setStatus(String key, CacheItem.CacheStatus status) {
    // setStatus, setProgress and setRetained forward to the current map and do nothing once
    // onDestroy has cleared it.
    if (cacheMap != null)
      cacheMap.setStatus(key, status);
  }

  @Override
  public final void setProgress(String key, int progress) {
    if (cacheMap != null)
      cacheMap.setProgress(key, progress);
  }

  @Override
  public final void setRetained(String key, boolean isRetained) {
    if (cacheMap != null)
      cacheMap.setRetained(key, isRetained);
  }

  /**
   * Returns true when the download is already pending, when the file is already cached, or when a
   * download has started. Returns false when there is no map, when the URI is empty, or when the
   * network is unavailable.
   */
  public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent pendingIntent) {
    // A URI already pending returns at once, without another count or notification.
    if (isPending(fromUri))
      return true;

    Notification notification =
        buildNotification()
            .setContentText("")
            .build();
    // The count goes up and the service enters the foreground before any check. Every return below
    // therefore either calls finishDownload or leaves the URI pending for a later report to
    // release it.
    activeDownloads += 1;
    startForeground(R.id.audio_download_notification, notification);

    if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
      // First, see if we are already downloaded
      if (!overwrite && cacheMap.hasItem(fromUri)) {
        String path = cacheMap.getPath(fromUri);
        if (new File(path).exists()) {
          cacheMap.setStatus(fromUri, CacheItem.CacheStatus.READY);
          Intent i = new Intent();
          i.setAction("com.renvafen.fodiye.AudioCache.broadcast.ALREADY_IN_CACHE");
          i.addCategory(Intent.CATEGORY_DEFAULT);
          i.putExtra("com.renvafen.fodiye.extra.FROM_URI", fromUri);
          i.putExtra("com.renvafen.fodiye.extra.TO_PATH", path);
          localBroadcastManager.sendBroadcast(i);
          // nothing to download, release the notification
          finishDownload();
          return true;
        }
      }

      if (NetworkState.isAvailable()) {
        // The target name is created and stored in the map before the download starts, so getPath
        // yields the path passed as TO_PATH.
        cacheMap.setStatus(fromUri, CacheItem.CacheStatus.QUEUED);
        File dir = new File(cacheMap.getDirectory());
        dir.mkdirs();
        String filename = cacheMap.createFilename(fromUri);
        cacheMap.setFilename(fromUri, filename);

        Intent i = new Intent(this, FileDownloader.class);
        i.putExtra("com.renvafen.fodiye.extra.FROM_URI", fromUri);
        i.putExtra("com.renvafen.fodiye.extra.TO_PATH", cacheMap.getPath(fromUri));
        i.putExtra("com.renvafen.fodiye.extra.ACCEPT_HEADER", "audio/*");

        // playback to start once the download has finished
        i.putExtra("com.renvafen.fodiye.extra.AUTOPLAY", autoplay);
        // Tags the download with the cache file that is current now; the downloader receiver
        // compares it with currentFilename when reports arrive.
        i.putExtra("com.renvafen.fodiye.extra.AUDIO_CACHE_FILENAME", currentFilename);
        i.putExtra("com.renvafen.fodiye.extra.TIMESTAMP", System.currentTimeMillis());
        if (pendingIntent != null)
          i.putExtra("com.renvafen.fodiye.extra.AUTOPLAY_INTENT", pendingIntent);
        // don't overwrite existing files
        i.putExtra("com.renvafen.fodiye.extra.OVERWRITE", false);

        // reject HTML responses
        ArrayList<String> skipMimeTypes = new ArrayList<>();
        skipMimeTypes.add("text/html");
        i.putStringArrayListExtra("com.renvafen.fodiye.extra.UNACCEPTABLE_MIME_TYPES", skipMimeTypes);

        startService(i);
        // Once pending, a repeated download of the same URI returns early.
        addPendingDownload(fromUri);
        return true;
      }
    }
    // nothing was started, release the notification
    finishDownload();
    return false;
  }

  public final boolean downloadUrl(final String fromUri) {
    // A plain download, with no overwrite and no autoplay.
    return download(fromUri, false, false, null);
  }

  /**
   * Returns false when offline, without a map or key, or for a key the map lacks. Returns true
   * otherwise, including when the file was already gone or the item has no path.
   */
  public final boolean deleteCache(final String fromUri) {
    if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
      if (!NetworkState.isAvailable())
        return false;

      if (cacheMap.hasItem(fromUri)) {
        final String path = cacheMap.getPath(fromUri);
        if (path != null && path.length() > 0) {
          final File f = new File(path);
          if (f.exists()) {
            // The map is kept for the callback, which may run after onDestroy has cleared cacheMap.
            final AudioCacheMap map = cacheMap;
            new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
              @Override
              public void onDeleted(boolean success) {
                // The result arrives later. Success resets the entry to READY and not retained,
                // then sends DELETED; failure sends ERROR with the key and path.
                if (success) {
                  map.setRetained(fromUri, false);
                  map.setStatus(fromUri, CacheItem.CacheStatus.READY);
                  broadcastDeleted(fromUri, path);
                } else {
                  // Failed to delete file on disk, complain.
                  String errorMessage =
                      getString(
                          R.string.unable_to_delete_file, path);
                  broadcastErrorFor(fromUri, errorMessage);
                }
              }
            }).execute(path);
            return true;
          } else {
            // File was not extant, consider it deleted from the map.
            cacheMap.setRetained(fromUri, false);
            cacheMap.setStatus(fromUri, CacheItem.CacheStatus.READY);
          }
        }
        return true;
      }
    }

    return false;
  }

  /**
   * getItem, isCached, hasItem and getPath forward to the current map. After onDestroy they return
   * an empty item, false or an empty path.
   */
  public final CacheItem getItem(String fromUri) {
    if (cacheMap != null)
      return cacheMap.getItem(fromUri);
    return CacheItem.empty();
  }

  public final boolean isCached(String fromUri) {
    if (cacheMap != null)
      return cacheMap.isCached(fromUri);
    return false;
  }

  public final boolean hasItem(String fromUri) {
    if (cacheMap != null)
      return cacheMap.hasItem(fromUri);
    return false;
  }

  public final String getPath(String fromUri) {
    if (cacheMap != null)
      return cacheMap.getPath(fromUri);
    return "";
  }



  /**
   * Handles AudioCacheUpdater results for downloads that FileDownloaderReceiver passed on. Only
   * URIs still pending here release the notification count, and a SAVED report is broadcast as
   * DOWNLOADED either way.
   */
  public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("com.renvafen.fodiye.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
        String fromUri = intent.getStringExtra("com.renvafen.fodiye.extra.KEY");
        if (fromUri != null && fromUri.length() > 0) {
          String path = intent.getStringExtra("com.renvafen.fodiye.extra.PATH");

          // Autoplay works as in FileDownloaderReceiver, using the extras carried by the updater's
          // report.
          if (intent.getBooleanExtra("com.renvafen.fodiye.extra.AUTOPLAY", false)) {
            PendingIntent pendingIntent = intent.getParcelableExtra(
                "com.renvafen.fodiye.extra.AUTOPLAY_INTENT");
            if (pendingIntent != null) {
              try {
                pendingIntent.send();
              } catch (PendingIntent.CanceledException e) {
              }
            }
          }

          if (isPending(fromUri)) {
            removePendingDownload(fromUri);
            broadcastDownloaded(fromUri, path);
            // cancel notification
            finishDownload();
          } else {
            broadcastDownloaded(fromUri, path);
          }
        }
      } else if ("com.renvafen.fodiye.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
        String fromUri = intent.getStringExtra("com.renvafen.fodiye.extra.KEY");
        if (fromUri != null && fromUri.length() > 0) {
          // A URI that is not pending here never took a slot in this instance's count, so nothing
          // is released for it.
          if (isPending(fromUri)) {
            removePendingDownload(fromUri);
            // cancel notification
            finishDownload();
          }
        }
      } else if ("com.renvafen.fodiye.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
        String fromUri = intent.getStringExtra("com.renvafen.fodiye.extra.KEY");
        if (fromUri != null && fromUri.length() > 0) {
          if (isPending(fromUri)) {
            removePendingDownload(fromUri);
            // cancel notification
            finishDownload();
          }
        }
      }
    }
  }
}
