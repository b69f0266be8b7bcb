/*
 * When run, closes Audio276776's progress dialog and clears its pending lookup. It then fills the
 * track-info fields with the item's title and description, blanks the rest, and opens the
 * track-info dialog.
 */
package com.mivorio.dev711926.app761212;

/**
 * Audio276776's twin of ApplyTrackRunnable: posted when an asset track can't be opened.
 */
final class Audio276776_ApplyTrackRunnable implements Runnable 
{
    final Audio276776 owner;                    
final AudioItem item;
        Audio276776_ApplyTrackRunnable(Audio276776 owner, AudioItem item) {
        this.owner = owner;
		this.item = item;
    }
        
    @Override
    public final void run()
    {
       owner.removeDialog(Audio276776.DIALOG_TRACK_INFO_PROGRESS);
    	owner.trackInfoTask = null;
    	owner.trackInfoItem = null;

			// Resetting the scroll offset makes the dialog open at the top of its text.
			owner.trackInfoScrollY = 0;
					// Set up info displayed to user
					owner.trackInfoTitle = item.title;					
					// No track info available; reset for any info that was populated
					owner.trackInfoArtist = "";
					owner.trackInfoAlbum = "";
					owner.trackInfoYear = "";
					owner.trackInfoShoutcast = "";
					owner.trackInfoDescription = item.description;
					
					owner.showingTrackInfo = true;
					
					owner.showDialog(Audio276776.DIALOG_TRACK_INFO);

    }
}
