/*
 * A mutable holder with public fields, which callers read and write directly.
 */
package com.mivorio.dev711926.app761212;

/**
 * The cache record of one track: its status, whether its file was downloaded, where the file is
 * and the play position (ms) last stored for it.
 */
public class CacheItem {

    public enum CacheItemStatus {
        /**
         * NONE is the starting status of every record. Download states and playback states share
         * this one enum, so a record has only one of them at a time.
         */
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
    }

    public CacheItemStatus status = CacheItemStatus.NONE;
    public boolean downloaded;
    public String path = "";
    public int progress;

    /**
     * A record for a uri the cache does not hold: status NONE, not downloaded, no path. A new
     * object each time, so changing it changes nothing else.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
