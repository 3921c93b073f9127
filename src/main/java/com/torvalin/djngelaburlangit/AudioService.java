/*
 * Plays the tracks of a Playlist one at a time, building a new MediaPlayer for each track, and is
 * driven by start intents (play, pause, stop, previous, next) and by the player's prepared,
 * completion and error callbacks. play picks the current index in the playlist, rebuilds the
 * player and prepares it asynchronously; onPrepared starts the sound, onCompletion asks the
 * playlist for the following track, and onError passes the failure to onTrackFailed, which skips
 * tracks or stops. Each state change is copied into playlist.playerState and sent as a local
 * broadcast. Until setPlaylist has been called, every play request does nothing.
 */
package com.torvalin.djngelaburlangit;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Service that plays the tracks of a playlist through a MediaPlayer and tells
 * the screens of each change through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /** The states of the player */
    enum State {
        Preparing, Playing, Paused, Stopped
    }

    /** Action that plays the track at the extra TRACK_INDEX, or resumes it when it is the paused current track */
    static final String ACTION_PLAY = "com.torvalin.djngelaburlangit.audio.action.PLAY";

    /** Action that pauses the current track */
    static final String ACTION_PAUSE = "com.torvalin.djngelaburlangit.audio.action.PAUSE";

    /** Action that stops playing */
    static final String ACTION_STOP = "com.torvalin.djngelaburlangit.audio.action.STOP";

    /** Action that plays the previous track of the playlist */
    static final String ACTION_PREVIOUS = "com.torvalin.djngelaburlangit.audio.action.PREVIOUS";

    /** Action that plays the next track of the playlist */
    static final String ACTION_NEXT = "com.torvalin.djngelaburlangit.audio.action.NEXT";

    /**
     * These go through LocalBroadcastManager, so only receivers inside this app's process get
     * them.
     */
    static final String BROADCAST_STATE_CHANGED = "com.torvalin.djngelaburlangit.broadcast.STATE_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.torvalin.djngelaburlangit.broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = "com.torvalin.djngelaburlangit.broadcast.POSITION_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = "com.torvalin.djngelaburlangit.broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = "com.torvalin.djngelaburlangit.broadcast.ERROR";

    /**
     * Read with a default of -1, which play treats as an invalid index and so starts at position 0
     * of the order of play.
     */
    static final String EXTRA_TRACK_INDEX = "com.torvalin.djngelaburlangit.extra.TRACK_INDEX";

    /** The number of tracks that failed in a row */
    int errorCount;

    private Playlist playlist;
    private MediaPlayer player;
    private State state = State.Stopped;
    /**
     * True only between onPrepared and the next releasePlayer; it guards the calls that need a
     * prepared player.
     */
    private boolean prepared;
    private boolean cachingEnabled;
    /**
     * The item last handed to play; ACTION_PLAY compares it by reference to tell a resume from a
     * restart.
     */
    private AudioItem currentItem;
    private LocalBroadcastManager broadcastManager;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent matches no branch and just returns START_NOT_STICKY.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            // Paused on index 2, PLAY with index 2 resumes where it stopped, while PLAY with index
            // 3 goes through play(3) and starts that track from its beginning.
            if (state == State.Paused && playlist != null && playlist.get(index) == currentItem)
                resume();
            else
                play(index);
        }
        else if (ACTION_PAUSE.equals(action)) {
            pause();
        }
        else if (ACTION_STOP.equals(action)) {
            stop();
        }
        else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null) {
                // Wraps from the first position of the order of play to the last.
                playlist.previous();
                play(playlist.getCurrentIndex());
            }
        }
        else if (ACTION_NEXT.equals(action)) {
            // With MANUAL the playlist wraps from the last track to the first whatever the repeat
            // mode, so this fails only on an empty playlist.
            if (playlist != null && playlist.next(Playlist.Advance.MANUAL))
                play(playlist.getCurrentIndex());
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        super.onDestroy();
    }

    String getPlayAction() {
        return ACTION_PLAY;
    }

    String getPauseAction() {
        return ACTION_PAUSE;
    }

    String getStopAction() {
        return ACTION_STOP;
    }

    String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    String getNextAction() {
        return ACTION_NEXT;
    }

    Playlist getPlaylist() {
        return playlist;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    void setCachingEnabled(boolean enabled) {
        cachingEnabled = enabled;
    }

    State getState() {
        return state;
    }

    boolean isPrepared() {
        return prepared;
    }

    boolean isPlaying() {
        return state == State.Playing;
    }

    boolean isPaused() {
        return state == State.Paused;
    }

    boolean isStopped() {
        return state == State.Stopped;
    }

    /** @return Whether the current track is played from a server */
    boolean isStreaming() {
        return currentItem != null && currentItem.isRemote();
    }

    AudioItem getCurrentItem() {
        return currentItem;
    }

    String getNowPlayingText() {
        return currentItem != null ? currentItem.title : "";
    }

    /** @return The position in the current track in ms, -1 when it is not prepared */
    int getCurrentPosition() {
        // With prepared false the player may be null or still preparing, so -1 is returned without
        // touching it.
        return prepared ? player.getCurrentPosition() : -1;
    }

    /** @return The duration of the current track in ms, -1 when it is not prepared */
    int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    void seekTo(int position) {
        // The broadcast carries the requested position, not one read back from the player.
        if (prepared) {
            player.seekTo(position);
            Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
            intent.putExtra("com.torvalin.djngelaburlangit.extra.SEEK_POSITION", position);
            broadcastManager.sendBroadcast(intent);
        }
    }

    Playlist.RepeatMode getRepeatMode() {
        // Without a playlist the defaults match a freshly built playlist's modes.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null)
            playlist.repeatMode = repeatMode;
    }

    Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /** Plays the track at the index of the playlist, the first of the order of play when the index is not valid */
    private void play(int index) {
        if (playlist == null || playlist.size() == 0)
            return;
        // An invalid index such as -1 goes to position 0, which when shuffling is
        // shuffleOrder.get(0) rather than index 0.
        if (playlist.isValidIndex(index))
            playlist.setCurrentIndex(index);
        else
            playlist.setCurrentPosition(0);
        currentItem = playlist.getCurrent();
        // Keeps a single player alive and clears prepared before the new track starts preparing.
        releasePlayer();
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        // State, track and text broadcasts go out before the data source is set, so screens show
        // the new track even if it then fails.
        setState(State.Preparing);
        broadcastManager.sendBroadcast(new Intent(BROADCAST_TRACK_CHANGED));
        Intent textIntent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        textIntent.putExtra("com.torvalin.djngelaburlangit.extra.NOW_PLAYING_TEXT", getNowPlayingText());
        broadcastManager.sendBroadcast(textIntent);
        try {
            if (currentItem.isAsset()) {
                String folder = playlist.folder;
                // With folder "songs" and uri "a.mp3" this opens "songs/a.mp3"; a null or empty
                // folder opens the uri alone. The descriptor is closed once setDataSource has
                // taken it.
                try (AssetFileDescriptor descriptor = getAssets().openFd(
                        folder != null && folder.length() > 0 ? folder + "/" + currentItem.uri : currentItem.uri)) {
                    player.setDataSource(descriptor);
                }
            }
            else {
                player.setDataSource(currentItem.uri);
            }
            // Returns at once; onPrepared or onError follows later on the player's callback.
            player.prepareAsync();
        }
        catch (Exception e) {
            // onTrackFailed may call play again, so one failing call can move through several
            // tracks.
            onTrackFailed(e.getMessage());
        }
    }

    private void pause() {
        // Preparing, Paused and Stopped are left as they are.
        if (state == State.Playing) {
            player.pause();
            setState(State.Paused);
        }
    }

    private void resume() {
        // Reached only when state is Paused, which pause sets on a live player.
        player.start();
        setState(State.Playing);
    }

    private void stop() {
        releasePlayer();
        setState(State.Stopped);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
    }

    private void setState(State newState) {
        // The playlist keeps its own copy of the state, so a holder of the playlist sees it
        // without this service.
        state = newState;
        if (playlist != null)
            playlist.playerState = newState;
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra("com.torvalin.djngelaburlangit.extra.STATE", newState.name());
        intent.putExtra("com.torvalin.djngelaburlangit.extra.PLAYER_TYPE", 0);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Reports a track that could not be played, then skips it while tracks remain untried, else stops
     * and reports it after stopping, so that the error stays on the screen
     */
    private void onTrackFailed(String message) {
        // With 3 tracks that all fail, errors 1 and 2 skip ahead and error 3 is not below 3, so it
        // stops; onPrepared resets the count, keeping it to failures in a row.
        errorCount++;
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra("com.torvalin.djngelaburlangit.extra.ERROR_MESSAGE", message);
        if (errorCount < playlist.size() && playlist.next(Playlist.Advance.MANUAL)) {
            // Sent before play so the error comes before the next track's broadcasts.
            broadcastManager.sendBroadcast(intent);
            play(playlist.getCurrentIndex());
        }
        else {
            stop();
            broadcastManager.sendBroadcast(intent);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        prepared = true;
        // A track that prepares ends the run of failures.
        errorCount = 0;
        mediaPlayer.start();
        setState(State.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // AUTOMATIC keeps the current index under ONE_TRACK, returns false after the last track
        // under OFF, and wraps to the first under ALL_TRACKS.
        if (playlist != null && playlist.next(Playlist.Advance.AUTOMATIC))
            play(playlist.getCurrentIndex());
        else
            stop();
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        onTrackFailed("Unable to play the track (" + what + ", " + extra + ")");
        // Returning true marks the error as handled, so MediaPlayer does not call onCompletion
        // after it.
        return true;
    }
}
