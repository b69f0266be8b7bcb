/*
 * Holds one reading of a stream host's status page. StreamInfoTask builds it with the song title
 * and then fills the public counters, and one shared empty instance stands for no statistics.
 */
package com.mivorio.dev711926.app761212;

/**
 * The statistics that a live stream's host reports on its Shoutcast status page: whether the
 * stream is up, its listener counts, its bitrate and the song now playing.
 */
public class PlaylistResponse {
    /**
     * Has an empty title and all counters at zero. Callers test for it with ==, so a second empty
     * instance would not count as empty.
     */
    private static final PlaylistResponse EMPTY = new PlaylistResponse("");

    /** Non-zero while the stream is up. */
    public int streamStatus;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    /** In kbit/s. */
    public int bitrate;
    private final String title;

    PlaylistResponse(String title) {
        // A null title is stored as empty, so getTitle never returns null.
        this.title = (title != null ? title : "");
    }

    /**
     * The song now playing; empty when the host names none.
     */
    public String getTitle() {
        return title;
    }

    /**
     * The one shared response that stands for no statistics; it is recognised by identity.
     */
    public static PlaylistResponse empty() {
        return EMPTY;
    }
}
