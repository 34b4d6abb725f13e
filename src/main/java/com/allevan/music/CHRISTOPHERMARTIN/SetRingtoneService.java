/*
 * onHandleIntent takes the track, its folder and the kind of sound from the intent. It opens the
 * track with open, hands the stream to save, and makes the media-store URI that save returns the
 * default for that kind. IntentService runs each request on its worker thread, one at a time, and
 * the stream stays open until save has copied all of it. Each request ends in a single local
 * broadcast.
 */
package com.allevan.music.CHRISTOPHERMARTIN;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the default sound of one type: it copies the track (a bundled one from the
 * playlist's asset folder, a remote one from its URL) into the shared folder of that kind of
 * sound, registers the copy with the media store as that kind and sets it with RingtoneManager.
 * Broadcasts RINGTONE_SET, or ERROR with ERROR_MESSAGE when a step fails.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.allevan.music.CHRISTOPHERMARTIN.SetRingtoneService.";
    static final String AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    static final String AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    /** RingtoneManager's TYPE_RINGTONE (1), TYPE_NOTIFICATION (2) or TYPE_ALARM (4). */
    static final String RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    static final String RINGTONE_SET = PREFIX + "RINGTONE_SET";
    static final String ERROR = PREFIX + "ERROR";
    static final String ERROR_MESSAGE = PREFIX + "ERROR_MESSAGE";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        String folder = intent.getStringExtra(AUDIO_FOLDER);
        // A missing RINGTONE_TYPE extra means the phone ringtone.
        int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        Intent result = new Intent(RINGTONE_SET);
        // The try-with-resources closes the track's stream after save has copied it, whether or
        // not the copy succeeds.
        try (InputStream in = open(item, folder)) {
            RingtoneManager.setActualDefaultRingtoneUri(this, type, save(in, item, type));
        } catch (IOException | RuntimeException e) {
            result = new Intent(ERROR);
            // Some exceptions carry no message, so toString, which at least names the class, is
            // sent instead.
            result.putExtra(ERROR_MESSAGE, e.getMessage() != null ? e.getMessage() : e.toString());
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // LocalBroadcastManager delivers only to receivers registered in this app's process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /** A bundled track is read from the playlist's asset folder, any other from its URL. */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // A null or empty folder makes the asset name the item's uri alone; folder "rock" with
            // uri "a.mp3" opens "rock/a.mp3".
            return getAssets().open(folder == null || folder.length() == 0 ? item.uri : folder + "/" + item.uri);
        }
        return new URL(item.uri).openStream();
    }

    /**
     * Registers the track with the media store as a sound of that kind only, in the shared folder
     * of that kind under the last segment of its address (from Android 10 the store places it by
     * a relative path; before, it is given the file's path), then writes the track at the
     * entry's path. Returns the entry's URI.
     */
    private Uri save(InputStream in, AudioItem item, int type) throws IOException {
        // Any type other than ringtone or notification, not only TYPE_ALARM, goes to the alarms
        // folder.
        String directory = type == RingtoneManager.TYPE_RINGTONE ? Environment.DIRECTORY_RINGTONES
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : Environment.DIRECTORY_ALARMS;
        String name = Uri.parse(item.uri).getLastPathSegment();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        // The MIME type comes from the name's extension, so "mp3" gives "audio/mpeg"; an unknown
        // extension gives null.
        values.put(MediaStore.MediaColumns.MIME_TYPE,
                MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name)));
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        // API 29 is Android 10, where the store places the file from DISPLAY_NAME and
        // RELATIVE_PATH; before that, DATA gives the absolute path.
        if (Build.VERSION.SDK_INT >= 29) {
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
        } else {
            values.put(MediaStore.MediaColumns.DATA,
                    new File(Environment.getExternalStoragePublicDirectory(directory), name).getAbsolutePath());
        }
        ContentResolver resolver = getContentResolver();
        Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        // A refused insert becomes an IOException, which onHandleIntent reports as ERROR.
        if (uri == null) {
            throw new IOException("The media store refused " + name);
        }
        File file;
        // From Android 10 the store chooses the path, so it is read back from the new entry and
        // the file is written where the entry points.
        try (Cursor entry = resolver.query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            if (entry == null || !entry.moveToFirst()) {
                throw new IOException("The media store lost " + name);
            }
            file = new File(entry.getString(0));
        }
        // The shared folder for this kind may not exist yet, so its directories are created before
        // writing.
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            // Copies in 8 KB chunks until read returns -1 at the end of the stream.
            for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                out.write(buffer, 0, n);
            }
        }
        // The entry's URI, not a file path, is what becomes the default sound.
        return uri;
    }
}
