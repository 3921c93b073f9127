/*
 * Drives the Audio571737 screen against the AudioService that ScreenHost binds, and checks the
 * shuffle and repeat modes. Clicking an indicator or a menu item stores the mode in shared
 * preferences and shows a toast. It also tints the indicator like the play button and changes what
 * the service plays when a track ends. Every test registers three 2000 ms tracks, so one
 * playToTheEnd call moves playback past exactly one track end. The tests read the service's
 * Playlist directly and overwrite its shuffle order so the played sequence is fixed.
 */
package com.torvalin.djngelaburlangit;

import static com.torvalin.djngelaburlangit.StartScreenTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlayModesTest {
    private ScreenHost host;
    private Audio571737 screen;
    private SharedPreferences preferences;

    @Before
    public void startScreen() throws Exception {
        host = new ScreenHost();
        // All three assets last 2000 ms, and playToTheEnd's 2100 ms step depends on that length.
        host.registerTracks(2000, "morning_bell.wav", "river_hum.wav", "evening_chime.wav");
        screen = host.startScreen().get();
        // The preferences file is named after the activity class, and mode 0 is MODE_PRIVATE. Both
        // tests read PLAYLIST_MODE and REPEAT_MODE from it.
        preferences = host.app.getSharedPreferences("com.torvalin.djngelaburlangit.AudioActivity", 0);
    }

    /** Plays on to the end of the current track */
    private void playToTheEnd() {
        // 2100 ms is 100 ms past the 2000 ms track length, so the player's completion fires.
        // runStartedServices then hands the service any intent sent in response to that
        // completion.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        host.runStartedServices();
    }

    private static int colorOf(Audio571737 screen, int id) {
        // Views count as the same colour when the hashCode of their color filters is equal.
        return ((ImageView) screen.findViewById(id)).getColorFilter().hashCode();
    }

    @Test
    public void playWithNoTrackShufflesThroughEveryTrackOnceInShuffleOrder() {
        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("SHUFFLE", preferences.getString("PLAYLIST_MODE", null));
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(colorOf(screen, R.id.play), colorOf(screen, R.id.indicator_shuffle));
        Playlist playlist = host.service.getPlaylist();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist.shuffleMode);

        // Only checks that all three indices are present, because the shuffled order itself is
        // random.
        assertTrue(playlist.shuffleOrder.containsAll(Arrays.asList(0, 1, 2)));

        List<Integer> order = Arrays.asList(1, 2, 0);
        // Replaces the random order with 1, 2, 0 so the played sequence can be compared exactly on
        // the line that checks played.
        playlist.shuffleOrder = new ArrayList<>(order);
        screen.findViewById(R.id.play).performClick();
        host.runStartedServices();
        List<Integer> played = new ArrayList<>();
        // With repeat off, the service stops after the last track in the shuffle order, which ends
        // the loop. Each pass records one track.
        while (host.service.isPlaying()) {
            played.add(playlist.getCurrentIndex());
            playToTheEnd();
        }
        assertEquals(order, played);
        assertEquals(AudioService.State.Stopped, host.service.getState());
    }

    @Test
    public void repeatModesAreSavedRestoredAndAppliedAtTheEnd() {
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("ONE_TRACK", preferences.getString("REPEAT_MODE", null));
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        // Row 2 is the third track. With ONE_TRACK set, reaching its end keeps index 2 and
        // playback continues.
        row(screen, 2).performClick();
        host.runStartedServices();
        playToTheEnd();
        assertEquals(2, host.service.getPlaylist().getCurrentIndex());
        assertTrue(host.service.isPlaying());

        // Switching to ALL_TRACKS while the last track plays makes its end wrap round to index 0.
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        assertEquals("ALL_TRACKS", preferences.getString("REPEAT_MODE", null));
        playToTheEnd();
        assertEquals(0, host.service.getPlaylist().getCurrentIndex());
        assertTrue(host.service.isPlaying());

        // A second indicator click moves the mode on from ALL_TRACKS to OFF, so the third track's
        // end stops the service.
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("OFF", preferences.getString("REPEAT_MODE", null));
        row(screen, 2).performClick();
        host.runStartedServices();
        playToTheEnd();
        assertEquals(AudioService.State.Stopped, host.service.getState());

        shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
        // A fresh ScreenHost and screen must read the saved ONE_TRACK mode back from preferences
        // and show it both in the menu check and in the indicator tint.
        Audio571737 restarted = new ScreenHost().startScreen().get();
        assertTrue(shadowOf(restarted).getOptionsMenu().findItem(R.id.repeat_mode_single).isChecked());
        assertEquals(colorOf(restarted, R.id.play), colorOf(restarted, R.id.indicator_repeat));
    }
}
