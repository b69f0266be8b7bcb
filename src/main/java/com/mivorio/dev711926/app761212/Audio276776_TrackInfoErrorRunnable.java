/*
 * Closes Audio276776's track-info progress dialog and shows a long toast saying the track info
 * could not be got; the owner also serves as the toast's Context.
 */
package com.mivorio.dev711926.app761212;

import android.widget.Toast;

/**
 * Audio276776's twin of TrackInfoErrorRunnable: posted when there is no track to ask about.
 */
final class Audio276776_TrackInfoErrorRunnable implements Runnable 
{
	final Audio276776 owner;
	    Audio276776_TrackInfoErrorRunnable(Audio276776 owner) {
        this.owner = owner;
			}
    @Override
    public final void run()
    {
		owner.removeDialog(Audio276776.DIALOG_TRACK_INFO_PROGRESS);
        
	Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
            
    }
}
