/*
 * Passes a StreamInfoTask's outcome on to Audio276776. A result goes to showTrackInfo together
 * with the item that was asked about, while an error can only record the stream uri in
 * lastBadHtml.
 */
package com.mivorio.dev711926.app761212;

/**
 * Audio276776's twin of TrackLoadCallback: its answer to a live stream's StreamInfoTask.
 */
final class Audio276776_TrackLoadCallback implements StreamInfoTask.ResultListener 
{
	final Audio276776 owner;
	final AudioItem item;
	
	Audio276776_TrackLoadCallback(Audio276776 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
        
    @Override
    public final void onResult(PlaylistResponse result)
    {
    	// The item comes from the constructor, which pairs the result with the track the task was
    	// started for.
    	owner.showTrackInfo(item, result);    
    }

    @Override
    public final void onError(String streamUri, int errorCode) {
        // Only a host that answers no usable status page keeps the asked uri in lastBadHtml, so
        // the stream is not asked again. Every other code is ignored.
        switch(errorCode) {
		
            case StreamInfoTask.ERROR_BAD_NUMBER:
            case StreamInfoTask.ERROR_NOT_STATUS_PAGE:
                owner.lastBadHtml = streamUri;
				break;
            
        }
    }
}
