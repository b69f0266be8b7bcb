package com.mivorio.dev711926.app761212;

import android.widget.Toast;

final class Audio276776$19 implements Runnable 
{
	final Audio276776 owner;
	    Audio276776$19(Audio276776 _ctr) {
owner = _ctr;
			}
    @Override
    public final void run()
    {
		owner.removeDialog(3);
        
	// A duration of 1 is Toast.LENGTH_LONG.
	Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
            
    }
}
