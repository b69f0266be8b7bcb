package com.mivorio.dev711926.app761212;

import android.os.AsyncTask;

/**
 * The common type of the background tasks that fetch what the track-info dialog shows. A screen
 * keeps the running one, whatever its kind, so that it can cancel it.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
