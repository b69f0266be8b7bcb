/*
 * Runs on the main thread instead of a lookup when there is no track to ask about. It closes the
 * progress dialog and shows a long toast.
 */
package com.mivorio.dev711926.app761212;

import android.widget.Toast;

/**
 * Posted by Audio276761 when the progress dialog opens with no track to ask about: it closes the
 * dialog and says that no track info can be had.
 */
final class TrackInfoErrorRunnable implements Runnable {
    final Audio276761 owner;

    TrackInfoErrorRunnable(Audio276761 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        // The progress dialog must be closed first, or it would stay on screen behind the toast.
        owner.removeDialog(Audio276761.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
