package com.torvalin.djngelaburlangit;

/**
 * Formats a time in milliseconds as minutes and seconds.
 */
class TimeFormatter {

    /**
     * @param millis The time in milliseconds
     * @return The time as m:ss
     */
    static String format(int millis) {
        int seconds = Math.max(millis, 0) / 1000;
        return (seconds / 60) + ":" + String.format("%02d", seconds % 60);
    }
}
