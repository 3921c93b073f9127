package com.torvalin.djngelaburlangit;

/**
 * How a remote track is played.
 */
enum PlaybackMode {
    STREAM
}
