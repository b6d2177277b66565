package com.renvafen.fodiye;

import android.media.MediaMetadataRetriever;

/**
 * Reads an audio file's tags with MediaMetadataRetriever; the tags go to the tags callback, a
 * failure to the listener and then to the failure runnable.
 */
abstract class TagsTask<P> extends TrackInfoTask<P>
{
    private final TrackTagsCallback tagsCallback;
    private final Runnable failure;

    TagsTask(Listener listener, TrackTagsCallback tagsCallback, Runnable failure)
    {
        super(listener);
        this.tagsCallback = tagsCallback;
        this.failure = failure;
    }

    /** Points the retriever at the file. */
    abstract void setDataSource(MediaMetadataRetriever retriever, P source) throws Exception;

    @Override
    @SafeVarargs
    protected final Object doInBackground(P... sources)
    {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            setDataSource(retriever, sources[0]);
            return new TrackTags(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
        }
        catch (Exception e)
        {
            error = String.valueOf(e.getMessage());
            return null;
        }
        finally
        {
            try
            {
                retriever.release();
            }
            catch (Exception e)
            {
                // nothing more to free
            }
        }
    }

    @Override
    protected void onResult(Object result)
    {
        tagsCallback.onTagsRead((TrackTags) result);
    }

    @Override
    protected void onFailure()
    {
        super.onFailure();
        failure.run();
    }
}
