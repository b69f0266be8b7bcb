package com.mivorio.dev711926.app761212;

/**
 * Receives, on the main thread, what a FileInfoTask or AssetInfoTask read from a track's file.
 */
public interface TrackInfoListener {
    /**
     * payload is null when nothing could be read.
     */
    void onTrackInfo(TrackInfo payload);
}
