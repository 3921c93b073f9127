package com.torvalin.djngelaburlangit;
// SKELETON: to be written for real
import android.os.AsyncTask;
class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    interface DeleteResultListener { void onDeleteResult(boolean result); }
    FileDeleteTask(DeleteResultListener listener) {}
    @Override protected Boolean doInBackground(String... paths) { return false; }
}
