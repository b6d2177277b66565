/*
 * Download requests run one at a time on the IntentService worker thread, while cancel requests
 * are also recorded at once, on the main thread, in a shared copy-on-write list. Each download
 * checks that list before it starts and after every buffer it reads, so a cancel that arrives
 * later can stop a transfer already in progress. The body streams into a ".part" file beside the
 * target, and that file is renamed to the target only after the whole body has arrived. Every
 * outcome, and each buffer's progress, goes out as a local broadcast that carries the request's
 * own extras.
 */
package com.renvafen.fodiye;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Downloads one uri at a time over HTTP to a file, reporting each step through local
 * broadcasts. CANCEL stops each download of its uri that was requested before it, running or
 * queued.
 */
public class FileDownloader extends IntentService
{
    static final String ACTION_CANCEL = "com.renvafen.fodiye.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.renvafen.fodiye.FileDownloader.broadcast.";
    private static final String EXTRA = "com.renvafen.fodiye.extra.";

    /** Cancels whose turn in the queue hasn't come yet, so downloads ahead of them may still stop. */
    private final List<Intent> cancels = new CopyOnWriteArrayList<>();

    public FileDownloader()
    {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Handled here, on the main thread, so it reaches the download that is running.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
        {
            cancels.add(intent);
        }
        // The cancel is still queued; when its turn comes in onHandleIntent it is removed from the
        // list, so it stops matching later requests.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction()))
        {
            // Every download requested before this cancel has had its turn
            cancels.remove(intent);
            return;
        }
        String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
        String toPath = intent.getStringExtra(EXTRA + "TO_PATH");
        // A cancel that arrived while this request waited in the queue stops it before any network
        // work begins.
        if (isCancelled(intent))
        {
            send(intent, "CANCELLED", null);
            return;
        }
        File target = new File(toPath);
        // An existing target is kept and reported as DOWNLOADED unless OVERWRITE is true.
        if (target.exists() && !intent.getBooleanExtra(EXTRA + "OVERWRITE", false))
        {
            send(intent, "DOWNLOADED", null);
            return;
        }
        // Writing to a sibling .part file keeps a partial body from ever appearing under the
        // target name.
        File part = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try
        {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null)
            {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Only 200 is accepted; a 404, for example, ends as ERROR with the message "HTTP 404".
            if (code != HttpURLConnection.HTTP_OK)
            {
                send(intent, "ERROR", "HTTP " + code);
                return;
            }
            String type = connection.getContentType();
            // For example, "Audio/MPEG; charset=x" becomes "audio/mpeg"; a missing header gives
            // "", which is refused only if the list contains "".
            String baseType = type == null ? "" : type.split(";")[0].trim().toLowerCase(Locale.US);
            ArrayList<String> refused = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (refused != null && refused.contains(baseType))
            {
                send(intent, "ERROR", "Unacceptable type " + baseType);
                return;
            }
            send(intent, "DOWNLOADING", null);
            // This is -1 when the server sends no length, and it is passed on unchanged as
            // TOTAL_BYTES.
            long total = connection.getContentLengthLong();
            long done = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part))
            {
                byte[] buffer = new byte[16384];
                int count;
                while ((count = in.read(buffer)) != -1)
                {
                    // A cancel takes effect within one 16 KB read; the stream is closed before the
                    // part file is deleted.
                    if (isCancelled(intent))
                    {
                        out.close();
                        part.delete();
                        send(intent, "CANCELLED", null);
                        return;
                    }
                    out.write(buffer, 0, count);
                    done += count;
                    // One progress broadcast goes out for each buffer written, not at a fixed
                    // rate.
                    Intent progress = broadcast(intent, "PROGRESS");
                    progress.putExtra(EXTRA + "PROGRESS_BYTES", done);
                    progress.putExtra(EXTRA + "TOTAL_BYTES", total);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(progress);
                }
            }
            // The rename runs after try-with-resources has closed both streams; if it fails, the
            // IOException takes the ERROR path and the part file is removed.
            if (!part.renameTo(target))
            {
                throw new IOException("Unable to write " + toPath);
            }
            send(intent, "DOWNLOADED", null);
        }
        catch (IOException | RuntimeException e)
        {
            // RuntimeException is caught as well, for example a ClassCastException when the uri
            // does not open an HTTP connection; the message may be null.
            part.delete();
            send(intent, "ERROR", e.getMessage());
        }
        finally
        {
            if (connection != null)
            {
                connection.disconnect();
            }
        }
    }

    /** Whether a cancel of the download's uri came after the download was requested. */
    private boolean isCancelled(Intent download)
    {
        String fromUri = download.getStringExtra(EXTRA + "FROM_URI");
        long requested = download.getLongExtra(EXTRA + "TIMESTAMP", 0);
        for (Intent cancel : cancels)
        {
            // A cancel matches on uri and on a request time no later than its own, so a download
            // stamped 100 is stopped by a cancel stamped 100 or 150 but not 90; a cancel without
            // TIMESTAMP reads as Long.MAX_VALUE and matches every request for that uri.
            if (fromUri != null && fromUri.equals(cancel.getStringExtra(EXTRA + "FROM_URI"))
                    && requested <= cancel.getLongExtra(EXTRA + "TIMESTAMP", Long.MAX_VALUE))
            {
                return true;
            }
        }
        return false;
    }

    /** A broadcast that carries the request's own extras back. */
    private static Intent broadcast(Intent request, String name)
    {
        Intent intent = new Intent(BROADCAST + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // putExtras copies all of the request's extras, so receivers find FROM_URI, TO_PATH and
        // the rest in every broadcast.
        intent.putExtras(request);
        return intent;
    }

    private void send(Intent request, String name, String errorMessage)
    {
        Intent intent = broadcast(request, name);
        if (errorMessage != null)
        {
            intent.putExtra(EXTRA + "ERROR_MESSAGE", errorMessage);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
