/*
 * Opens a bundled asset for tag reading: TagsTask does the reading and reporting, and this class
 * only points a MediaMetadataRetriever at the asset's bytes.
 */
package com.renvafen.fodiye;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the tags of a bundled audio file.
 */
final class AssetTrackInfoTask extends TagsTask<AssetFileDescriptor>
{
    AssetTrackInfoTask(Listener listener, TrackTagsCallback tagsCallback, Runnable failure)
    {
        super(listener, tagsCallback, failure);
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, AssetFileDescriptor afd) throws Exception
    {
        try
        {
            // The start offset and length mark the track's own range within the descriptor. The
            // finally block closes the descriptor whether or not setDataSource throws.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        }
        finally
        {
            afd.close();
        }
    }
}
