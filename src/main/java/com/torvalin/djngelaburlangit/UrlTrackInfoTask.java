package com.torvalin.djngelaburlangit;
// SKELETON: to be written for real
class UrlTrackInfoTask extends TrackInfoTask<String> {
    UrlTrackInfoTask(TrackInfoTask.Listener listener) {}
    @Override protected String[] doInBackground(String... urls) { return null; }
}
