/*
 * Reads the tags of an asset track off the main thread and hands them to the listener on the main
 * thread. The retriever reads only the asset's slice of its file, and both the retriever and the
 * descriptor are released whether or not reading worked.
 */
package com.torvalin.djngelaburlangit;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a track bundled in the app's assets, then closes its descriptor.
 */
class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor> {

    private final TrackInfoTask.Listener listener;

    AssetTrackInfoTask(TrackInfoTask.Listener listener) {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(AssetFileDescriptor... descriptors) {
        AssetFileDescriptor descriptor = descriptors[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // An asset descriptor can point into a larger file, so the offset and length keep the
            // retriever to this track's bytes.
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            return readTags(retriever);
        }
        catch (RuntimeException e) {
            // not a media file the retriever can read: no tags
            return new String[4];
        }
        finally {
            // The descriptor is closed here on every path, so the caller must not use it after
            // execute.
            release(retriever);
            try {
                descriptor.close();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(String[] tags) {
        // After a failed read all four tags are null.
        listener.onTrackInfo(tags[0], tags[1], tags[2], tags[3]);
    }
}
