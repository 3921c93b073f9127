package com.torvalin.djngelaburlangit;

/**
 * State of the playlist manager: a LOAD or EXPAND under way, or the result of the last job that finished.
 */
enum PlaylistStatus {
    /**
     * LOADING and EXPANDING are never stored; getStatus derives them from the pending jobs.
     */
    LOADING, LOADED, NOT_LOADED, EXPANDING, EXPANDED, ERROR_EXPANDING, SAVED, ERROR_SAVING
}
