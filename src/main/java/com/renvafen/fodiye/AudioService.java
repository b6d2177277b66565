/*
 * Plays a playlist one track at a time with one MediaPlayer, which each play call releases and
 * replaces. Commands arrive as start intents (play, pause, stop, next, previous), and every state,
 * track, text and seek change goes out as a local broadcast. A track is opened from the assets,
 * from its downloaded copy in AudioCacheService's shared map, or from its uri over the network. It
 * is prepared asynchronously: onPrepared starts it, onCompletion moves through the playlist, and
 * onError or a failed open goes to fail. The static instance lets the playlist manager hand over
 * loaded or expanded playlists on the main thread.
 */
package com.renvafen.fodiye;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of a playlist with MediaPlayer and reports its state through local
 * broadcasts.
 */
public class AudioService extends Service
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
    public enum PlayerState { Stopped, Preparing, Playing, Paused }

    private static final String ACTION = "com.renvafen.fodiye.audio.action.";
    private static final String BROADCAST = "com.renvafen.fodiye.broadcast.";
    private static final String EXTRA = "com.renvafen.fodiye.extra.";

    /** The running service, for the playlist manager's hand-overs. */
    private static AudioService instance;

    /**
     * Counts the tracks skipped by fail, so at most playlist.size() skips happen in a row.
     * onPrepared resets it to 0.
     */
    public int retryCount;
    private boolean autoAdvance;
    private Playlist playlist;
    /**
     * Used while no playlist is set; once one is, getRepeatMode reads the playlist's own mode.
     */
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    private Playlist.PlaylistMode playlistMode = Playlist.PlaylistMode.SEQUENTIAL;
    private MediaPlayer player;
    private PlayerState state = PlayerState.Stopped;
    private AudioItem currentItem;
    private String nowPlayingText = "";
    private boolean streaming;
    /**
     * A play request for a playlist not yet here waits in these two fields until playlistLoaded
     * delivers the playlist with this id.
     */
    private String pendingPlaylistId;
    private int pendingTrack = -1;
    private LocalBroadcastManager broadcaster;

    String getPlayAction()
    {
        return ACTION + "PLAY";
    }

    String getPauseAction()
    {
        return ACTION + "PAUSE";
    }

    String getStopAction()
    {
        return ACTION + "STOP";
    }

    String getPrevAction()
    {
        return ACTION + "PREV";
    }

    String getNextAction()
    {
        return ACTION + "NEXT";
    }

    /**
     * A loaded playlist from the playlist manager: played when the service waits for it.
     */
    static void playlistLoaded(final Playlist loaded)
    {
        // Posted to the main looper, so the hand-over changes the service's fields on the same
        // thread as onStartCommand, not on the manager's thread.
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                AudioService service = instance;
                // A playlist with another id, or one that arrives after the wait was dropped, is
                // ignored.
                if (service != null && loaded != null && service.pendingPlaylistId != null
                        && service.pendingPlaylistId.equals(loaded.id))
                {
                    service.pendingPlaylistId = null;
                    service.setPlaylist(loaded);
                    // pendingTrack can be -1 or out of range; play then picks a track through the
                    // playlist itself.
                    service.play(service.pendingTrack);
                }
            }
        });
    }

    /**
     * An expanded playlist from the playlist manager: it replaces the same playlist in the
     * service, keeping the current track.
     */
    static void playlistExpanded(final Playlist expanded)
    {
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                AudioService service = instance;
                if (service != null && service.playlist != null && service.playlist.isSameAs(expanded))
                {
                    // indexOf uses AudioItem.equals, so the current track is found in the expanded
                    // list even at a new position. If it is absent, the expanded list keeps its
                    // own current index.
                    int index = expanded.items.indexOf(service.currentItem);
                    if (index != -1)
                    {
                        expanded.setCurrentIndex(index);
                    }
                    expanded.playerState = service.state;
                    service.setPlaylist(expanded);
                }
            }
        });
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        instance = this;
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        releasePlayer();
        if (instance == this)
        {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // A null intent matches no action and does nothing.
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action))
        {
            // Without a TRACK_INDEX extra, the playlist's current track is used, or 0 when there
            // is no playlist.
            int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
            String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id)))
            {
                // Not this playlist: have the manager load it, and play once it arrives
                pendingPlaylistId = playlistId;
                pendingTrack = index;
                PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
                // Without a load intent, the id stays pending until something delivers that
                // playlist.
                if (loadIntent != null)
                {
                    try
                    {
                        loadIntent.send();
                    }
                    catch (PendingIntent.CanceledException e)
                    {
                        // A canceled load intent drops the wait, so a later delivery of that
                        // playlist does not start playback.
                        pendingPlaylistId = null;
                    }
                }
            }
            else if (state == PlayerState.Paused && playlist != null && index == playlist.getCurrentIndex())
            {
                // Only a paused player on the same track resumes in place. Any other index reopens
                // the track, which then starts at 0 or at a downloaded track's stored position.
                resume();
            }
            else
            {
                play(index);
            }
        }
        else if (getPauseAction().equals(action))
        {
            pause();
        }
        else if (getStopAction().equals(action))
        {
            stop();
        }
        else if (getNextAction().equals(action))
        {
            // Playback moves only when the playlist reports that it advanced; otherwise the
            // current track keeps playing.
            if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL))
            {
                play(playlist.getCurrentIndex());
            }
        }
        else if (getPrevAction().equals(action))
        {
            if (playlist != null && playlist.previous())
            {
                play(playlist.getCurrentIndex());
            }
        }
        // With START_NOT_STICKY, the system does not recreate the service after killing it while
        // no start commands are pending.
        return START_NOT_STICKY;
    }

    Playlist getPlaylist()
    {
        return playlist;
    }

    void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
    }

    void setAutoAdvance(boolean autoAdvance)
    {
        this.autoAdvance = autoAdvance;
    }

    Playlist.RepeatMode getRepeatMode()
    {
        return playlist != null ? playlist.repeatMode : repeatMode;
    }

    void setRepeatMode(Playlist.RepeatMode mode)
    {
        repeatMode = mode;
        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }
    }

    Playlist.PlaylistMode getPlaylistMode()
    {
        return playlist != null ? playlist.playlistMode : playlistMode;
    }

    PlayerState getPlayerState()
    {
        return state;
    }

    boolean isPlaying()
    {
        return state == PlayerState.Playing;
    }

    boolean isPaused()
    {
        return state == PlayerState.Paused;
    }

    boolean isStopped()
    {
        return state == PlayerState.Stopped;
    }

    /** Whether a track is prepared: playing or paused. */
    boolean isLoaded()
    {
        return state == PlayerState.Playing || state == PlayerState.Paused;
    }

    /** Whether the current track comes over the network rather than from the device. */
    boolean isStreaming()
    {
        return streaming;
    }

    String getNowPlayingText()
    {
        return nowPlayingText;
    }

    AudioItem getCurrentItem()
    {
        return currentItem;
    }

    int getCurrentPosition()
    {
        // Outside Playing and Paused the player may be unprepared or null, so -1 means no
        // position.
        return isLoaded() ? player.getCurrentPosition() : -1;
    }

    int getDuration()
    {
        return isLoaded() ? player.getDuration() : -1;
    }

    void seekTo(int position)
    {
        if (isLoaded())
        {
            // The broadcast carries the requested position, not one read back from the player.
            player.seekTo(position);
            Intent intent = broadcast("POSITION_CHANGED");
            intent.putExtra(EXTRA + "SEEK_POSITION", position);
            broadcaster.sendBroadcast(intent);
        }
    }

    private void play(int index)
    {
        // The old player is released first, so an empty or failed play leaves no previous track
        // sounding.
        releasePlayer();
        if (playlist != null && !playlist.isValidIndex(index))
        {
            // No track chosen yet: the first one in play order
            playlist.setCurrentIndex(-1);
            playlist.next(Playlist.AdvanceReason.MANUAL);
            index = playlist.getCurrentIndex();
        }
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        if (item == null)
        {
            // No playlist or no item stops playback without a TRACK_CHANGED broadcast.
            setState(PlayerState.Stopped);
            return;
        }
        // The index, current item and broadcasts are set before the track is opened, so receivers
        // see the new track even if opening fails and fail moves on.
        playlist.setCurrentIndex(index);
        currentItem = item;
        broadcaster.sendBroadcast(broadcast("TRACK_CHANGED"));
        setNowPlayingText(item.title);

        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try
        {
            CacheItem cached = cachedItem(item);
            if (item.isAsset())
            {
                // Example: folder "audio" and uri "a.mp3" open "audio/a.mp3"; with a null or empty
                // folder, "a.mp3" alone is opened.
                String path = playlist.folder != null && playlist.folder.length() > 0 ? playlist.folder + "/" + item.uri : item.uri;
                AssetFileDescriptor afd = getAssets().openFd(path);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
                streaming = false;
            }
            else if (cached != null)
            {
                // A downloaded copy plays from its local file, so isStreaming reports false even
                // though the item is a URL track.
                player.setDataSource(AudioCacheService.getDownloadedPath(item.uri));
                streaming = false;
            }
            else
            {
                player.setDataSource(item.uri);
                streaming = true;
            }
            setState(PlayerState.Preparing);
            // Returns at once. The state stays Preparing until onPrepared or onError continues the
            // work.
            player.prepareAsync();
        }
        catch (IOException | RuntimeException e)
        {
            // An open that throws goes the same way as a player error.
            fail(item);
        }
    }

    /** The cache's entry for a downloaded copy of the item whose file exists, else null. */
    private static CacheItem cachedItem(AudioItem item)
    {
        // Only URL items qualify, and a non-null downloaded path marks a copy. getItem returns
        // CacheItem.empty() for an unknown uri, so once the path check passes the result is not
        // null.
        if (item.isCacheable() && AudioCacheService.getDownloadedPath(item.uri) != null)
        {
            return AudioCacheService.getCacheMap(AudioCacheService.SHARED_FILENAME).getItem(item.uri);
        }
        return null;
    }

    private void resume()
    {
        // Without a player, resume does nothing and the state stays Paused.
        if (player != null)
        {
            player.start();
            setState(PlayerState.Playing);
        }
    }

    private void pause()
    {
        if (state == PlayerState.Playing)
        {
            player.pause();
            // storePosition reads the player's position, so it runs while the player still exists
            // and the state still counts as loaded.
            storePosition();
            setState(PlayerState.Paused);
        }
    }

    private void stop()
    {
        // Must come before releasePlayer, because storePosition reads from the player, which
        // releasePlayer sets to null.
        storePosition();
        releasePlayer();
        setState(PlayerState.Stopped);
    }

    /** Keeps the position of a downloaded track in the cache, so it resumes there. */
    private void storePosition()
    {
        if (isLoaded() && currentItem != null && cachedItem(currentItem) != null)
        {
            AudioCacheService.getCacheMap(AudioCacheService.SHARED_FILENAME).setPosition(currentItem.uri, player.getCurrentPosition());
        }
    }

    private void releasePlayer()
    {
        if (player != null)
        {
            player.release();
            player = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp)
    {
        CacheItem cached = currentItem != null ? cachedItem(currentItem) : null;
        // A downloaded track with a stored position above 0 resumes there; otherwise it starts
        // from the beginning.
        if (cached != null && cached.position > 0)
        {
            mp.seekTo(cached.position);
        }
        mp.start();
        // A successful prepare resets the skip count, so the limit in fail counts only failures in
        // a row.
        retryCount = 0;
        setState(PlayerState.Playing);
    }

    /**
     * A finished track's stored position goes back to 0. It repeats under ONE_TRACK, else the
     * next one in play order plays; past the last one playback wraps under ALL_TRACKS and stops
     * otherwise.
     */
    @Override
    public void onCompletion(MediaPlayer mp)
    {
        if (currentItem != null && cachedItem(currentItem) != null)
        {
            // Reset so that the finished downloaded track starts from the beginning next time, not
            // at its end.
            AudioCacheService.getCacheMap(AudioCacheService.SHARED_FILENAME).setPosition(currentItem.uri, 0);
        }
        if (playlist != null && playlist.next(Playlist.AdvanceReason.TRACK_ENDED))
        {
            play(playlist.getCurrentIndex());
        }
        else
        {
            releasePlayer();
            setState(PlayerState.Stopped);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra)
    {
        fail(currentItem);
        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
        return true;
    }

    /**
     * A track that can't be played: with auto-advance on, the next one is tried, once for each
     * track; otherwise playback stops with an error broadcast.
     */
    private void fail(AudioItem item)
    {
        releasePlayer();
        // Example: a three-track playlist where every track fails, with auto-advance on.
        // retryCount goes 0, 1, 2, 3 over three skips; then 3 < 3 is false, and playback stops
        // with ERROR. Playback also stops once the playlist reports no next track.
        if (autoAdvance && playlist != null && retryCount < playlist.size() && playlist.next(Playlist.AdvanceReason.MANUAL))
        {
            retryCount++;
            play(playlist.getCurrentIndex());
            return;
        }
        setState(PlayerState.Stopped);
        Intent intent = broadcast("ERROR");
        // The message names the failed item's title, or nothing when no item is known.
        intent.putExtra(EXTRA + "ERROR_MESSAGE", "Unable to play " + (item != null ? item.title : ""));
        broadcaster.sendBroadcast(intent);
    }

    private void setNowPlayingText(String text)
    {
        nowPlayingText = text != null ? text : "";
        Intent intent = broadcast("NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra(EXTRA + "NOW_PLAYING_TEXT", nowPlayingText);
        broadcaster.sendBroadcast(intent);
    }

    private void setState(PlayerState newState)
    {
        state = newState;
        if (playlist != null)
        {
            // Mirrored onto the playlist, so whoever reads the playlist, such as playlistExpanded,
            // sees the player's state.
            playlist.playerState = newState;
        }
        Intent intent = broadcast("STATE_CHANGED");
        intent.putExtra(EXTRA + "STATE", newState.name());
        // This service always sends 0 here.
        intent.putExtra(EXTRA + "PLAYER_TYPE", 0);
        broadcaster.sendBroadcast(intent);
    }

    private static Intent broadcast(String name)
    {
        Intent intent = new Intent(BROADCAST + name);
        // Every category on an intent has to be in a receiver's filter for it to match, so
        // receivers must list CATEGORY_DEFAULT.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }
}
