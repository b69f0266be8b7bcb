/*
 * Holds a track's artist, album and year. read takes them from a MediaMetadataRetriever, trimming
 * each and turning missing values into empty strings, and returns null when all three are empty.
 */
package com.mivorio.dev711926.app761212;

import android.media.MediaMetadataRetriever;

/**
 * The artist, album and year that a track's file names in its metadata; each is empty when the
 * file names none.
 */
public class TrackInfo {
    public final String artist;
    public final String album;
    public final String year;

    public TrackInfo(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

    /**
     * Reads the three values from a retriever whose data source is set; null when it holds none
     * of them.
     */
    static TrackInfo read(MediaMetadataRetriever retriever) {
        // Each key is read once. valueOf makes a missing value empty, so the fields are never
        // null.
        TrackInfo info = new TrackInfo(
                valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST)),
                valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM)),
                valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)));
        // A value made only of spaces counts as missing, since it trims to empty.
        if (info.artist.length() == 0 && info.album.length() == 0 && info.year.length() == 0) {
            return null;
        }
        return info;
    }

    private static String valueOf(String value) {
        // Trims so that stray spaces in tags neither show in the dialog nor count as a value.
        return (value != null ? value.trim() : "");
    }
}
