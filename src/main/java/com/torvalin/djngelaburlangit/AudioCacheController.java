package com.torvalin.djngelaburlangit;
// SKELETON: to be written for real
interface AudioCacheController {
    interface StatusListener { void onStatusChanged(String filename, CacheItem.Status status); }
}
