package com.mivorio.dev711926.app761212;

final class Audio276776$17 implements TrackInfoListener 
{
	
	
	final Audio276776 owner;
	final AudioItem item;
    Audio276776$17(Audio276776 _ctr, AudioItem _item) {
		owner = _ctr;
						item = _item;
    }
    
    /*
     * Did we successfully get track info?
     */
    @Override
    public final void onTrackInfo(TrackInfo payload) {
							// Dialog 3 is removed before anything else is updated.
							owner.removeDialog(3);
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
					
					// The flag is set before dialog 2 is shown.
					owner.showingTrackInfo = true;
					owner.trackInfoScrollY = 0;
					owner.showDialog(2);
        
    }

}
