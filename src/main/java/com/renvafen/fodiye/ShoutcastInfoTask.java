/*
 * Fetches the status page from the root of the stream's host on a background thread and turns it
 * into a ShoutcastInfo for the details listener. A null return from doInBackground is the failure
 * signal that TrackInfoTask.onPostExecute routes to onFailure, with the reason left in error. The
 * stream URI is kept in a field so that onFailure can still report it once the background work is
 * over.
 */
package com.renvafen.fodiye;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream server's status page (7.html beside the stream) into a ShoutcastInfo.
 */
final class ShoutcastInfoTask extends TrackInfoTask<String> implements TrackDetailsLoader
{
    private final TrackDetailsLoader.Listener detailsListener;
    private String uri;

    ShoutcastInfoTask(TrackInfoTask.Listener listener, TrackDetailsLoader.Listener detailsListener)
    {
        super(listener);
        this.detailsListener = detailsListener;
    }

    @Override
    protected Object doInBackground(String... uris)
    {
        uri = uris[0];
        HttpURLConnection connection = null;
        try
        {
            connection = (HttpURLConnection) new URL(new URL(uri), "/7.html").openConnection();
            // Stream servers answer status pages only to browsers
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // Any status other than 200 is a failure described by "HTTP" and the code.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
            {
                error = "HTTP " + connection.getResponseCode();
                return null;
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream())
            {
                byte[] buffer = new byte[4096];
                int count;
                while ((count = in.read(buffer)) != -1)
                {
                    bytes.write(buffer, 0, count);
                }
            }
            return ShoutcastInfo.parse(bytes.toString("UTF-8"));
        }
        catch (Exception e)
        {
            // Parse errors also land here, such as a page with fewer than six fields or a count
            // that is not a number; a null message becomes the text "null".
            error = String.valueOf(e.getMessage());
            return null;
        }
        finally
        {
            if (connection != null)
            {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onResult(Object result)
    {
        detailsListener.onDetailsLoaded((ShoutcastInfo) result);
    }

    @Override
    protected void onFailure()
    {
        // The details listener hears the failed URI with code -1 before the general error callback
        // runs.
        detailsListener.onMessage(uri, -1);
        super.onFailure();
    }
}
