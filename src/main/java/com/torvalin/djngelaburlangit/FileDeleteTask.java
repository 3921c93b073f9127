package com.torvalin.djngelaburlangit;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files in the background and tells the listener on the main thread whether it succeeded.
 */
class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    /**
     * Listener that is told the result of the deletion.
     */
    interface DeleteResultListener {
        void onDeleteResult(boolean result);
    }

    private final DeleteResultListener listener;

    FileDeleteTask(DeleteResultListener listener) {
        this.listener = listener;
    }

    /** @return Whether every file was deleted */
    @Override
    protected Boolean doInBackground(String... paths) {
        boolean result = true;
        for (String path : paths)
            result &= new File(path).delete();
        return result;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        listener.onDeleteResult(result);
    }
}
