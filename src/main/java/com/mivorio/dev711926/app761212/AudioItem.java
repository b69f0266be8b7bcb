/*
 * Holds a track's uri, title and description, an optional artist, album and year, and a Source
 * kind, with checks on those fields. Source.fromType maps type names onto the enum. matches
 * compares only uri and source and ignores the text fields. The Parcel form writes the seven
 * fields in a fixed order that CREATOR reads back, with the source stored by its enum name.
 */
package com.mivorio.dev711926.app761212;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: where it is (uri), what it is called, and what kind of source it is.
 * It travels between the screens and the services as a Parcelable.
 */
public class AudioItem implements Parcelable {

    /**
     * The kind of a track, as the track type arrays name it: "asset", "file", "stream" or
     * "podcast".
     */
    public enum Source {
        /**
         * The constants have names of their own, so fromType translates the type names;
         * writeToParcel stores these constant names, not the type strings.
         */
        ASSET, REMOTE, LIVE, FEED;

        public boolean isLive() {
            return this == LIVE;
        }

        /**
         * An unknown type name is taken as a remote file.
         */
        static Source fromType(String type) {
            // Comparing against the literal first keeps a null type from throwing, and null gives
            // REMOTE.
            if ("asset".equals(type)) {
                return ASSET;
            } else if ("stream".equals(type)) {
                return LIVE;
            } else if ("podcast".equals(type)) {
                return FEED;
            }
            return REMOTE;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", Source.REMOTE);

    public String uri;
    public String title;
    public String description;
    /**
     * artist, album and year are not set by the constructor and stay null until assigned.
     */
    public String artist;
    public String album;
    public String year;
    public Source streamSource;

    public AudioItem(String uri, String title, String description, Source streamSource) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.streamSource = streamSource;
    }

    public boolean isRemote() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    public boolean isAsset() {
        return streamSource == Source.ASSET;
    }

    public boolean isDownloadable() {
        // Only REMOTE items count as downloadable; LIVE and FEED items do not, even with an http
        // uri.
        return streamSource == Source.REMOTE;
    }

    /**
     * Two items match when they name the same uri as the same kind of source.
     */
    public boolean matches(AudioItem other) {
        return other != null && streamSource == other.streamSource
                && (uri == null ? other.uri == null : uri.equals(other.uri));
    }

    public static boolean isSameItem(AudioItem a, AudioItem b) {
        // A null first item never matches; a null second item is handled by matches.
        return a != null && a.matches(b);
    }

    /**
     * The shared placeholder item, which matches no track of a playlist.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        // streamSource must not be null here because name() is called on it; CREATOR rebuilds it
        // with valueOf.
        dest.writeString(streamSource.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String uri = in.readString();
            String title = in.readString();
            String description = in.readString();
            String artist = in.readString();
            String album = in.readString();
            String year = in.readString();
            // The constructor takes only uri, title, description and source, so the other three
            // are set afterwards; the reads keep writeToParcel's order, with the source last.
            AudioItem item = new AudioItem(uri, title, description, Source.valueOf(in.readString()));
            item.artist = artist;
            item.album = album;
            item.year = year;
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
