/*
 * Receives the TrackInfo from a lookup and closes Audio276776's progress dialog, clearing the
 * pending task and item. It copies the title and description from the item and the artist, album
 * and year from the payload, then opens the track-info dialog.
 */
package com.mivorio.dev711926.app761212;

/**
 * Audio276776's twin of TrackInfoCallback: its answer to a FileInfoTask or AssetInfoTask.
 */
final class Audio276776_TrackInfoCallback implements TrackInfoListener 
{
	
	
	final Audio276776 owner;
	final AudioItem item;
    Audio276776_TrackInfoCallback(Audio276776 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
    }
    
    /*
     * Did we successfully get track info?
     */
    @Override
    public final void onTrackInfo(TrackInfo payload) {
							// Nulling trackInfoTask and trackInfoItem drops the owner's references
							// to the finished lookup.
							owner.removeDialog(Audio276776.DIALOG_TRACK_INFO_PROGRESS);
		owner.trackInfoTask = null;
		owner.trackInfoItem = null;
		
					// Set up info displayed to user
					owner.trackInfoTitle = item.title;
					
					// A null payload clears the artist, album and year, so values from a previous
					// track are not shown.
					if (payload != null) {
						// We got valid track info, affirmative.
						owner.trackInfoArtist = payload.artist;
						owner.trackInfoAlbum = payload.album;
						owner.trackInfoYear = payload.year;
					} else {
						// Reset for any info that was populated
						owner.trackInfoArtist = "";
						owner.trackInfoAlbum = "";
						owner.trackInfoYear = "";
					}
					
					// This field is always cleared, whether or not track info arrived.
					owner.trackInfoShoutcast = "";
					owner.trackInfoDescription = item.description;
					
					owner.showingTrackInfo = true;
					// Every field is set before showDialog, so the dialog starts from this track's
					// values and at the top of its text.
					owner.trackInfoScrollY = 0;
					owner.showDialog(Audio276776.DIALOG_TRACK_INFO);
        
    }

}
