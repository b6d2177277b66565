/*
 * A Playlist holds its tracks as a list, plus a cursor index, and moves that cursor through a play
 * order that is either the list order or a cached random permutation. Playlists are made in three
 * ways: Builder and Expander turn parallel arrays of files, titles, descriptions and types into
 * AudioItems through createItems, while Loader parses a JSON file from app-private storage and can
 * write one back with a fresh timestamp. Loader and Expander check a volatile state between steps
 * and return early once it reads CANCELLED, without reaching their finished state.
 */
package com.renvafen.fodiye;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * The tracks of one screen with the cursor, the order they play in and the repeat mode.
 */
public class Playlist
{
    public enum PlaylistMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum UpdateMode { MANUAL, AUTOMATIC }

    /** Why the cursor moves: the user asked, or the track ended. */
    public enum AdvanceReason { MANUAL, TRACK_ENDED }

    /**
     * Created lazily by ensureInitialized and shared by every playlist.
     */
    private static Random random;

    String id;
    String name;
    String folder;
    String ownerClassName;
    String author;
    String imageName;
    String summary;
    String category;
    PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
    UpdateMode updateMode = UpdateMode.MANUAL;
    RepeatMode repeatMode = RepeatMode.OFF;
    Builder.Source source;
    List<AudioItem> items = new ArrayList<>();
    List<Integer> shuffleOrder;
    AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
    /**
     * -1 means no current track; setCurrentIndex stores -1 for any index that is out of range.
     */
    private int currentIndex = -1;

    Playlist()
    {
    }

    /** A playlist of the given tracks; its asset folder is the name's first part. */
    private Playlist(String id, String name, List<AudioItem> items)
    {
        this.id = id;
        this.name = name;
        this.folder = folderOf(name);
        // The list is copied but the AudioItems in it are shared, so adding or removing tracks
        // later leaves the caller's list alone.
        this.items = new ArrayList<>(items);
    }

    /** The playlist that the loader read. */
    Playlist(Loader loader, Context context)
    {
        // The loader must already hold a playlist, from load or from its constructor; the copy
        // keeps that playlist's fields but starts with cursor -1, no shuffle order and player
        // state Stopped.
        this(loader.playlist);
    }

    private Playlist(Playlist other)
    {
        id = other.id;
        name = other.name;
        folder = other.folder;
        ownerClassName = other.ownerClassName;
        author = other.author;
        imageName = other.imageName;
        summary = other.summary;
        category = other.category;
        playlistMode = other.playlistMode;
        updateMode = other.updateMode;
        repeatMode = other.repeatMode;
        source = other.source;
        items = new ArrayList<>(other.items);
    }

    /** Whether the playlist is built by the playlist manager and kept in a file. */
    static boolean isExpandable(Context context)
    {
        return context.getResources().getBoolean(R.bool.playlist_expandable);
    }

    static synchronized void ensureInitialized()
    {
        // Synchronized, so concurrent first calls still create a single Random.
        if (random == null)
        {
            random = new Random();
        }
    }

    /** The asset folder of a playlist named "folder/name". */
    private static String folderOf(String name)
    {
        // For example, "talks/episode" gives "talks"; a name with no slash, a name with a leading
        // slash such as "/x", or null gives "".
        int slash = name == null ? -1 : name.indexOf('/');
        return slash > 0 ? name.substring(0, slash) : "";
    }

    int size()
    {
        return items.size();
    }

    boolean isValidIndex(int index)
    {
        return index >= 0 && index < items.size();
    }

    AudioItem getItem(int index)
    {
        return isValidIndex(index) ? items.get(index) : null;
    }

    String getItemUri(int index)
    {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    int getCurrentIndex()
    {
        return currentIndex;
    }

    void setCurrentIndex(int index)
    {
        // With 3 items, for example, 2 is kept while 3 or -5 become -1.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    boolean isCurrentIndex(int index)
    {
        // The -1 test keeps a caller's -1 from matching an empty cursor.
        return index != -1 && index == currentIndex;
    }

    AudioItem getCurrentItem()
    {
        return getItem(currentIndex);
    }

    boolean isSameAs(Playlist other)
    {
        // Identity rests on the id alone, so two playlists whose ids are both null count as the
        // same.
        return other != null && ObjectUtils.equal(id, other.id);
    }

    /** A new random order for shuffle mode. */
    void shuffle()
    {
        ensureInitialized();
        // Rebuilt from scratch as a permutation of 0..size-1, for example [2, 0, 1] for three
        // tracks.
        shuffleOrder = new ArrayList<>();
        for (int i = 0; i < items.size(); i++)
        {
            shuffleOrder.add(i);
        }
        Collections.shuffle(shuffleOrder, random);
    }

    /** The play order: the shuffle order in shuffle mode, else the list order. */
    private List<Integer> order()
    {
        if (playlistMode == PlaylistMode.SHUFFLE)
        {
            // An order of the wrong length, such as 3 entries after a fourth track was added, is
            // replaced by a completely new shuffle.
            if (shuffleOrder == null || shuffleOrder.size() != items.size())
            {
                shuffle();
            }
            return shuffleOrder;
        }
        // The sequential order is built fresh on each call as 0, 1, ..., size-1.
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++)
        {
            order.add(i);
        }
        return order;
    }

    /**
     * Moves the cursor to the next track in play order. A track that ended repeats under
     * ONE_TRACK; past the last track the cursor wraps only under ALL_TRACKS. Returns false when
     * there is no next track.
     */
    boolean next(AdvanceReason reason)
    {
        if (items.isEmpty())
        {
            return false;
        }
        // Only a track that ended repeats, and a manual next still moves on under ONE_TRACK; the
        // cursor stays put and true tells the caller to play the same track again.
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex))
        {
            return true;
        }
        return step(1);
    }

    /** Moves the cursor to the previous track in play order, by the same rules as next. */
    boolean previous()
    {
        // Previous never repeats a track, and with no items it returns false before step runs,
        // because step needs at least one entry in the order.
        return !items.isEmpty() && step(-1);
    }

    private boolean step(int direction)
    {
        List<Integer> order = order();
        // This is a position in the play order, not a list index; it is -1 when the cursor is -1
        // or not in the order.
        int position = order.indexOf(currentIndex);
        if (position == -1)
        {
            // With no current track, going forward starts at the first entry of the order and
            // going back starts at the last.
            currentIndex = order.get(direction > 0 ? 0 : order.size() - 1);
            return true;
        }
        position += direction;
        if (position < 0 || position >= order.size())
        {
            if (repeatMode != RepeatMode.ALL_TRACKS)
            {
                return false;
            }
            // Wraps only under ALL_TRACKS: with 4 tracks, position 4 becomes 0 and -1 becomes 3.
            position = (position + order.size()) % order.size();
        }
        currentIndex = order.get(position);
        return true;
    }

    private static List<AudioItem> createItems(String[] files, String[] titles, String[] descriptions, String[] types)
    {
        List<AudioItem> items = new ArrayList<>();
        // The files array sets the count; a shorter or null titles or descriptions array fills the
        // missing slots with "", and missing types pass null to Type.fromName.
        for (int i = 0; files != null && i < files.length; i++)
        {
            items.add(new AudioItem(files[i], titles != null && i < titles.length ? titles[i] : "",
                    descriptions != null && i < descriptions.length ? descriptions[i] : "",
                    AudioItem.Type.fromName(types != null && i < types.length ? types[i] : null)));
        }
        return items;
    }

    /**
     * Builds a playlist from the track arrays.
     */
    public static class Builder
    {
        /** Where the tracks come from. */
        public enum Source { RESOURCES, FILE }

        String name;
        Source source = Source.RESOURCES;
        UpdateMode updateMode = UpdateMode.MANUAL;
        PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        String ownerClassName;
        private List<AudioItem> items = new ArrayList<>();

        Builder(Context context)
        {
        }

        Builder setTracks(String[] files, String[] titles, String[] descriptions, String[] types)
        {
            // Replaces any tracks set earlier, unlike Expander.addTracks, which appends.
            items = createItems(files, titles, descriptions, types);
            return this;
        }

        /** The id is the name; the asset folder is the name's first part. */
        Playlist build()
        {
            // Only these fields are carried over, so author, imageName, summary and category stay
            // null and the cursor starts at -1.
            Playlist playlist = new Playlist(name, name, items);
            playlist.source = source;
            playlist.updateMode = updateMode;
            playlist.playlistMode = playlistMode;
            playlist.repeatMode = repeatMode;
            playlist.ownerClassName = ownerClassName;
            return playlist;
        }
    }

    /**
     * Reads and writes a playlist file: JSON text with the time it was written.
     */
    static class Loader
    {
        enum State { IDLE, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED }

        /**
         * Volatile, so a change to CANCELLED made on another thread is seen by load's read loop.
         */
        volatile State state = State.IDLE;
        /**
         * Epoch milliseconds, taken from the file on load or from the clock on write.
         */
        long timestampMillis;
        private Playlist playlist;

        Loader()
        {
        }

        Loader(Playlist playlist)
        {
            this.playlist = playlist;
        }

        boolean isCancelled()
        {
            return state == State.CANCELLED;
        }

        /**
         * Reads the playlist file from app-private storage. A missing file throws
         * FileNotFoundException; an unreadable one, or one with content that makes no playlist
         * (a name the enums don't know), IOException. All leave the state FAILED.
         */
        void load(Context context, String filename) throws IOException
        {
            state = State.LOADING;
            try (InputStream in = context.openFileInput(filename))
            {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int count;
                // A cancel stops reading between 8 KB chunks, and the chunk just read is dropped.
                while ((count = in.read(buffer)) != -1 && !isCancelled())
                {
                    bytes.write(buffer, 0, count);
                }
                // A cancelled load returns without parsing, so the state stays CANCELLED and the
                // loader keeps whatever playlist it held before.
                if (isCancelled())
                {
                    return;
                }
                fromJson(new JSONObject(bytes.toString(StandardCharsets.UTF_8.name())));
                state = State.LOADED;
            }
            catch (IOException | JSONException | IllegalArgumentException e)
            {
                // If a cancel arrived while the load was failing, the state stays CANCELLED
                // instead of FAILED.
                if (!isCancelled())
                {
                    state = State.FAILED;
                }
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
        }

        private void fromJson(JSONObject json) throws JSONException
        {
            // Only timestamp and items are required and throw when absent; every other key falls
            // back to a default, "" for folder and null for the other strings.
            timestampMillis = json.getLong("timestamp");
            playlist = new Playlist();
            playlist.id = json.optString("id", null);
            playlist.name = json.optString("name", null);
            playlist.folder = json.optString("folder", "");
            playlist.ownerClassName = json.optString("ownerClassName", null);
            playlist.author = json.optString("author", null);
            playlist.imageName = json.optString("imageName", null);
            playlist.summary = json.optString("summary", null);
            playlist.category = json.optString("category", null);
            // An unknown updateMode name makes valueOf throw IllegalArgumentException, which load
            // turns into an IOException.
            playlist.updateMode = UpdateMode.valueOf(json.optString("updateMode", UpdateMode.MANUAL.name()));
            // A loaded playlist is always marked FILE, and because write stores neither
            // playlistMode nor repeatMode, both keep their defaults.
            playlist.source = Builder.Source.FILE;
            JSONArray tracks = json.getJSONArray("items");
            for (int i = 0; i < tracks.length(); i++)
            {
                JSONObject track = tracks.getJSONObject(i);
                // A missing title or description becomes "" through optString, while type must
                // name a constant of AudioItem.Type.
                AudioItem item = new AudioItem(track.getString("uri"), track.optString("title"),
                        track.optString("description"), AudioItem.Type.valueOf(track.getString("type")));
                item.artist = track.optString("artist", null);
                item.album = track.optString("album", null);
                item.year = track.optString("year", null);
                playlist.items.add(item);
            }
        }

        /** Writes the playlist with the current time. */
        void write(DataOutputStream out) throws IOException
        {
            try
            {
                JSONObject json = new JSONObject();
                // The timestamp is taken as writing starts and is also kept on the loader.
                timestampMillis = System.currentTimeMillis();
                json.put("timestamp", timestampMillis);
                // org.json removes a key when put is given null, so null strings are left out and
                // come back as their optString defaults; a null title, for example, reads back as
                // "".
                json.put("id", playlist.id);
                json.put("name", playlist.name);
                json.put("folder", playlist.folder);
                json.put("ownerClassName", playlist.ownerClassName);
                json.put("author", playlist.author);
                json.put("imageName", playlist.imageName);
                json.put("summary", playlist.summary);
                json.put("category", playlist.category);
                json.put("updateMode", playlist.updateMode.name());
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items)
                {
                    JSONObject track = new JSONObject();
                    track.put("uri", item.uri);
                    track.put("title", item.title);
                    track.put("description", item.description);
                    track.put("type", item.type.name());
                    track.put("artist", item.artist);
                    track.put("album", item.album);
                    track.put("year", item.year);
                    tracks.put(track);
                }
                json.put("items", tracks);
                // Only the JSON text is written, as UTF-8 with no length prefix, and load reads
                // the file to its end.
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            }
            catch (JSONException e)
            {
                // JSON errors are wrapped so the method throws only IOException.
                throw new IOException(e);
            }
        }
    }

    /**
     * Builds a playlist from the track arrays on the playlist manager's thread.
     */
    static class Expander
    {
        enum State { QUEUED, RUNNING, FINISHED, CANCELLED }

        /**
         * Volatile, so cancel from another thread is seen by build's checks.
         */
        volatile State state = State.QUEUED;
        private final String id;
        private final String name;
        String author;
        String imageName;
        String summary;
        String category;
        private List<AudioItem> items = new ArrayList<>();

        Expander(String id, String name)
        {
            this.id = id;
            this.name = name;
        }

        Expander addTracks(String[] files, String[] titles, String[] descriptions, String[] types)
        {
            // Appends, so several calls build one list in the order they were made.
            items.addAll(createItems(files, titles, descriptions, types));
            return this;
        }

        /** The expanded playlist, or null once cancelled. */
        Playlist build()
        {
            // Checked both before and after the playlist is made, so a cancel that arrives during
            // build still yields null.
            if (isCancelled())
            {
                return null;
            }
            state = State.RUNNING;
            Playlist playlist = new Playlist(id, name, items);
            playlist.author = author;
            playlist.imageName = imageName;
            playlist.summary = summary;
            playlist.category = category;
            // An expanded playlist is always AUTOMATIC with source RESOURCES, and its cursor
            // starts at -1.
            playlist.updateMode = UpdateMode.AUTOMATIC;
            playlist.source = Builder.Source.RESOURCES;
            if (isCancelled())
            {
                return null;
            }
            // FINISHED is set only when no cancel was seen; a cancel that comes after this line
            // changes the state but not the playlist returned.
            state = State.FINISHED;
            return playlist;
        }

        void cancel()
        {
            state = State.CANCELLED;
        }

        boolean isCancelled()
        {
            return state == State.CANCELLED;
        }
    }
}
