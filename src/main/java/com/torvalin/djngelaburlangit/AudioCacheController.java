package com.torvalin.djngelaburlangit;

/**
 * What controls the audio cache.
 */
interface AudioCacheController {

    /**
     * Listener that is told of the status changes of the cache entries.
     */
    interface StatusListener {
        void onStatusChanged(String filename, CacheItem.Status status);
    }
}
