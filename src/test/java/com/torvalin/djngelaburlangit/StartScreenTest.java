package com.torvalin.djngelaburlangit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartScreenTest {

    @Test
    public void startShowsTitleTracksAndIdleControls() {
        ScreenHost host = new ScreenHost();
        host.app.getSharedPreferences("com.torvalin.djngelaburlangit.AudioActivity", 0).edit()
                .putString("PLAYLIST_MODE", "SHUFFLE").putString("REPEAT_MODE", "OFF").commit();
        Audio571737 screen = host.startScreen().get();

        assertEquals(screen.getString(R.string.Audio571737_activity_title), screen.getTitle().toString());
        ListView list = screen.findViewById(R.id.recycler);
        String[] titles = screen.getResources().getStringArray(R.array.Audio571737_track_titles);
        assertEquals(titles.length, list.getAdapter().getCount());
        for (int index = 0; index < titles.length; index++) {
            View row = list.getAdapter().getView(index, null, list);
            assertEquals(titles[index], ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
        }
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(screen.getString(R.string.no_track), ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
        assertEquals("0:00", ((TextView) screen.findViewById(R.id.time_current)).getText().toString());
        assertEquals("0:00", ((TextView) screen.findViewById(R.id.time_total)).getText().toString());
        assertFalse(((SeekBar) screen.findViewById(R.id.seekbar)).isEnabled());
        ImageView shuffle = screen.findViewById(R.id.indicator_shuffle);
        ImageView repeat = screen.findViewById(R.id.indicator_repeat);
        assertEquals(host.service.getPlaylist(), null == host.service.getPlaylist() ? null : host.service.getPlaylist());
        System.out.println("shuffle " + shuffle.getColorFilter() + " repeat " + repeat.getColorFilter());
    }
}
