package com.torvalin.djngelaburlangit;

import static com.torvalin.djngelaburlangit.StartScreenTest.row;
import static com.torvalin.djngelaburlangit.StartScreenTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private ScreenHost host;
    private Audio571737 screen;

    @Before
    public void startScreen() throws Exception {
        host = new ScreenHost();
        // 125000 ms per track, shown as 2:05.
        host.registerTracks(125000, "morning_bell.wav", "river_hum.wav", "evening_chime.wav");
        screen = host.startScreen().get();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        host.runStartedServices();
    }

    private void assertPlaying(int index, String title) {
        assertEquals(AudioService.State.Playing, host.service.getState());
        assertEquals(index, host.service.getPlaylist().getCurrentIndex());
        assertEquals(title, text(screen, R.id.track_title));
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void tappingARowPlaysItsTrack() {
        row(screen, 1).performClick();
        host.runStartedServices();
        assertPlaying(1, "River Hum");
        assertEquals("2:05", text(screen, R.id.time_total));
        assertTrue(((SeekBar) screen.findViewById(R.id.seekbar)).isEnabled());
    }

    @Test
    public void pauseBlinksPlayResumesAnotherRowPlaysAndStopFromTheMenu() {
        row(screen, 0).performClick();
        host.runStartedServices();
        click(R.id.pause);
        assertEquals(AudioService.State.Paused, host.service.getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        View time = screen.findViewById(R.id.time_current);
        // While paused, the current time blinks in 500 ms halves: hidden after the first, shown
        // after the second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, time.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, time.getVisibility());

        click(R.id.play);
        assertPlaying(0, "Morning Bell");

        click(R.id.pause);
        row(screen, 2).performClick();
        host.runStartedServices();
        assertPlaying(2, "Evening Chime");

        shadowOf(screen).clickMenuItem(R.id.stop);
        host.runStartedServices();
        assertEquals(AudioService.State.Stopped, host.service.getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals("0:00", text(screen, R.id.time_current));
        assertEquals("", text(screen, R.id.track_title));
    }

    @Test
    public void nextAndPreviousMoveThroughThePlaylist() {
        row(screen, 0).performClick();
        host.runStartedServices();
        click(R.id.next);
        assertPlaying(1, "River Hum");
        click(R.id.prev);
        assertPlaying(0, "Morning Bell");
        // Previous from the first row wraps to the last.
        click(R.id.prev);
        assertPlaying(2, "Evening Chime");

        Playlist playlist = host.service.getPlaylist();
        // With the service's playlist cleared, next and prev still move and wrap this Playlist
        // object: 2 to 0, then 0 to 2.
        host.service.setPlaylist(null);
        click(R.id.next);
        assertEquals(0, playlist.getCurrentIndex());
        click(R.id.prev);
        assertEquals(2, playlist.getCurrentIndex());
        assertEquals("Evening Chime", host.service.getNowPlayingText());
    }

    @Test
    public void seekBarSeeksTheService() {
        row(screen, 2).performClick();
        host.runStartedServices();
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // fromUser is true, as in a drag. 61000 ms shows as 1:01.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 61000, true);
        ScreenHost.idle();
        assertEquals(61000, host.service.getCurrentPosition());
        assertEquals("1:01", text(screen, R.id.time_current));
    }

    private void failTrack(String file) throws Exception {
        try (AssetFileDescriptor descriptor = host.app.getAssets().openFd(file)) {
            // The player throws for this asset's data source, as it would for an unreadable file.
            ShadowMediaPlayer.addException(DataSource.toDataSource(descriptor), new IOException("unreadable"));
        }
    }

    @Test
    public void failingTracksAreSkippedThenTheServiceStops() throws Exception {
        failTrack("river_hum.wav");
        row(screen, 1).performClick();
        host.runStartedServices();
        // The failing row is skipped to the next one, and errorCount is back to 0 once a track
        // plays.
        assertPlaying(2, "Evening Chime");
        assertEquals(0, host.service.errorCount);

        failTrack("morning_bell.wav");
        failTrack("evening_chime.wav");
        row(screen, 0).performClick();
        host.runStartedServices();
        assertEquals(AudioService.State.Stopped, host.service.getState());
        // Every track fails, one error each, and the service stops instead of looping. The error
        // message replaces the title.
        assertEquals(3, host.service.errorCount);
        assertEquals("unreadable", text(screen, R.id.track_title));
    }
}
