/*
 * Runs MediaMetadataRetriever off the main thread, hands the retriever to TrackInfo.read, and
 * releases it on every path before the result is returned. Only the first path given to execute is
 * read.
 */
package com.mivorio.dev711926.app761212;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the artist, album and year of a track given by a file path or an http(s) url. The result,
 * or null when nothing could be read, goes to the listener on the main thread.
 */
public class FileInfoTask extends TrackInfoTask<String, TrackInfo> {
    private final TrackInfoListener listener;

    public FileInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... paths) {
        // Only the first argument is used. Calling execute() with no argument throws
        // ArrayIndexOutOfBoundsException here.
        String path = paths[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (path.startsWith("http://") || path.startsWith("https://")) {
                retriever.setDataSource(path, new HashMap<String, String>());
            } else {
                retriever.setDataSource(path);
            }
            return TrackInfo.read(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onTrackInfo(info);
    }

    /**
     * Swallows the checked IOException that release() declares, so callers can call it in a
     * finally block without handling it.
     */
    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            // Nothing is left to free.
        }
    }
}
