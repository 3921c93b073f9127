package com.torvalin.djngelaburlangit;
// SKELETON: to be written for real
class ShoutcastMetadata {
    private static final ShoutcastMetadata EMPTY = new ShoutcastMetadata();
    int status, currentListeners, uniqueListeners, peakListeners, maxListeners, bitrate;
    static ShoutcastMetadata empty() { return EMPTY; }
    String getTitle() { return ""; }
}
