/*
 * Robolectric tests that start the Audio571737 screen through ScreenHost and check its first state
 * and its share actions. The helpers text, row and sharedText read a TextView, build one list row
 * through the adapter, and take the next started activity, asserting it is a plain-text
 * ACTION_SEND before returning its extra text. The share test relies on order: it shares from the
 * options menu, then from a row's context menu, then after a track is played, and each share takes
 * the next started intent in turn.
 */
package com.torvalin.djngelaburlangit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartScreenTest {

    static String text(Audio571737 screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Passing null as the convert view makes the adapter build a new row instead of reusing one,
     * so a row can be read without the list being laid out.
     */
    static View row(Audio571737 screen, int index) {
        ListView list = screen.findViewById(R.id.recycler);
        return list.getAdapter().getView(index, null, list);
    }

    static String sharedText(Audio571737 screen) {
        // getNextStartedActivity removes the intent it returns, so each call sees the share
        // started after the previous one; if nothing was started it returns null and the action
        // check throws.
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals("text/plain", intent.getType());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void startShowsTitleTracksAndIdleControls() {
        ScreenHost host = new ScreenHost();
        // The two modes are committed before the screen starts, so the screen's first state
        // reflects shuffle on and repeat off; commit writes them at once.
        host.app.getSharedPreferences("com.torvalin.djngelaburlangit.AudioActivity", 0).edit()
                .putString("PLAYLIST_MODE", "SHUFFLE").putString("REPEAT_MODE", "OFF").commit();
        Audio571737 screen = host.startScreen().get();

        assertEquals(screen.getString(R.string.Audio571737_activity_title), screen.getTitle().toString());
        ListView list = screen.findViewById(R.id.recycler);
        String[] titles = screen.getResources().getStringArray(R.array.Audio571737_track_titles);
        // The adapter count must equal the array length, and each row's text1 must show the title
        // at the same index.
        assertEquals(titles.length, list.getAdapter().getCount());
        for (int index = 0; index < titles.length; index++)
            assertEquals(titles[index], ((TextView) row(screen, index).findViewById(android.R.id.text1)).getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(screen.getString(R.string.no_track), text(screen, R.id.track_title));
        assertEquals("0:00", text(screen, R.id.time_current));
        assertEquals("0:00", text(screen, R.id.time_total));
        assertFalse(((SeekBar) screen.findViewById(R.id.seekbar)).isEnabled());
        ImageView play = screen.findViewById(R.id.play);
        ImageView shuffle = screen.findViewById(R.id.indicator_shuffle);
        ImageView repeat = screen.findViewById(R.id.indicator_repeat);
        // With shuffle on, its indicator gets the same color filter as the play button; with
        // repeat off, its indicator gets a different one.
        assertEquals(play.getColorFilter(), shuffle.getColorFilter());
        assertNotEquals(play.getColorFilter(), repeat.getColorFilter());
    }

    @Test
    public void shareSendsTheListeningToText() throws Exception {
        ScreenHost host = new ScreenHost();
        host.registerTracks(2000, "morning_bell.wav");
        Audio571737 screen = host.startScreen().get();

        shadowOf(screen).clickMenuItem(R.id.share);
        // Before anything plays, the menu share puts the activity title into the listening_to
        // string.
        assertEquals(screen.getString(R.string.listening_to, screen.getString(R.string.Audio571737_activity_title)),
                sharedText(screen));

        // A context menu is built by hand from row 1 and the item with group id 4 is picked from
        // it; sharing from there names that row's track, River Hum, not the screen title.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(screen, 1).createContextMenu(menu);
        MenuItem shareItem = null;
        for (int index = 0; index < menu.size(); index++) {
            if (menu.getItem(index).getGroupId() == 4)
                shareItem = menu.getItem(index);
        }
        screen.onContextItemSelected(shareItem);
        assertEquals("Listening to River Hum", sharedText(screen));

        // Clicking row 0 and then letting the host run its started services puts Morning Bell in
        // play, so the menu share now names it instead of the title.
        row(screen, 0).performClick();
        host.runStartedServices();
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Morning Bell", sharedText(screen));
    }
}
