/*
 * Runs each request on the IntentService worker thread. onHandleIntent takes the AudioItem, folder
 * and sound type from the intent, and saveSound calls directoryFor first, so an unknown type fails
 * before anything is opened. saveSound then opens the track through openTrack and stores a copy
 * through the media store, by one of two paths depending on the Android version; copy moves the
 * bytes. Only after the store returns a uri does RingtoneManager change the default. Every failure
 * path ends in the ERROR broadcast.
 */
package com.mivorio.dev711926.app761212;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Service that makes a track the default sound of one kind (ringtone, notification or alarm): it
 * copies the track, an asset of the playlist's folder or a remote file, into the shared folder for
 * that kind of sound as a media-store entry and sets that entry as the default. It broadcasts
 * RINGTONE_SET, or ERROR when it could not (no default changes then); both are implicit
 * broadcasts with CATEGORY_DEFAULT.
 */
public class SetRingtoneService extends IntentService {
    private static final String TAG = "SetRingtoneService";
    private static final String PREFIX = "com.mivorio.dev711926.app761212.SetRingtoneService.";
    static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    static final String ACTION_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    static final String ACTION_ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Stays false unless both the save and the default change succeed, and it alone picks
        // which action is broadcast.
        boolean done = false;
        // A missing intent or a missing item leads straight to the ERROR broadcast, with nothing
        // stored.
        AudioItem item = (intent != null ? (AudioItem) intent.getParcelableExtra(EXTRA_AUDIO_ITEM) : null);
        if (item != null) {
            // 0 matches none of RingtoneManager's TYPE_ constants, so a missing type makes
            // directoryFor throw IOException, which ends in ERROR.
            int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, 0);
            try {
                Uri uri = saveSound(item, intent.getStringExtra(EXTRA_AUDIO_FOLDER), type);
                // Runs only after the copy is in the media store, so a failed copy never leaves
                // the default pointing at a half-written entry.
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                done = true;
            } catch (IOException | IllegalArgumentException | SecurityException e) {
                // The track can't be read, the media store refused the file, or writing system
                // settings is not granted.
                Log.w(TAG, "Cannot set " + item.uri + " as sound type " + type, e);
            }
        }
        // Sent in every case, including a null intent, so a waiting screen always hears back.
        Intent result = new Intent(done ? ACTION_RINGTONE_SET : ACTION_ERROR);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(result);
    }

    /**
     * Stores a copy of the track, under its own file name, in the shared folder for the sound
     * type and returns the copy's media-store uri. From Android 10 the media store places the
     * file and the copy is written through it; before, the file is copied there and then added
     * by its path. Nothing is stored for a track that can't be read.
     */
    private Uri saveSound(AudioItem item, String folder, int type) throws IOException {
        String directory = directoryFor(type);
        // Takes the file name from the track's uri; for example, an item uri ending in
        // /music/song.mp3 gives song.mp3.
        String name = Uri.parse(item.uri).getLastPathSegment();
        if (name == null || name.length() == 0) {
            throw new IOException("No file name in " + item.uri);
        }
        ContentResolver resolver = getContentResolver();
        Uri collection = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        // Marks the entry as a ringtone, notification or alarm so the system sound pickers list
        // it. The flag matches the type that directoryFor already checked.
        values.put(flagFor(type), true);

        // Opened before either branch so both can share it. The outer finally closes it on every
        // return and every throw.
        InputStream in = openTrack(item, folder);
        try {
            // From Android 10, apps write shared storage through the media store, which chooses
            // the file's location from RELATIVE_PATH.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                // Creates the row first; the file's bytes are then written through the uri it
                // returns.
                Uri uri = resolver.insert(collection, values);
                if (uri == null) {
                    throw new IOException("The media store refused " + name);
                }
                try {
                    OutputStream out = resolver.openOutputStream(uri);
                    if (out == null) {
                        throw new IOException("Cannot write " + uri);
                    }
                    copy(in, out);
                } catch (IOException e) {
                    // Removes the empty or partial row so a failed copy leaves no broken entry in
                    // the store.
                    resolver.delete(uri, null, null);
                    throw e;
                }
                return uri;
            }

            // Before Android 10 the file is written straight into the public folder for the type,
            // such as the ringtones folder.
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            // An existing folder is used as is; otherwise the whole path is created, and failing
            // both is an IOException.
            if (!(dir.isDirectory() || dir.mkdirs())) {
                throw new IOException("Cannot make " + dir);
            }
            File file = new File(dir, name);
            try {
                // copy closes the FileOutputStream even when a read or write fails.
                copy(in, new FileOutputStream(file));
            } catch (IOException e) {
                // Deletes the partial file so a failed download leaves nothing behind.
                file.delete();
                throw e;
            }
            // The store learns of the pre-Android-10 file by its absolute path in the DATA column.
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            Uri uri = resolver.insert(collection, values);
            if (uri == null) {
                throw new IOException("The media store refused " + file);
            }
            return uri;
        } finally {
            in.close();
        }
    }

    /**
     * Copies in to out, and closes out.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            // Copies in 8192-byte chunks, so memory use stays the same whatever the track's size.
            byte[] buffer = new byte[8192];
            int count;
            // read returns -1 only at end of stream; a count of 0 simply writes nothing.
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            // Only out is closed here; the caller owns in and closes it.
            out.close();
        }
    }

    /**
     * An asset is read from the playlist's folder (the uri alone when there is none); a remote
     * file over HTTP. Other tracks, such as live streams, have no file.
     */
    private InputStream openTrack(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            String path = item.uri;
            // A null or empty folder leaves the asset path as the bare uri; folder x and uri a.mp3
            // give x/a.mp3.
            if (folder != null && folder.length() > 0) {
                path = folder + "/" + path;
            }
            return getAssets().open(path);
        }
        if (item.isDownloadable() && item.isRemote()) {
            // Only a remote track that is downloadable is fetched; other tracks, such as live
            // streams, fall through to the error below.
            HttpURLConnection connection = (HttpURLConnection) new URL(item.uri).openConnection();
            // The limits stop the worker thread from hanging on a host that does not answer or
            // stalls mid-file.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            int responseCode = connection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                // On a non-200 answer the connection is released before the throw, since no stream
                // is returned for the caller to close.
                connection.disconnect();
                throw new IOException("HTTP " + responseCode + " for " + item.uri);
            }
            return connection.getInputStream();
        }
        // Reaches onHandleIntent as an IOException, which leads to the ERROR broadcast.
        throw new IOException("Not a file track: " + item.uri);
    }

    /**
     * Maps each sound type to its public folder and throws IOException for anything else.
     * saveSound calls it first, so it also checks the type.
     */
    private static String directoryFor(int type) throws IOException {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return Environment.DIRECTORY_RINGTONES;
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
        }
        throw new IOException("Unknown sound type " + type);
    }

    /**
     * The default branch covers TYPE_RINGTONE. Other values never reach here, because directoryFor
     * already rejected them.
     */
    private static String flagFor(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
            case RingtoneManager.TYPE_ALARM:
                return MediaStore.Audio.AudioColumns.IS_ALARM;
            default:
                return MediaStore.Audio.AudioColumns.IS_RINGTONE;
        }
    }
}
