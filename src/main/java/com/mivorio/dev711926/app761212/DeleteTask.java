/*
 * AsyncTask that calls File.delete on each path given to execute and combines the results into one
 * Boolean for the DeleteCallback.
 */
package com.mivorio.dev711926.app761212;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the files at the given paths in the background and then tells its callback, on the
 * main thread, whether they are all gone.
 */
public class DeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onDeleteFinished(boolean success);
    }

    private final DeleteCallback callback;

    public DeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    /**
     * A file that is already gone counts as deleted.
     */
    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            File file = new File(path);
            // exists() is checked only after delete() fails, so a path that never existed does not
            // count as a failure. One failure marks the whole batch, but the loop still goes
            // through the rest. With no paths at all, the result is true.
            if (!file.delete() && file.exists()) {
                success = false;
            }
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // The callback may be null, and the result is then dropped.
        if (callback != null) {
            callback.onDeleteFinished(success);
        }
    }
}
