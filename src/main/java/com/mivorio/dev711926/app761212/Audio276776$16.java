package com.mivorio.dev711926.app761212;

final class Audio276776$16 implements StreamInfoTask.ResultListener 
{
	final Audio276776 owner;
	final AudioItem item;
	
	Audio276776$16(Audio276776 _ctr, AudioItem _item) {
        owner = _ctr;
item = _item;
    }
        
    @Override
    public final void onResult(PlaylistResponse result)
    {
    	owner.showTrackInfo(item, result);    
    }

    @Override
    public final void onError(String result, int errorCode) {
        // Only codes -3 and -1 (no usable status page) keep the asked uri in lastBadHtml, so the
        // stream is not asked again. Every other code is ignored.
        switch(errorCode) {
		
            case -3:
            case -1:
                owner.lastBadHtml = result;
				break;
            
        }
    }
}
