/*
 * Runs on Audio276761's main thread when a track's metadata has been read. It closes the progress
 * dialog and clears the pending task and track. It then writes the title, tag and description
 * fields that the track-info dialog shows, and opens that dialog.
 */
package com.mivorio.dev711926.app761212;

/**
 * Audio276761's answer to a FileInfoTask or AssetInfoTask: it closes the progress dialog and
 * shows the track-info dialog with the artist, album and year that were read.
 */
final class TrackInfoCallback implements TrackInfoListener {
    final Audio276761 owner;
    final AudioItem item;

    TrackInfoCallback(Audio276761 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo payload) {
        // Closing the progress dialog and clearing trackInfoTask and pendingTrackItem together
        // means no finished task is kept for later cancelling.
        owner.removeDialog(Audio276761.DIALOG_GETTING_TRACK_INFO);
        owner.trackInfoTask = null;
        owner.pendingTrackItem = null;

        owner.trackInfoTitle = item.title;
        // A null payload clears the artist, album and year, so values from a previous track are
        // not shown.
        if (payload != null) {
            owner.trackInfoArtist = payload.artist;
            owner.trackInfoAlbum = payload.album;
            owner.trackInfoYear = payload.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // File tracks have no stream statistics, so the Shoutcast line is cleared.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        // The dialog opens scrolled to the top, and showingTrackInfo records that it is open.
        owner.showingTrackInfo = true;
        owner.trackInfoScrollY = 0;
        owner.showDialog(Audio276761.DIALOG_TRACK_INFO);
    }
}
