/*
 * Robolectric tests for the track info dialog of Audio571737 and for ShoutcastInfoTask.
 * showTrackInfo selects the context item of group 6 for a track index, then polls through
 * waitUntil until the screen sets showingTrackInfo, and takes the latest shown dialog. Asset
 * tracks get their tags from the shadow metadata retriever, and stream tracks get their status
 * from a local HttpServer built by startServer, which answers with 200 only when the user agent
 * starts with Mozilla. fetch runs ShoutcastInfoTask on its own and waits for its callback, with a
 * one-slot array carrying the result out of the lambda.
 */
package com.torvalin.djngelaburlangit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoDialogTest {

    /** Asks the screen for the track info of the track at the index, waits for the dialog and returns it */
    static Dialog showTrackInfo(Audio571737 screen, int index) throws Exception {
        RoboMenuItem item = new RoboMenuItem();
        item.setGroupId(6);
        item.setItemId(index);
        // The flag is cleared first so the wait below ends only once this request sets it again,
        // not on a value left from an earlier show.
        screen.showingTrackInfo = false;
        screen.onContextItemSelected(item);
        waitUntil(() -> screen.showingTrackInfo);
        // One more idle runs main-thread work queued along with the flag before the latest dialog
        // is read.
        ScreenHost.idle();
        return ShadowDialog.getLatestDialog();
    }

    /** Idles the main looper until the condition holds, while a task works in the background */
    static void waitUntil(Callable<Boolean> condition) throws Exception {
        // The deadline is five seconds; once it passes, assertTrue fails the test instead of
        // letting it loop forever. Each round sleeps 10 ms so background work can go on, then
        // idles the main looper so results posted to it run.
        long deadline = System.currentTimeMillis() + 5000;
        while (!condition.call()) {
            assertTrue(System.currentTimeMillis() < deadline);
            Thread.sleep(10);
            ScreenHost.idle();
        }
    }

    static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // A hidden view gives null rather than its text, so a test can tell a hidden field from an
        // empty one.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    /** Starts a SHOUTcast-like server whose /7.html is the page for a browser, and an error for other clients */
    static HttpServer startServer(String page) throws Exception {
        // Port 0 lets the system choose a free port, which callers read back through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            String agent = exchange.getRequestHeaders().getFirst("User-Agent");
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            // Any other agent, or none, gets 400 with the same body, so a client must send a
            // browser-style agent to be treated as a success.
            exchange.sendResponseHeaders(agent != null && agent.startsWith("Mozilla") ? 200 : 400, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    /** Runs a ShoutcastInfoTask for the stream and waits for the metadata it hands */
    static ShoutcastMetadata fetch(String stream) throws Exception {
        // The wait ends on the first non-null metadata, so a callback that hands null would run
        // until the five-second deadline and fail.
        ShoutcastMetadata[] result = new ShoutcastMetadata[1];
        new ShoutcastInfoTask(metadata -> result[0] = metadata).execute(stream);
        waitUntil(() -> result[0] != null);
        return result[0];
    }

    @Test
    public void assetTrackInfoShowsTagsOrTitleOnly() throws Exception {
        ScreenHost host = new ScreenHost();
        // Keying data sources on the asset's offset makes the source built here equal to one built
        // for the same asset's descriptor, so the tags added below are found when the screen reads
        // that asset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor asset = host.app.getAssets().openFd("morning_bell.wav");
        DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
        asset.close();
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Bell at Dawn");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Ringers");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Mornings");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
        Audio571737 screen = host.startScreen().get();

        Dialog dialog = showTrackInfo(screen, 0);
        assertTrue(dialog.isShowing());
        assertEquals("Bell at Dawn", text(dialog, R.id.title_text));
        assertEquals("The Ringers", text(dialog, R.id.artist_text));
        assertEquals("Mornings", text(dialog, R.id.album_text));
        assertEquals("2019", text(dialog, R.id.year_text));
        // The tags give no description; the dialog shows the track's own description text.
        assertEquals("A bright bell at daybreak.", text(dialog, R.id.description_text));
        // For an asset track the stream status heading stays hidden.
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_heading).getVisibility());
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ScreenHost.idle();
        assertFalse(dialog.isShowing());
        assertFalse(screen.showingTrackInfo);
        // the host prepares a managed dialog only when it creates it, Android on every show
        screen.removeDialog(2);

        // Track 1 has no tags added, so only its title is shown and every artist, album, year and
        // status view is hidden.
        dialog = showTrackInfo(screen, 1);
        assertEquals("River Hum", text(dialog, R.id.title_text));
        for (int id : new int[]{R.id.artist_heading, R.id.artist_line, R.id.artist_text, R.id.album_heading,
                R.id.album_text, R.id.year_heading, R.id.year_text, R.id.shoutcast_text}) {
            assertEquals(View.GONE, dialog.findViewById(id).getVisibility());
        }
        assertEquals("A low hum by the water.", text(dialog, R.id.description_text));
    }

    @Test
    public void liveStreamTrackInfoShowsServerStatus() throws Exception {
        // Page fields in order: 12 current listeners, status 1, peak 40, max 100, 9 unique,
        // bitrate 128, then the song title.
        HttpServer server = startServer("<html><body>12,1,40,100,9,128,Artist - Song</body></html>");
        try {
            ScreenHost host = new ScreenHost();
            Audio571737 screen = host.startScreen().get();
            String stream = "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
            // Reflection swaps the screen's playlist for one holding a single stream track, so
            // index 0 now points at the local server.
            ReflectionHelpers.setField(screen, "playlist", new Playlist.Builder(screen).setTracks(new String[]{stream},
                    new String[]{"Radio"}, new String[]{"Live all day."}, new String[]{"stream"}).build());

            Dialog dialog = showTrackInfo(screen, 0);
            String separator = System.getProperty("line.separator");
            // The title view joins the playlist title and the page's song title with a blank line
            // between them.
            assertEquals("Radio" + separator + separator + "Artist - Song", text(dialog, R.id.title_text));
            // Status 1 puts the online line first, followed by current listeners 12 shown with
            // unique 9, peak 40, max 100 and bitrate 128, one per line.
            assertEquals(String.join(separator, screen.getString(R.string.metadata_status_online),
                    screen.getString(R.string.metadata_current_listeners, 12, 9),
                    screen.getString(R.string.metadata_peak_listeners, 40),
                    screen.getString(R.string.metadata_max_listeners, 100),
                    screen.getString(R.string.metadata_bitrate, 128)), text(dialog, R.id.shoutcast_text));
            assertEquals("Live all day.", text(dialog, R.id.description_text));
            // A stream track shows no artist field.
            assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
        }
        finally {
            server.stop(0);
        }
    }

    @Test
    public void shoutcastInfoTaskReadsStatusPageOrGivesEmpty() throws Exception {
        // Upper-case tags are used here; the first six fields are read as numbers, and everything
        // after the sixth comma, commas included, becomes the title "Artist, Song, Live".
        HttpServer server = startServer("<HTML><BODY>12,0,40,100,9,128,Artist, Song, Live</BODY></HTML>");
        String stream = "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
        ShoutcastMetadata metadata = fetch(stream);
        server.stop(0);
        assertEquals("12 0 40 100 9 128 Artist, Song, Live", metadata.currentListeners + " " + metadata.status + " "
                + metadata.peakListeners + " " + metadata.maxListeners + " " + metadata.uniqueListeners + " "
                + metadata.bitrate + " " + metadata.getTitle());
        // The server is already stopped, so this fetch cannot connect, and the task hands the
        // shared empty metadata, which assertSame checks by identity.
        assertSame(ShoutcastMetadata.empty(), fetch(stream));

        // A page with too few fields and a page whose fields are not numbers must both also give
        // the same empty metadata.
        for (String page : new String[]{"<html><body>Server, busy</body></html>", "<body>a,b,c,d,e,f,g</body>"}) {
            server = startServer(page);
            try {
                assertSame(ShoutcastMetadata.empty(), fetch("http://127.0.0.1:" + server.getAddress().getPort() + "/"));
            }
            finally {
                server.stop(0);
            }
        }
    }
}
