/*
 * Each request is handled on the worker thread: the service picks the public folder for the
 * requested sound type, inserts a MediaStore audio entry flagged for that type, then copies the
 * track's bytes into it and sets the entry as the system default. On Android 10 and later the
 * bytes go through the content resolver into an entry placed by RELATIVE_PATH; on earlier versions
 * they go to a file whose path is recorded in DATA. Each request ends in one local broadcast,
 * RINGTONE_SET with the new uri or ERROR with a message.
 */
package com.renvafen.fodiye;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the ringtone, notification or alarm sound: copies it to the shared folder for
 * that kind of sound, adds it to MediaStore and makes it the default.
 */
public class SetRingtoneService extends IntentService
{
    private static final String PREFIX = "com.renvafen.fodiye.SetRingtoneService.";

    public SetRingtoneService()
    {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A type other than alarm or notification still uses the ringtones folder, but only
        // TYPE_RINGTONE itself sets IS_RINGTONE, so an unknown type gets all three flags false.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent result;
        Uri uri = null;
        try
        {
            String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
            // The display name is the text after the last slash, so "sounds/bell.mp3" gives
            // "bell.mp3"; a uri with no slash is used whole.
            String name = item.uri.substring(item.uri.lastIndexOf('/') + 1);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // The MIME type comes from the name's extension, and an unknown extension gives null.
            values.put(MediaStore.MediaColumns.MIME_TYPE,
                    MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name)));
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            File target = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            {
                // Shared storage is reached through MediaStore: the entry names the folder
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            }
            else
            {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                dir.mkdirs();
                target = new File(dir, name);
                // On older versions MediaStore learns where the file is from its absolute path in
                // DATA.
                values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
            }
            // The entry is inserted before any bytes are copied, so every later failure has a uri
            // that the catch block can delete.
            uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (uri == null)
            {
                throw new IOException("MediaStore refused " + name);
            }
            // Both streams close before the default is set, so the sound is complete by the time
            // it becomes the default.
            try (InputStream in = open(item, folder);
                 OutputStream out = target != null ? new FileOutputStream(target) : getContentResolver().openOutputStream(uri))
            {
                byte[] buffer = new byte[16384];
                int count;
                while ((count = in.read(buffer)) != -1)
                {
                    out.write(buffer, 0, count);
                }
            }
            // A SecurityException here, for example when the app may not write system settings, is
            // a RuntimeException and takes the error path.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result = new Intent(PREFIX + "RINGTONE_SET");
            result.putExtra(PREFIX + "RINGTONE_URI", uri.toString());
        }
        catch (IOException | RuntimeException e)
        {
            // A failed set leaves MediaStore as it was
            if (uri != null)
            {
                getContentResolver().delete(uri, null, null);
            }
            result = new Intent(PREFIX + "ERROR");
            // String.valueOf turns a null message into "null", so the extra is always present.
            result.putExtra(PREFIX + "ERROR_MESSAGE", String.valueOf(e.getMessage()));
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /** The track's bytes: the asset, else the downloaded copy, else the remote file. */
    private InputStream open(AudioItem item, String folder) throws IOException
    {
        // Assets are looked up under the playlist folder when one is given; folder "talks" and uri
        // "a.mp3", for example, open "talks/a.mp3".
        if (item.isAsset())
        {
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        }
        String downloaded = AudioCacheService.getDownloadedPath(item.uri);
        // A null path means there is no downloaded copy, so the remote uri is opened directly.
        if (downloaded != null)
        {
            return new FileInputStream(downloaded);
        }
        return new URL(item.uri).openStream();
    }
}
