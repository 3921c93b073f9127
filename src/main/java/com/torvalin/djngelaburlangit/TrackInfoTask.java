package com.torvalin.djngelaburlangit;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Reads the info of a track in the background for the track info dialog.
 * The result is the texts read, handed to the task's listener on the main thread;
 * a task cancelled with cancel(true) hands nothing.
 * @param <P> What the track is read from
 */
abstract class TrackInfoTask<P> extends AsyncTask<P, Void, String[]> {

    /**
     * Gets the tags of a track; each is null or empty when the track has none or can't be read.
     */
    interface Listener {
        void onTrackInfo(String title, String artist, String album, String year);
    }

    /**
     * Reads the tags of the track set as the retriever's data source.
     * @return The title, artist, album and year
     */
    static String[] readTags(MediaMetadataRetriever retriever) {
        return new String[]{
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)};
    }

    /** Frees the retriever's native resources */
    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }
}
