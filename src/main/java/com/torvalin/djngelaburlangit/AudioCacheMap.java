package com.torvalin.djngelaburlangit;
// SKELETON: to be written for real
class AudioCacheMap {
    interface FileDeleteListener { void onFileDeleted(String filename, String path, boolean result); }
    static AudioCacheMap emptyMap = new AudioCacheMap(0, null);
    AudioCacheController.StatusListener statusListener;
    FileDeleteListener fileDeleteListener;
    AudioCacheMap(int capacity, FileDeleteListener fileDeleteListener) { this.fileDeleteListener = fileDeleteListener; }
    boolean isQueued(String key) { return false; }
    void setStatus(String key, CacheItem.Status status) {}
    CacheItem.Status getStatus(String key) { return CacheItem.Status.NONE; }
    void setCached(String key, boolean cached) {}
    boolean isCached(String key) { return false; }
    void mergeFrom(AudioCacheMap other) {}
    void setProgressWithStatus(String key, int progress, CacheItem.Status status) {}
    void setProgress(String key, int progress) {}
    String getDirectory() { return ""; }
    CacheItem getItem(String key) { return CacheItem.empty(); }
    String getFileName(String key) { return ""; }
    String getLocalPath(String key) { return ""; }
    String createFileName(String key) { return ""; }
    void registerPath(String key, String path) {}
}
