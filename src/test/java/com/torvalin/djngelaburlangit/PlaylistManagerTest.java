/*
 * Runs Audio571737_PlaylistManager as a started service for each action (LOAD, SAVE or EXPAND) on
 * a JSON file, then checks the last local broadcast it sent. The manager keeps its playlist,
 * status and counters in static fields. For that reason listen resets them before every test, and
 * the tests call clearManager between a save and a load to act as a fresh process. The expand
 * tests feed track arrays through ArrayManager and serve m3u and pls lists from a local HTTP
 * server to check that list entries take the place of their track. The last two tests check that a
 * screen started during a load, or recreated, shows every track.
 */
package com.torvalin.djngelaburlangit;

import static com.torvalin.djngelaburlangit.Audio571737_PlaylistManager.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Sent as EXTRA_FILENAME with every action. The tests find the written file with
     * getFileStreamPath.
     */
    private static final String FILE = "Audio571737_playlist.json";
    /**
     * Prefix shared by the manager's actions (P + "action.") and its broadcasts (P +
     * "broadcast.").
     */
    private static final String P = "com.torvalin.djngelaburlangit.Audio571737.PlaylistManager.";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receiver registered in listen, in arrival order. run removes the newest entry.
     */
    private final List<Intent> received = new ArrayList<>();

    /** The manager with its track arrays given by the test instead of the app's resources */
    public static class ArrayManager extends Audio571737_PlaylistManager {
        /**
         * Static because Robolectric builds the service instance from its class, so the test
         * reaches it only through shared state. The map is keyed by the EXTRA_*_RES_ID names, as
         * setArrays shows.
         */
        static final Map<String, String[]> ARRAYS = new HashMap<>();

        @Override
        String[] getStringArray(Intent intent, String extra) {
            // Returns the array the test stored under the extra's name, or null if none was set.
            return ARRAYS.get(extra);
        }
    }

    @Before
    public void listen() {
        // Runs first because the earlier tests leave the manager's static playlist and counters
        // behind.
        clearManager();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"})
            filter.addAction(P + "broadcast." + name);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    /** The manager's static state as in a fresh process */
    private static void clearManager() {
        setPlaylist(null);
        // Resets status to null and the two pending counters to 0.
        for (String field : new String[] {"status", "loadsPending", "expandsPending"})
            ReflectionHelpers.setStaticField(Audio571737_PlaylistManager.class, field, field.equals("status") ? null : 0);
    }

    private Intent intent(String action) {
        return new Intent(P + "action." + action).putExtra(EXTRA_FILENAME, FILE);
    }

    private static Looper looperOf(ServiceController<?> controller) {
        // Reads the service's private mServiceLooper field, the looper its started work is queued
        // on.
        return ReflectionHelpers.getField(controller.get(), "mServiceLooper");
    }

    /** Runs the manager as Android runs a started service; @return its broadcast */
    private Intent run(Class<? extends Audio571737_PlaylistManager> cls, Intent intent) {
        // startCommand only queues the work. Idling the service looper runs it, and idling the
        // main looper then delivers the broadcast. The removal throws if nothing was broadcast.
        ServiceController<? extends Audio571737_PlaylistManager> controller = Robolectric.buildService(cls, intent).create();
        controller.startCommand(0, 1);
        shadowOf(looperOf(controller)).idle();
        ScreenHost.idle();
        return received.remove(received.size() - 1);
    }

    private Intent run(Intent intent) {
        return run(Audio571737_PlaylistManager.class, intent);
    }

    /**
     * Builds the playlist from the app's resource arrays, with the id and owner class that a saved
     * file should carry. Its fourth array, the track types, is left empty.
     */
    private static Playlist appPlaylist(Context context) {
        Playlist.Builder builder = new Playlist.Builder(context);
        builder.id = "Audio571737/playlist_0";
        builder.ownerClassName = Audio571737.class.getName();
        Resources res = context.getResources();
        return builder.setTracks(res.getStringArray(R.array.Audio571737_track_files),
                res.getStringArray(R.array.Audio571737_track_titles),
                res.getStringArray(R.array.Audio571737_track_descriptions), new String[0]).build();
    }

    @Test
    public void expandSavesAndLoadInFreshProcessGivesSameTracks() {
        Playlist template = appPlaylist(app);
        List<AudioItem> appTracks = new ArrayList<>(template.items);
        // Emptying the items makes the expand fill the playlist from the resource arrays given in
        // the intent.
        template.items.clear();
        setPlaylist(template);
        // EXTRA_SAVE_AFTER_EXPANDING also makes the expand write the file, which the check on
        // getFileStreamPath confirms.
        Intent expand = intent("EXPAND").putExtra(EXTRA_SAVE_AFTER_EXPANDING, true)
                .putExtra(EXTRA_FILES_RES_ID, R.array.Audio571737_track_files)
                .putExtra(EXTRA_TITLES_RES_ID, R.array.Audio571737_track_titles)
                .putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio571737_track_descriptions)
                .putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.Audio571737_track_types);
        assertEquals(P + "broadcast.PLAYLIST_EXPANDED", run(expand).getAction());
        assertEquals(appTracks, getPlaylist().items);
        assertTrue(app.getFileStreamPath(FILE).exists());

        // Clearing before the load proves that the tracks and id come from the file and not from
        // memory.
        clearManager();
        assertEquals(P + "broadcast.PLAYLIST_LOADED",
                run(intent("LOAD").putExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L)).getAction());
        assertEquals(appTracks, getPlaylist().items);
        assertEquals("Audio571737/playlist_0", getPlaylist().id);
    }

    @Test
    public void loadOfMissingOrTooOldFileIsNotLoaded() {
        // No file exists yet, so even a load with no age limit reports PLAYLIST_NOT_LOADED.
        assertEquals(P + "broadcast.PLAYLIST_NOT_LOADED", run(intent("LOAD")).getAction());

        setPlaylist(appPlaylist(app));
        run(intent("SAVE"));
        // Backdates the file by two days, past the one-day limit of the next load, which must then
        // leave the playlist null.
        app.getFileStreamPath(FILE).setLastModified(System.currentTimeMillis() - 2 * 86400000L);
        clearManager();
        Intent load = intent("LOAD").putExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
        assertEquals(P + "broadcast.PLAYLIST_NOT_LOADED", run(load).getAction());
        assertNull(getPlaylist());
        // 0: any age
        assertEquals(P + "broadcast.PLAYLIST_LOADED", run(createLoadIntent(app, FILE)).getAction());
    }

    @Test
    public void saveWritesEveryFieldOrReportsItsError() {
        // Gives every saved field a value different from the builder's, so that the round trip
        // checks each field.
        Playlist playlist = appPlaylist(app);
        playlist.name = "Bells";
        playlist.url = "http://bells.test/list";
        playlist.folder = "sounds";
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.setCurrentIndex(1);
        AudioItem item = playlist.items.get(2);
        item.artist = "Ringers";
        item.album = "Dusk";
        item.year = "2024";
        item.type = AudioItem.Type.LIVE_STREAM;
        setPlaylist(playlist);
        assertEquals(P + "broadcast.PLAYLIST_SAVED", run(intent("SAVE")).getAction());

        clearManager();
        run(intent("LOAD"));
        Playlist loaded = getPlaylist();
        // activityClassName and refreshMode keep whatever the builder set, and must still survive
        // the save and load.
        assertEquals(Arrays.asList(playlist.name, playlist.id, playlist.url, playlist.folder, playlist.activityClassName),
                Arrays.asList(loaded.name, loaded.id, loaded.url, loaded.folder, loaded.activityClassName));
        assertEquals(Arrays.asList(playlist.shuffleMode, playlist.repeatMode, playlist.refreshMode, 1),
                Arrays.asList(loaded.shuffleMode, loaded.repeatMode, loaded.refreshMode, loaded.getCurrentIndex()));
        assertEquals(playlist.items, loaded.items);

        // With no playlist to write, SAVE broadcasts ERROR carrying status ERROR_SAVING.
        setPlaylist(null);
        Intent error = run(intent("SAVE"));
        assertEquals(P + "broadcast.ERROR", error.getAction());
        assertEquals("ERROR_SAVING", error.getStringExtra(EXTRA_STATUS));
    }

    @Test
    public void playlistTracksAreReplacedByTheirEntriesOrExpandFails() throws Exception {
        // Port 0 lets the system choose a free port, which is read back for base.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The m3u has an EXTINF entry with length -1 and title, a blank line, and a relative path.
        // The expected list shows the path resolved against the list's folder, giving
        // base/lists/music/two.mp3, typed AUDIO and keeping the track title Radio.
        serve(server, "/lists/radio.m3u", "#EXTM3U\n#EXTINF:-1,Radio One\nhttp://radio.test/one\n\nmusic/two.mp3\n");
        // The second pls entry has no title or length, so it keeps the track's title More and is
        // typed AUDIO. The first, with Length1=-1, becomes a titled LIVE_STREAM.
        serve(server, "/radio.pls", "[playlist]\nFile1=http://radio.test/three\nTitle1=Three\nLength1=-1\n"
                + "File2=http://radio.test/four\nNumberOfEntries=2\n");
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Keeps the silent handler blocked until the finally block releases it.
        CountDownLatch silent = new CountDownLatch(1);
        try {
            setPlaylist(appPlaylist(app));
            // A plain asset track followed by an m3u and a pls track. The types array gives each
            // track's kind.
            setArrays(new String[] {"morning_bell.wav", base + "/lists/radio.m3u", base + "/radio.pls"},
                    new String[] {"Bell", "Radio", "More"}, new String[] {"audio", "m3u", "pls"});
            assertEquals(P + "broadcast.PLAYLIST_EXPANDED", run(ArrayManager.class, intent("EXPAND")).getAction());
            List<String> entries = new ArrayList<>();
            for (AudioItem item : getPlaylist().items)
                entries.add(item.uri + " " + item.title + " " + item.type);
            // The plain track is unchanged, and each list track is replaced in place by its
            // entries, in list order.
            assertEquals(Arrays.asList("morning_bell.wav Bell AUDIO", "http://radio.test/one Radio One LIVE_STREAM",
                    base + "/lists/music/two.mp3 Radio AUDIO", "http://radio.test/three Three LIVE_STREAM",
                    "http://radio.test/four More AUDIO"), entries);

            // No context serves /gone.m3u, so the server answers 404 and the whole expand fails.
            setArrays(new String[] {"morning_bell.wav", base + "/gone.m3u"}, new String[] {"Bell", "Gone"},
                    new String[] {"audio", "m3u"});
            Intent error = run(ArrayManager.class, intent("EXPAND"));
            assertEquals(P + "broadcast.ERROR", error.getAction());
            assertEquals("ERROR_EXPANDING", error.getStringExtra(EXTRA_STATUS));
            // After the failure the status stays ERROR_EXPANDING and the manager no longer reports
            // itself busy.
            assertEquals(PlaylistStatus.ERROR_EXPANDING, getStatus(app));
            assertFalse(isBusy(app));

            // a server that takes the request and sends nothing fails the expand instead of holding the worker
            server.createContext("/silent.m3u", exchange -> {
                try {
                    silent.await(60, TimeUnit.SECONDS);
                }
                catch (InterruptedException e) {
                    // end of the test
                }
                exchange.close();
            });
            setArrays(new String[] {base + "/silent.m3u"}, new String[] {"Silent"}, new String[] {"m3u"});
            long start = System.currentTimeMillis();
            assertEquals("ERROR_EXPANDING", run(ArrayManager.class, intent("EXPAND")).getStringExtra(EXTRA_STATUS));
            // Must finish within 30 s while the handler waits up to 60 s, so the manager has to
            // give up on the request by itself.
            assertTrue(System.currentTimeMillis() - start < 30000);
        }
        finally {
            // Releases the blocked handler thread before the server is stopped.
            silent.countDown();
            server.stop(0);
        }
    }

    private static void serve(HttpServer server, String path, String body) {
        server.createContext(path, exchange -> {
            byte[] bytes = body.getBytes("UTF-8");
            // Sends a fixed Content-Length equal to the UTF-8 byte count of the body.
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
    }

    private static void setArrays(String[] files, String[] titles, String[] types) {
        ArrayManager.ARRAYS.put(EXTRA_FILES_RES_ID, files);
        ArrayManager.ARRAYS.put(EXTRA_TITLES_RES_ID, titles);
        // Descriptions are always an empty array in these tests.
        ArrayManager.ARRAYS.put(EXTRA_DESCRIPTIONS_RES_ID, new String[0]);
        ArrayManager.ARRAYS.put(EXTRA_TRACK_TYPES_RES_ID, types);
    }

    @Test
    public void screenCreatedWhileLoadingWaitsForTheLoadedPlaylist() {
        setPlaylist(appPlaylist(app));
        run(intent("SAVE"));
        // Pausing the service looper lets startCommand queue the LOAD without running it, so the
        // test can observe the manager mid-load.
        ServiceController<Audio571737_PlaylistManager> controller =
                Robolectric.buildService(Audio571737_PlaylistManager.class, intent("LOAD")).create();
        shadowOf(looperOf(controller)).pause();
        controller.startCommand(0, 1);
        assertTrue(isInitialized(app));
        assertTrue(isBusy(app));
        assertFalse(isExpanding(app));
        assertEquals(PlaylistStatus.LOADING, getStatus(app));

        // The screen starts while the load is still queued.
        Audio571737 screen = new ScreenHost().startScreen().get();
        ListView list = screen.findViewById(R.id.recycler);
        // Until the load finishes, the list has no adapter or an empty one.
        assertTrue(list.getAdapter() == null || list.getAdapter().getCount() == 0);
        // Running the load and then the main looper delivers PLAYLIST_LOADED, after which the
        // screen must list all three app tracks.
        shadowOf(looperOf(controller)).idle();
        ScreenHost.idle();
        assertEquals(3, list.getAdapter().getCount());
        assertFalse(isInitialized(app));
        assertEquals(PlaylistStatus.LOADED, getStatus(app));
    }

    @Test
    public void recreatedScreenStillShowsEveryTrack() {
        ScreenHost host = new ScreenHost();
        ActivityController<Audio571737> controller = host.startScreen();
        // recreate destroys and rebuilds the activity, and the new instance must fill its list
        // again.
        controller.recreate();
        ScreenHost.idle();
        ListView list = controller.get().findViewById(R.id.recycler);
        String[] titles = app.getResources().getStringArray(R.array.Audio571737_track_titles);
        assertEquals(titles.length, list.getAdapter().getCount());
        for (int index = 0; index < titles.length; index++) {
            // Each row's android.R.id.text1 must hold the resource title at the same position.
            TextView title = list.getAdapter().getView(index, null, list).findViewById(android.R.id.text1);
            assertEquals(titles[index], title.getText().toString());
        }
    }
}
