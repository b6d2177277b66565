package com.renvafen.fodiye;

/**
 * A live stream server's status: whether it is up, its listeners, bitrate and song.
 */
final class ShoutcastInfo extends TrackDetails
{
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

    int currentListeners;
    int serverStatus;
    int peakListeners;
    int maxListeners;
    int uniqueListeners;
    int bitrate;
    private String songTitle = "";

    /** The one shared instance that stands for no info. */
    static ShoutcastInfo empty()
    {
        return EMPTY;
    }

    String getSongTitle()
    {
        return songTitle;
    }

    /**
     * Parses the server's status page (7.html): current listeners, status, peak, maximum,
     * unique listeners, bitrate and the song title, comma separated in the page's body. The
     * title may hold commas itself.
     */
    static ShoutcastInfo parse(String html)
    {
        String body = html.replaceAll("(?is).*<body[^>]*>", "").replaceAll("(?is)</body>.*", "").trim();
        String[] fields = body.split(",", 7);
        if (fields.length < 6)
        {
            throw new IllegalArgumentException("Not a status page: " + html);
        }
        ShoutcastInfo info = new ShoutcastInfo();
        info.currentListeners = Integer.parseInt(fields[0].trim());
        info.serverStatus = Integer.parseInt(fields[1].trim());
        info.peakListeners = Integer.parseInt(fields[2].trim());
        info.maxListeners = Integer.parseInt(fields[3].trim());
        info.uniqueListeners = Integer.parseInt(fields[4].trim());
        info.bitrate = Integer.parseInt(fields[5].trim());
        info.songTitle = fields.length > 6 ? fields[6].trim() : "";
        return info;
    }
}
