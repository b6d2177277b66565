/*
 * Holds one playlist track: its uri, title, description and type are fixed, while artist, album
 * and year can be set after construction. It travels between components as a Parcelable. equals
 * compares uri, title, description and type, and hashCode uses the uri alone, so equal items
 * always hash alike. The type decides handling: only ASSET reads from the app's assets and only
 * URL can be cached, so a live stream is played remotely but never downloaded.
 */
package com.renvafen.fodiye;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: an asset, a remote file or a live stream.
 */
public class AudioItem implements Parcelable
{
    public enum Type
    {
        ASSET,
        URL,
        LIVE_STREAM;

        boolean isLiveStream()
        {
            return this == LIVE_STREAM;
        }

        /** The track types of the track arrays: "asset", "url" and "live". */
        static Type fromName(String name)
        {
            // Example: "LIVE" gives LIVE_STREAM and "Url" gives URL. null or any other name gives
            // ASSET, because equalsIgnoreCase(null) is false.
            if ("live".equalsIgnoreCase(name))
            {
                return LIVE_STREAM;
            }
            return "url".equalsIgnoreCase(name) ? URL : ASSET;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.ASSET);

    final String uri;
    final String title;
    final String description;
    final Type type;
    String artist;
    String album;
    String year;

    AudioItem(String uri, String title, String description, Type type)
    {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    static AudioItem empty()
    {
        return EMPTY;
    }

    boolean isAsset()
    {
        return type == Type.ASSET;
    }

    boolean isUrl()
    {
        // True for live streams as well as for URL tracks, since both are opened from their uri.
        return type != Type.ASSET;
    }

    /** Only remote files can be downloaded to the cache. */
    boolean isCacheable()
    {
        return type == Type.URL;
    }

    /** The uri trimmed and without a trailing slash; "" for null. */
    static String normalizeUri(String uri)
    {
        if (uri == null)
        {
            return "";
        }
        String result = uri.trim();
        while (result.endsWith("/"))
        {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    static boolean same(AudioItem a, AudioItem b)
    {
        return ObjectUtils.equal(a, b);
    }

    @Override
    public boolean equals(Object o)
    {
        if (!(o instanceof AudioItem))
        {
            return false;
        }
        AudioItem other = (AudioItem) o;
        return ObjectUtils.equal(uri, other.uri) && ObjectUtils.equal(title, other.title)
                && ObjectUtils.equal(description, other.description) && type == other.type;
    }

    @Override
    public int hashCode()
    {
        // Consistent with equals, since items that are equal share their uri.
        return uri == null ? 0 : uri.hashCode();
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        // The type goes by name and comes back through valueOf, so the write order here must match
        // the read order in createFromParcel.
        out.writeString(type.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>()
    {
        @Override
        public AudioItem createFromParcel(Parcel in)
        {
            // Arguments are evaluated left to right, so the three reads take uri, title and
            // description in the order they were written.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), Type.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size)
        {
            return new AudioItem[size];
        }
    };
}
