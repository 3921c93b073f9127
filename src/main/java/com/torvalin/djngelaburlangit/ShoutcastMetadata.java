package com.torvalin.djngelaburlangit;

/**
 * What a SHOUTcast server tells of its live stream on its status page /7.html.
 */
class ShoutcastMetadata {

    /** Stands for a status page that couldn't be had or read */
    private static final ShoutcastMetadata EMPTY = new ShoutcastMetadata("");

    /** 1 when a source feeds the stream (online), 0 when not */
    int status;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;

    /** In kbps */
    int bitrate;

    /** The song playing now, empty when none */
    private final String title;

    private ShoutcastMetadata(String title) {
        this.title = title;
    }

    /** @return The one instance that stands for no metadata */
    static ShoutcastMetadata empty() {
        return EMPTY;
    }

    /**
     * @param fields The values of the status page in their order: current listeners, status, peak listeners,
     *               max listeners, unique listeners, bitrate and song title; null when the page had none
     * @return The metadata, empty() when the fields are null or a number is not one
     */
    static ShoutcastMetadata fromFields(String[] fields) {
        if (fields == null)
            return EMPTY;
        try {
            ShoutcastMetadata metadata = new ShoutcastMetadata(fields[6]);
            metadata.currentListeners = Integer.parseInt(fields[0]);
            metadata.status = Integer.parseInt(fields[1]);
            metadata.peakListeners = Integer.parseInt(fields[2]);
            metadata.maxListeners = Integer.parseInt(fields[3]);
            metadata.uniqueListeners = Integer.parseInt(fields[4]);
            metadata.bitrate = Integer.parseInt(fields[5]);
            return metadata;
        }
        catch (NumberFormatException e) {
            return EMPTY;
        }
    }

    /** @return The song playing now, empty when none */
    String getTitle() {
        return title;
    }
}
