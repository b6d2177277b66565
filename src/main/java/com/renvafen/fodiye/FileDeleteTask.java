/*
 * Deletes the given paths on a background thread, then gives the callback one result on the main
 * thread: true when each path either did not exist or was deleted.
 */
package com.renvafen.fodiye;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports whether all went.
 */
final class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
    interface DeleteCallback
    {
        void onDeleted(boolean success);
    }

    private final DeleteCallback callback;

    FileDeleteTask(DeleteCallback callback)
    {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths)
    {
        boolean success = true;
        for (String path : paths)
        {
            File file = new File(path);
            // A missing file counts as success, and &= still evaluates the right side, so every
            // path is tried even after one fails.
            success &= !file.exists() || file.delete();
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success)
    {
        callback.onDeleted(success);
    }
}
