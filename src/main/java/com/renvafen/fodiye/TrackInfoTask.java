package com.renvafen.fodiye;

import android.os.AsyncTask;

/**
 * Looks a track's info up off the main thread. A result of null is a failure, described by
 * error.
 */
abstract class TrackInfoTask<P> extends AsyncTask<P, Void, Object>
{
    interface Listener
    {
        void onTrackInfo(ShoutcastInfo shoutcastInfo);

        void onError(String error);
    }

    final Listener listener;
    String error;

    TrackInfoTask(Listener listener)
    {
        this.listener = listener;
    }

    @Override
    protected final void onPostExecute(Object result)
    {
        if (isCancelled())
        {
            return;
        }
        if (result != null)
        {
            onResult(result);
        }
        else
        {
            onFailure();
        }
    }

    protected abstract void onResult(Object result);

    protected void onFailure()
    {
        listener.onError(error);
    }
}
