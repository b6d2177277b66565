package com.renvafen.fodiye;

/**
 * The tags read from an audio file.
 */
final class TrackTags
{
    final String artist;
    final String album;
    final String year;

    TrackTags(String artist, String album, String year)
    {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
