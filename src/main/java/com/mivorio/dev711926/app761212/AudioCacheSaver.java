/*
 * Checks the file name and the map taken from the intent, then turns the map into UTF-8 JSON bytes
 * before opening the file. The bytes are written through AtomicFile's startWrite and then
 * committed with finishWrite or rolled back with failWrite. Each request gets one broadcast in the
 * default category, and requests run one at a time on the IntentService worker thread.
 */
package com.mivorio.dev711926.app761212;

import android.app.IntentService;
import android.content.Intent;
import android.util.AtomicFile;

import org.json.JSONException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Service that writes the AudioCacheMap it is given (AUDIO_CACHE) as JSON to the file FILENAME
 * in the app's files folder, on a worker thread, and broadcasts SAVED, ERROR or CANCELLED with
 * FILENAME. AudioCacheLoader reads the file back.
 */
public class AudioCacheSaver extends IntentService {

    /**
     * Set when the service is stopped while a save runs; that save is then dropped.
     */
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    /**
     * The file is written through AtomicFile, so a save that fails or is dropped leaves the
     * previous file as it was.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra("com.mivorio.dev711926.app761212.extra.FILENAME");
        AudioCacheMap cache = intent.getParcelableExtra("com.mivorio.dev711926.app761212.extra.AUDIO_CACHE");
        // A missing map is reported as ERROR in the same way as a missing name.
        if (filename == null || filename.length() == 0 || cache == null) {
            sendResult("com.mivorio.dev711926.app761212.AudioCacheSaver.broadcast.ERROR", filename);
            return;
        }
        AtomicFile file = new AtomicFile(new File(getFilesDir(), filename));
        FileOutputStream out = null;
        try {
            // Serialising before startWrite means a JSONException leaves no file open; out is
            // still null, so the catch skips failWrite.
            byte[] bytes = cache.toJson().toString().getBytes("UTF-8");
            out = file.startWrite();
            out.write(bytes);
            // cancelled is checked only after all the bytes are written, so a stop during the
            // write still discards them through failWrite.
            if (cancelled) {
                file.failWrite(out);
                sendResult("com.mivorio.dev711926.app761212.AudioCacheSaver.broadcast.CANCELLED", filename);
            } else {
                file.finishWrite(out);
                sendResult("com.mivorio.dev711926.app761212.AudioCacheSaver.broadcast.SAVED", filename);
            }
        } catch (IOException | JSONException e) {
            // out is null when startWrite itself failed, and then there is nothing to roll back.
            if (out != null) {
                file.failWrite(out);
            }
            sendResult("com.mivorio.dev711926.app761212.AudioCacheSaver.broadcast.ERROR", filename);
        }
    }

    private void sendResult(String action, String filename) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev711926.app761212.extra.FILENAME", filename);
        sendBroadcast(intent);
    }
}
