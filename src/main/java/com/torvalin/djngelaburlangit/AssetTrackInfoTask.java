package com.torvalin.djngelaburlangit;
// SKELETON: to be written for real
import android.content.res.AssetFileDescriptor;
class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor> {
    AssetTrackInfoTask(TrackInfoTask.Listener listener) {}
    @Override protected String[] doInBackground(AssetFileDescriptor... descriptors) { return null; }
}
