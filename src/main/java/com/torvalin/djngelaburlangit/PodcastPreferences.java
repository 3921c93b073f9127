package com.torvalin.djngelaburlangit;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Access to the user's podcast settings.
 */
class PodcastPreferences {

    /** @return The playback mode saved in the default preferences, STREAM when none is saved */
    static PlaybackMode getPlaybackMode(Context context) {
        return PlaybackMode.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("playback_mode", PlaybackMode.STREAM.name()));
    }
}
