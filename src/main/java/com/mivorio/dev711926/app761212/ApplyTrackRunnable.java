/*
 * Holds its owner screen and item, and when run writes straight into the owner's package-visible
 * track-info fields before opening the dialog. It therefore has to run on the thread that owns the
 * owner's dialogs.
 */
package com.mivorio.dev711926.app761212;

/**
 * Posted by Audio276761 when an asset track can't be opened: it closes the progress dialog and
 * shows the track-info dialog with the title and description alone.
 */
final class ApplyTrackRunnable implements Runnable {
    final Audio276761 owner;
    final AudioItem item;

    ApplyTrackRunnable(Audio276761 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        // Clearing trackInfoTask and pendingTrackItem marks the lookup as over before the dialog
        // opens, and the scroll reset makes the new text start at the top.
        owner.removeDialog(Audio276761.DIALOG_GETTING_TRACK_INFO);
        owner.trackInfoTask = null;
        owner.pendingTrackItem = null;
        owner.trackInfoScrollY = 0;

        owner.trackInfoTitle = item.title;
        // Empty strings, not null, clear whatever the previous track had filled in.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        owner.showingTrackInfo = true;
        owner.showDialog(Audio276761.DIALOG_TRACK_INFO);
    }
}
