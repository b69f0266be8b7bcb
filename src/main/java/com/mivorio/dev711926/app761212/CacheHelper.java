/*
 * Contract for a per-uri cache of audio tracks, keyed by the track uri string. Status changes go
 * to the listener given through setListener.
 */
package com.mivorio.dev711926.app761212;

import com.mivorio.dev711926.app761212.CacheItem.CacheItemStatus;

/**
 * What a holder of the audio cache offers: one record per track uri, with its download state,
 * its file in the cache folder, its play status and position. AudioCacheMap keeps the records;
 * AudioCacheService hands the calls on to its map.
 */
public interface CacheHelper {

    /**
     * Told of each status change of a record, at the moment it happens.
     */
    interface CacheListener {
        void onStatusChanged(String fileUri, CacheItemStatus status);
    }

    CacheItem getCacheItem(String fileUri);

    String getCacheDirectory();

    void setListener(CacheListener listener);

    String getItemPath(String fileUri);

    String createItemPath(String fileUri);

    boolean hasItem(String fileUri);

    /**
     * True when the uri has a record whose file was downloaded.
     */
    boolean isCached(String fileUri);

    /**
     * Takes the same uri key as the other methods, despite the parameter's name.
     */
    CacheItemStatus getItemStatus(String file);

    /**
     * Stores the value in the record's progress field, which holds the play position in ms.
     */
    void setItemProgress(String fileUri, int progress);

    /**
     * Sets the status together with the play position (ms) it happened at.
     */
    void setItemStatusAt(String fileUri, int time, CacheItemStatus status);

    String getItemFileName(String fileUri);

    /**
     * Unlike setItemStatusAt, this records no play position.
     */
    void setItemStatus(String fileUri, CacheItemStatus status);

    void setItemPath(String fileUri, String path);

    void setItemDownloaded(String fileUri, boolean downloaded);
}
