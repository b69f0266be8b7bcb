/*
 * IntentService that reads a cache file back. onHandleIntent takes the file name from the intent,
 * reads the whole file through AtomicFile, parses it as UTF-8 JSON into an AudioCacheMap, and
 * reports the outcome in one broadcast in the default category. Requests are handled one at a time
 * on the service's worker thread. onDestroy raises the cancelled flag, which is checked only after
 * parsing.
 */
package com.mivorio.dev711926.app761212;

import android.app.IntentService;
import android.content.Intent;
import android.util.AtomicFile;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Service that reads the AudioCacheMap that AudioCacheSaver wrote to the file FILENAME, on a
 * worker thread, and broadcasts LOADED with FILENAME and the map (AUDIO_CACHE), or ERROR or
 * CANCELLED with FILENAME.
 */
public class AudioCacheLoader extends IntentService {

    /**
     * Set when the service is stopped while a load runs; that load is then dropped.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    /**
     * A file that does not exist yet loads as an empty map, so the cache service takes the name
     * on and saves its map under it later. An unreadable file is an ERROR.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent gets no broadcast at all.
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra("com.mivorio.dev711926.app761212.extra.FILENAME");
        // A missing or empty name is reported as ERROR, and its FILENAME extra may then be null.
        if (filename == null || filename.length() == 0) {
            sendResult("com.mivorio.dev711926.app761212.AudioCacheLoader.broadcast.ERROR", filename);
            return;
        }
        AudioCacheMap cache;
        try {
            // AtomicFile.readFully falls back to the backup left by an interrupted write, so a
            // half-written save is not read.
            byte[] bytes = new AtomicFile(new File(getFilesDir(), filename)).readFully();
            cache = AudioCacheMap.fromJson(new JSONObject(new String(bytes, "UTF-8")));
        } catch (FileNotFoundException e) {
            cache = new AudioCacheMap();
        } catch (IOException | JSONException | IllegalArgumentException e) {
            sendResult("com.mivorio.dev711926.app761212.AudioCacheLoader.broadcast.ERROR", filename);
            return;
        }
        // The cancel check comes after the read, so a load stopped mid-read still finishes reading
        // and then reports CANCELLED instead of LOADED.
        if (cancelled) {
            sendResult("com.mivorio.dev711926.app761212.AudioCacheLoader.broadcast.CANCELLED", filename);
            return;
        }
        Intent intentLoaded = new Intent("com.mivorio.dev711926.app761212.AudioCacheLoader.broadcast.LOADED");
        intentLoaded.addCategory(Intent.CATEGORY_DEFAULT);
        intentLoaded.putExtra("com.mivorio.dev711926.app761212.extra.FILENAME", filename);
        // The map travels as a Parcelable extra and is rebuilt on the receiving side through
        // AudioCacheMap.CREATOR, without its listener.
        intentLoaded.putExtra("com.mivorio.dev711926.app761212.extra.AUDIO_CACHE", cache);
        sendBroadcast(intentLoaded);
    }

    private void sendResult(String action, String filename) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev711926.app761212.extra.FILENAME", filename);
        sendBroadcast(intent);
    }
}
