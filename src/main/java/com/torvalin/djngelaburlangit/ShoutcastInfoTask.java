package com.torvalin.djngelaburlangit;
// SKELETON: to be written for real
class ShoutcastInfoTask extends TrackInfoTask<String> {
    interface Listener { void onShoutcastInfo(ShoutcastMetadata metadata); }
    ShoutcastInfoTask(Listener listener) {}
    @Override protected String[] doInBackground(String... urls) { return null; }
}
