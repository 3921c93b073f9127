package com.torvalin.djngelaburlangit;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of a screen, their order of play and the current track.
 */
class Playlist {

    /** Order of play */
    enum ShuffleMode {
        SEQUENTIAL, SHUFFLE
    }

    /** What happens when a track ends */
    enum RepeatMode {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    /** When the playlist is refreshed */
    enum RefreshMode {
        AUTOMATIC
    }

    /** Why the playlist moves on: a button (MANUAL) or the end of a track (AUTOMATIC) */
    enum Advance {
        MANUAL, AUTOMATIC
    }

    String name;
    String id;
    String url;

    /** Asset folder of the track files, null for the assets' root */
    String folder;

    /** Class name of the screen that owns the playlist */
    String activityClassName;

    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    RepeatMode repeatMode = RepeatMode.OFF;
    RefreshMode refreshMode = RefreshMode.AUTOMATIC;
    AudioService.State playerState = AudioService.State.Stopped;
    List<AudioItem> items = new ArrayList<>();

    /** The item indexes in their order of play when shuffling */
    List<Integer> shuffleOrder;

    /** Index of the current track, -1 for none */
    private int currentIndex = -1;

    /** Does nothing: the state of a playlist lives in the playlist itself */
    static void syncState() {
    }

    /** @return Whether the screen's tracks hold an M3U or PLS playlist to fetch and expand */
    static boolean isExpandable(Context context) {
        for (String type : context.getResources().getStringArray(R.array.Audio571737_track_types)) {
            if (AudioItem.Type.fromName(type).isPlaylist())
                return true;
        }
        return false;
    }

    int size() {
        return items.size();
    }

    /** @return Whether the other playlist is the same logical playlist, whatever its tracks */
    boolean isSame(Playlist other) {
        return other != null && ObjectUtils.equal(id, other.id) && ObjectUtils.equal(activityClassName, other.activityClassName);
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** @return The track at the index, null when there is none */
    AudioItem get(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /** @return The URI of the track at the index, null when there is none */
    String getUri(int index) {
        AudioItem item = get(index);
        return item != null ? item.uri : null;
    }

    AudioItem getCurrent() {
        return get(currentIndex);
    }

    int getCurrentIndex() {
        return currentIndex;
    }

    void setCurrentIndex(int index) {
        currentIndex = index;
    }

    boolean isCurrent(int index) {
        return index == currentIndex && isValidIndex(index);
    }

    /** Makes a new random order of play */
    void shuffle() {
        List<Integer> order = new ArrayList<>();
        for (int index = 0; index < items.size(); index++)
            order.add(index);
        Collections.shuffle(order);
        shuffleOrder = order;
    }

    /** Moves to the previous track in the order of play, from the first to the last */
    void previous() {
        if (items.isEmpty())
            return;
        int position = getOrderPosition() - 1;
        setCurrentPosition(position < 0 ? items.size() - 1 : position);
    }

    /**
     * Moves to the next track in the order of play. At the end of a track ONE_TRACK stays on it,
     * and after the last track OFF stops; a button always goes on from the last track to the first.
     * @return Whether there is a track to play
     */
    boolean next(Advance advance) {
        if (items.isEmpty())
            return false;
        if (advance == Advance.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex))
            return true;
        int position = getOrderPosition() + 1;
        if (position >= items.size()) {
            if (advance == Advance.AUTOMATIC && repeatMode == RepeatMode.OFF)
                return false;
            position = 0;
        }
        setCurrentPosition(position);
        return true;
    }

    private boolean isShuffled() {
        if (shuffleMode != ShuffleMode.SHUFFLE)
            return false;
        if (shuffleOrder == null || shuffleOrder.size() != items.size())
            shuffle();
        return true;
    }

    /** @return The position of the current track in the order of play */
    private int getOrderPosition() {
        return isShuffled() ? shuffleOrder.indexOf(currentIndex) : currentIndex;
    }

    /** Makes the track at the position in the order of play the current track */
    void setCurrentPosition(int position) {
        currentIndex = isShuffled() ? shuffleOrder.get(position) : position;
    }

    /**
     * Builds a playlist from the arrays of a screen.
     */
    static class Builder {

        /** Where the tracks come from */
        enum Source {
            RESOURCES
        }

        private final Context context;
        private final List<AudioItem> items = new ArrayList<>();
        String id;
        Source source;
        RefreshMode refreshMode = RefreshMode.AUTOMATIC;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        String ownerClassName;

        Builder(Context context) {
            this.context = context;
        }

        /** Adds a track for each file, with the title, description and type at the same index */
        Builder setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            items.clear();
            for (int index = 0; index < files.length; index++) {
                items.add(new AudioItem(files[index], index < titles.length ? titles[index] : "",
                        index < descriptions.length ? descriptions[index] : "",
                        AudioItem.Type.fromName(index < types.length ? types[index] : null)));
            }
            return this;
        }

        Playlist build() {
            Playlist playlist = new Playlist();
            playlist.name = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
            playlist.id = id;
            playlist.refreshMode = refreshMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.activityClassName = ownerClassName;
            playlist.items = new ArrayList<>(items);
            if (shuffleMode == ShuffleMode.SHUFFLE)
                playlist.shuffle();
            return playlist;
        }
    }
}
