/*
 * Checks that setting a track as ringtone, notification or alarm sound copies its bytes to shared
 * storage, registers the copy in the media store and makes it the default of that type, or sets
 * nothing when it cannot. The setup collects SetRingtoneService's RINGTONE_SET and ERROR
 * broadcasts into a list. Each test grants or withholds permissions, starts the screen and chooses
 * a context-menu item for a row; a remote track is served from a local StreamServer. assertSet and
 * assertNothingSet then read the broadcasts, the default sound URIs and the media store.
 */
package com.allevan.music.CHRISTOPHERMARTIN;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SoundsTest {
    private static final String STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";
    /**
     * JUnit builds a new instance for each test, so each test gets its own Host and broadcast
     * list.
     */
    private final Host host = new Host();
    private final List<Intent> broadcasts = new ArrayList<Intent>();

    @Before
    public void mountStorageAndListen() {
        IntentFilter filter = new IntentFilter(SetRingtoneService.RINGTONE_SET);
        filter.addAction(SetRingtoneService.ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @Test
    public void ringtoneCopiesTheBundledTrackAndMakesItTheDefault() throws IOException {
        // With storage granted up front, the choice goes straight through to the service.
        shadowOf(host.app).grantPermissions(STORAGE);
        Activity activity = host.launch().get();
        host.chooseFromContextMenu(activity, 0, 1);
        assertSet(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, "morning_bell.wav",
                asset("morning_bell.wav"), MediaStore.Audio.AudioColumns.IS_RINGTONE);
    }

    @Test
    public void notificationSoundDownloadsTheRemoteTrack() throws IOException {
        shadowOf(host.app).grantPermissions(STORAGE);
        // The server on port 8765 answers the remote row's localhost URL; closing it in finally
        // frees the port even when the test fails.
        StreamServer server = new StreamServer(8765, new File("stubs/server/files"), "0,1,0,0,0,128,");
        try {
            Activity activity = host.launch().get();
            host.chooseFromContextMenu(activity, 2, 2);
        } finally {
            server.close();
        }
        // The expected bytes are read from the served file, so the copy must match the download
        // exactly.
        assertSet(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, "remote_tune.wav",
                Files.readAllBytes(new File("stubs/server/files/remote_tune.wav").toPath()),
                MediaStore.Audio.AudioColumns.IS_NOTIFICATION);
    }

    /** Every step: write-settings dialog, system screen, storage rationale, system request, service. */
    @Test
    public void alarmSoundAsksForBothPermissionsFirst() throws IOException {
        // With write settings refused and the rationale forced on, the dialog, the settings screen
        // and the rationale all come before the storage request.
        host.setCanWriteSettings(false);
        shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        Activity activity = host.launch().get();
        host.chooseFromContextMenu(activity, 1, 3);
        clickOk();
        host.answerWriteSettings(activity, true);
        clickOk();
        host.answerPermissionRequest(activity, true);
        assertSet(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, "evening_chime.wav",
                asset("evening_chime.wav"), MediaStore.Audio.AudioColumns.IS_ALARM);
    }

    @Test
    public void deniedPermissionSetsNothing() {
        host.setCanWriteSettings(false);
        Activity activity = host.launch().get();
        host.chooseFromContextMenu(activity, 0, 1);
        clickOk();
        host.answerWriteSettings(activity, false);
        // When write settings is refused, storage is never requested.
        assertNull(shadowOf(activity).getLastRequestedPermission());

        host.setCanWriteSettings(true);
        host.chooseFromContextMenu(activity, 0, 1);
        // With write settings allowed, denying storage still sets nothing.
        host.answerPermissionRequest(activity, false);
        assertNothingSet();
    }

    @Test
    public void screenRefusesLiveStreamsMissingStorageAndRingtonesWithoutPhone() {
        shadowOf(host.app).grantPermissions(STORAGE);
        Activity activity = host.launch().get();
        host.chooseFromContextMenu(activity, 3, 1);
        // Row 3 is the live stream, which is refused before any permission is asked.
        assertEquals("A live stream can't be set as ringtone", ShadowToast.getTextOfLatestToast());

        // With storage read-only, the copy is refused with a toast.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
        host.chooseFromContextMenu(activity, 0, 2);
        assertEquals("No external storage to save the notification sound", ShadowToast.getTextOfLatestToast());
        assertNothingSet();

        shadowOf((TelephonyManager) activity.getSystemService(Activity.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        // Without a phone, row 0's menu lacks group 1, the ringtone choice that was refused for
        // the live stream above.
        assertFalse(host.contextMenuGroups(activity, 0).contains(1));
    }

    @Test
    public void remoteTrackMissingOnTheServerSetsNothing() throws IOException {
        shadowOf(host.app).grantPermissions(STORAGE);
        // The server runs over a folder without remote_tune.wav, so the download cannot be had.
        StreamServer server = new StreamServer(8765, new File("stubs/server/none"), "0,1,0,0,0,128,");
        try {
            Activity activity = host.launch().get();
            host.chooseFromContextMenu(activity, 2, 3);
        } finally {
            server.close();
        }
        assertEquals(1, broadcasts.size());
        assertEquals(SetRingtoneService.ERROR, broadcasts.get(0).getAction());
        // The error carries the track's URL as its message.
        assertEquals("http://localhost:8765/remote_tune.wav", broadcasts.get(0).getStringExtra(SetRingtoneService.ERROR_MESSAGE));
        // Cleared because assertNothingSet requires an empty broadcast list.
        broadcasts.clear();
        assertNothingSet();
    }

    private void clickOk() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
    }

    /** The default sound of that type is the media store's entry of that kind for the copy in folder. */
    private void assertSet(int type, String folder, String name, byte[] bytes, String kind) throws IOException {
        assertEquals(SetRingtoneService.RINGTONE_SET, broadcasts.get(0).getAction());
        Uri set = RingtoneManager.getActualDefaultRingtoneUri(host.app, type);
        assertEquals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, Uri.parse(set.toString().replaceFirst("/[0-9]+$", "")));
        try (Cursor entry = host.app.getContentResolver().query(set, null, null, null, null)) {
            assertTrue(entry.moveToFirst());
            assertEquals(1, entry.getInt(entry.getColumnIndexOrThrow(kind)));
            File copy = new File(entry.getString(entry.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA)));
            assertEquals(new File(Environment.getExternalStorageDirectory(), folder), copy.getParentFile());
            // Only the base name is required, since the copy's name may carry more after it.
            assertTrue(copy.getName().startsWith(name.replace(".wav", "")));
            assertArrayEquals(bytes, Files.readAllBytes(copy.toPath()));
        }
    }

    private void assertNothingSet() {
        assertTrue(broadcasts.isEmpty());
        try (Cursor entries = host.app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            assertEquals(0, entries.getCount());
        }
        for (int type : new int[]{RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM}) {
            assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, type));
        }
    }

    private byte[] asset(String name) throws IOException {
        try (InputStream in = host.app.getAssets().open("Audio609040/" + name)) {
            // available() sizes the buffer, and the equality check confirms that one read filled
            // it.
            byte[] bytes = new byte[in.available()];
            assertEquals(bytes.length, in.read(bytes));
            return bytes;
        }
    }
}
