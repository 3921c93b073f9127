package com.torvalin.djngelaburlangit;

/**
 * An entry of the audio cache: the state of one URI.
 */
class CacheItem {

    /**
     * The download and playing state of an entry.
     */
    enum Status { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

    /** Whether the file has been downloaded into the cache directory */
    boolean downloaded;

    /** Name of the local file in the cache directory, empty if none */
    String filePath = "";

    Status status = Status.NONE;

    /** Playing position of the entry, 0 is the beginning */
    int progress;

    /** @return A new entry that stands for no entry */
    static CacheItem empty() {
        return new CacheItem();
    }
}
