package com.torvalin.djngelaburlangit;
// SKELETON: to be written for real
import android.os.AsyncTask;
abstract class TrackInfoTask<P> extends AsyncTask<P, Void, String[]> {
    interface Listener { void onTrackInfo(String title, String artist, String album, String year); }
}
