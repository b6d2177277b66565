/*
 * Robolectric tests of copying a playlist track to be the ringtone, notification or alarm sound,
 * and of sharing what is playing. A row's context item carries the action as its group id (1
 * ringtone, 2 notification, 3 alarm, 4 share) and the row position as its item id; contextItem
 * builds one and hands it to the activity. A copy ends asynchronously in a RINGTONE_SET or ERROR
 * broadcast, which launch records by the last part of its action. When a grant or condition is
 * missing, the screen refuses with a toast or sends the user to grant access.
 */
package com.renvafen.fodiye;

import android.Manifest;
import android.app.Activity;
import android.support.v7.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.database.Cursor;
import android.net.Uri;
import java.io.InputStream;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;

import com.renvafen.fodiye.stubs.StandInServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SoundAndShareTest
{
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> heard = new ArrayList<>();
    private AppHost host;
    private Audio425800 activity;

    @Before
    public void launch()
    {
        // Mounted storage lets the copy go ahead; refusals switches it to removed for its last
        // case.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Every source is reported as a 3000 ms track, as in PlayerTest.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 10));
        host = new AppHost();
        activity = host.launch();
        IntentFilter filter = new IntentFilter("com.renvafen.fodiye.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.renvafen.fodiye.SetRingtoneService.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context c, Intent intent)
            {
                // Only the last part of the action is kept, RINGTONE_SET or ERROR.
                heard.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
        }, filter);
    }

    /** Grants or refuses the write-settings access the system screen gives. */
    private void writeSettings(int mode)
    {
        ((AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                android.os.Process.myUid(), context.getPackageName(), mode);
    }

    private void contextItem(int group, int position)
    {
        // RoboMenuItem(id) sets the item id, here the row position; the group id picks the action.
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
    }

    /** With both grants, each sound type copies the bundled tone and becomes the default. */
    @Test
    public void setsTheBundledToneAsEachSound() throws Exception
    {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_SETTINGS,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
        String[] folders = { Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS };
        String[] flags = { MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_ALARM };
        // group runs 1 to 3 and group - 1 indexes the three arrays, pairing each sound type with
        // its folder and its MediaStore flag column.
        for (int group = 1; group <= 3; group++)
        {
            heard.clear();
            contextItem(group, 0);
            assertTrue(heard.toString(), host.runUntil(() -> heard.contains("RINGTONE_SET"), 10000));
            // The default sound is the MediaStore entry of the copy, in the folder for its kind
            Uri sound = RingtoneManager.getActualDefaultRingtoneUri(context, types[group - 1]);
            try (Cursor entry = context.getContentResolver().query(sound, null, null, null, null))
            {
                assertTrue(entry.moveToFirst());
                // RELATIVE_PATH ends with a slash, which is stripped before comparing with the
                // folder name.
                assertEquals(folders[group - 1], entry.getString(entry.getColumnIndexOrThrow(MediaStore.MediaColumns.RELATIVE_PATH))
                        .replaceAll("/$", ""));
                // The flag column for this kind is 1 on the copy.
                assertEquals(1, entry.getInt(entry.getColumnIndexOrThrow(flags[group - 1])));
            }
            try (InputStream copy = context.getContentResolver().openInputStream(sound))
            {
                // Reading the default's content through the resolver checks the bytes were
                // written, not only the entry.
                assertEquals(16044, copy.readAllBytes().length);
            }
        }
    }

    /** A remote track that can't be read (404) ends in ERROR, leaving MediaStore and the default sound as they were. */
    @Test
    public void failedCopyLeavesNoEntry() throws Exception
    {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_SETTINGS,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The notification default before the attempt, compared at the end.
        Uri before = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION);
        // Serves an empty temporary folder on port 8765, the port in the remote row's URL, so the
        // request for remote.wav finds nothing.
        StandInServer server = new StandInServer(8765, java.nio.file.Files.createTempDirectory("empty").toFile(), "remote.wav", 8, 128);
        try
        {
            // Group 2 is the notification sound, and row 1 the remote tone.
            contextItem(2, 1);
            assertTrue(heard.toString(), host.runUntil(() -> heard.contains("ERROR"), 10000));
        }
        finally
        {
            // Stopped in finally so the port is released even when the wait fails.
            server.stop();
        }
        // No MediaStore row named remote.wav may be left by the failed copy.
        try (Cursor entries = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null,
                MediaStore.MediaColumns.DISPLAY_NAME + " = ?", new String[] { "remote.wav" }, null))
        {
            assertEquals(0, entries.getCount());
        }
        assertEquals(before, RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION));
    }

    /** Without write-settings the confirm dialog leads to the settings screen, and back to the permission step. */
    @Test
    public void asksForWriteSettingsThenStorage()
    {
        // MODE_ERRORED refuses write-settings access, so a confirm dialog comes before anything
        // else.
        writeSettings(AppOpsManager.MODE_ERRORED);
        contextItem(2, 0);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // getLatestDialog is null when no dialog was shown, which this check reports as an
        // assertion failure.
        if (dialog == null || !dialog.isShowing())
        {
            throw new AssertionError("no confirm dialog");
        }
        // Confirming starts the system write-settings screen for a result with request code 50.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle(50);
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(50, settings.requestCode);
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());

        // Access is granted before the result returns, as if allowed on that screen; on the result
        // the activity asks for storage with request code 2.
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);
        // Granting storage lets the copy go ahead, ending in RINGTONE_SET.
        activity.onRequestPermissionsResult(2, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                new int[] { PackageManager.PERMISSION_GRANTED });
        assertTrue(heard.toString(), host.runUntil(() -> heard.contains("RINGTONE_SET"), 10000));
    }

    @Test
    public void refusals()
    {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_SETTINGS,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Group 3 is the alarm sound, and row 2 the live stream.
        contextItem(3, 2);
        assertEquals("A live stream can't be set as the alarm sound", ShadowToast.getTextOfLatestToast());

        // PHONE_TYPE_NONE makes the ringtone refused on this device.
        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        contextItem(1, 0);
        assertEquals("This device has no phone, so it has no ringtone", ShadowToast.getTextOfLatestToast());

        // With storage removed the notification sound is refused by a toast.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        contextItem(2, 0);
        assertEquals("Unable to set the notification sound: no external storage", ShadowToast.getTextOfLatestToast());
        host.settle(100);
        // None of the three refusals started a copy, so no broadcast arrived.
        assertTrue(heard.isEmpty());
    }

    /** Share from the menu and from a row send the listening text. */
    @Test
    public void sharesWhatIsPlayingAndRows()
    {
        // Tapping row 0 makes the bundled tone current, which the menu share then names.
        activity.recyclerView.findViewHolderForAdapterPosition(0).itemView.performClick();
        host.settle(50);
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Bundled tone", share.getStringExtra(Intent.EXTRA_TEXT));

        // Group 4 shares row 1 itself: its title followed by its URL.
        contextItem(4, 1);
        share = shadowOf(activity).getNextStartedActivity();
        assertEquals("Listening to Remote tone http://localhost:8765/remote.wav", share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
