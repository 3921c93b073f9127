package com.torvalin.djngelaburlangit;
// SKELETON: to be written for real
class CacheItem {
    enum Status { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }
    boolean downloaded;
    String filePath;
    Status status = Status.NONE;
    static CacheItem empty() { return new CacheItem(); }
}
