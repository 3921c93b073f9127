package com.torvalin.djngelaburlangit;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote track by its URL.
 */
class UrlTrackInfoTask extends TrackInfoTask<String> {

    private final TrackInfoTask.Listener listener;

    UrlTrackInfoTask(TrackInfoTask.Listener listener) {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // the variant with headers is the one that takes an http(s) URL rather than a file path
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return readTags(retriever);
        }
        catch (RuntimeException e) {
            // unreachable or unreadable: no tags
            return new String[4];
        }
        finally {
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(String[] tags) {
        listener.onTrackInfo(tags[0], tags[1], tags[2], tags[3]);
    }
}
