/*
 * Gives TagsTask a retriever source for a remote uri and passes the listener, callback and failure
 * runnable to it unchanged.
 */
package com.renvafen.fodiye;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote audio file.
 */
final class RemoteTrackInfoTask extends TagsTask<String>
{
    RemoteTrackInfoTask(Listener listener, TrackTagsCallback tagsCallback, Runnable failure)
    {
        super(listener, tagsCallback, failure);
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, String uri)
    {
        // The uri is passed with no extra request headers.
        retriever.setDataSource(uri, new HashMap<String, String>());
    }
}
