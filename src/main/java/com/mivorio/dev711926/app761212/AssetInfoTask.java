/*
 * Background task that builds a TrackInfo from an asset's metadata. doInBackground opens a
 * MediaMetadataRetriever on the descriptor's byte range and reads it through TrackInfo.read. It
 * releases the retriever and closes the descriptor whatever the outcome, and onPostExecute hands
 * the result to the listener.
 */
package com.mivorio.dev711926.app761212;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the artist, album and year of an asset track from its opened descriptor, which it closes.
 * The result, or null when nothing could be read, goes to the listener on the main thread.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoListener listener;

    public AssetInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... descriptors) {
        AssetFileDescriptor descriptor = descriptors[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The start offset and length matter because an asset descriptor can point into a
            // larger packed file; the bare descriptor alone would be read from its start.
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                    descriptor.getLength());
            return TrackInfo.read(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            FileInfoTask.release(retriever);
            try {
                descriptor.close();
            } catch (IOException e) {
                // The descriptor is gone either way.
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onTrackInfo(info);
    }
}
