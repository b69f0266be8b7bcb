package com.mivorio.dev711926.app761212;

final class Audio276776$18 implements Runnable 
{
    final Audio276776 owner;                    
final AudioItem item;
        Audio276776$18(Audio276776 _ctr, AudioItem _item) {
        owner = _ctr;
		item = _item;
    }
        
    @Override
    public final void run()
    {
       // Dialog 3 is removed first. Unlike the track-info listener, the scroll offset is reset
       // here before the fields are filled.
       owner.removeDialog(3);
    	owner.trackInfoTask = null;
    	owner.trackInfoItem = null;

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
					
					owner.showDialog(2);

    }
}
