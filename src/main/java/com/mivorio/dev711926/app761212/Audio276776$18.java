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
       // Dialog 3 is removed first. Unlike the track-info listener, access$5300 runs here before
       // the fields are filled.
       owner.removeDialog(3);
    	Audio276776.access$5100(owner);

			Audio276776.access$5300(owner);
					// Set up info displayed to user
					owner.trackTitle = item.title;					
					// No track info available; reset for any info that was populated
					owner.trackArtist = "";
					owner.trackAlbum = "";
					owner.trackYear = "";
					owner.trackShoutcast = "";
					owner.trackDescription = item.description;
					
					Audio276776.access$4900(owner);
					owner.showingTrackInfo = true;
					
					owner.showDialog(2);

    }
}
