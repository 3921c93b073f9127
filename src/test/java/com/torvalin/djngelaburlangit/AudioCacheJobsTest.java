/*
 * Runs the cache services under Robolectric as Android would run them, and serves their downloads
 * from an HttpServer on a free loopback port. Each test sends intents through start(), which keeps
 * one ServiceController per service class and creates it on first use. It then waits with await()
 * or settle(), which run any services started in the meantime, idle the main looper and poll until
 * a recorded broadcast or a condition shows up. setUp clears the static cacheMaps field and sends
 * ACTION_START first. tearDown frees any slow answer, stops the server and destroys every service.
 */
package com.torvalin.djngelaburlangit;

import static com.torvalin.djngelaburlangit.AudioCacheService.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The cache jobs: each service the app starts is run as Android runs it, downloads come from a loopback server.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheJobsTest {
    /**
     * The body of every answer. Its length is sent as the Content-Length, so a slow answer that
     * has sent only its first 10 bytes is still short of its declared size.
     */
    private static final byte[] BODY = "RIFF....WAVEfmt fake audio bytes".getBytes();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keyed by service class name, so that repeated starts of one service reach the same instance.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /** The broadcasts delivered so far: the service's receivers have had them too */
    private final List<Intent> received = new ArrayList<>();
    /**
     * Counted down at most once that matters, by the cancel test or by tearDown. Each slow answer
     * waits up to 10 s for it.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private String base;
    /**
     * Raised before each startCommand, so every start gets a new id.
     */
    private int startId;

    @Before
    public void setUp() throws Exception {
        // Without this reset, maps registered by an earlier test in the same JVM would still be
        // found.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        // Port 0 lets the system pick a free port. The port is read back into base once the server
        // has started.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // /html answers a web page; /slow/ sends part of the body, then the rest once the test releases it
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            boolean slow = path.startsWith("/slow/");
            exchange.getResponseHeaders().add("Content-Type", path.equals("/html") ? "text/html; charset=utf-8" : "audio/wav");
            // The full length is declared even for /slow/ paths, which write only part of it until
            // they are released.
            exchange.sendResponseHeaders(200, BODY.length);
            OutputStream out = exchange.getResponseBody();
            out.write(BODY, 0, slow ? 10 : BODY.length);
            out.flush();
            try {
                // If no release comes within 10 s, the rest is never written and the exchange
                // closes with a short body.
                if (slow && release.await(10, TimeUnit.SECONDS))
                    out.write(BODY, 10, BODY.length - 10);
            }
            catch (InterruptedException e) {
                // end of the test
            }
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // test.AUTOPLAY is the action of the PendingIntent that the first test passes as the
        // autoplay intent.
        IntentFilter filter = new IntentFilter("test.AUTOPLAY");
        for (String action : new String[] {BROADCAST_DOWNLOADED, BROADCAST_ALREADY_IN_CACHE,
                BROADCAST_DELETED, BROADCAST_LOADED, AudioCacheLoader.BROADCAST_LOADED,
                AudioCacheSaver.BROADCAST_SAVED, FileDownloader.BROADCAST_DOWNLOADING, FileDownloader.BROADCAST_PROGRESS,
                FileDownloader.BROADCAST_CANCELLED, FileDownloader.BROADCAST_ERROR})
            filter.addAction(action);
        // Keeps every matching broadcast in the order it arrives. await() searches this list, so
        // earlier broadcasts stay available to later checks.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter, Context.RECEIVER_NOT_EXPORTED);
        // Starting here also creates the cache service's controller, which cache() relies on in
        // every test.
        start(cacheIntent(ACTION_START));
    }

    @After
    public void tearDown() {
        // Lets a slow handler still waiting on the latch end now instead of after its 10 s wait.
        release.countDown();
        server.stop(0);
        stopServices();
    }

    @Test
    public void downloadLandsInCacheAndPlaysThenIsAlreadyInCache() throws Exception {
        String uri = base + "/music/song.wav";
        // The test later awaits this broadcast to see that the autoplay intent was sent once the
        // download was done.
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0,
                new Intent("test.AUTOPLAY").setPackage(app.getPackageName()), PendingIntent.FLAG_IMMUTABLE);
        start(download(uri).putExtra("com.torvalin.djngelaburlangit.extra.AUTOPLAY", true)
                .putExtra("com.torvalin.djngelaburlangit.extra.AUTOPLAY_INTENT", autoplay));
        // The file takes the URI's last path segment, song.wav, inside the cache directory.
        File file = new File(await(BROADCAST_DOWNLOADED).getStringExtra(EXTRA_TO_PATH));
        assertEquals(new File(cache().getCacheDirectory(), "song.wav"), file);
        assertArrayEquals(BODY, Files.readAllBytes(file.toPath()));
        assertEquals(CacheItem.Status.DOWNLOADED, cache().getCacheItem(uri).status);
        assertTrue(cache().isCached(uri));
        // The total in the progress broadcast equals the Content-Length the server sent.
        assertEquals(BODY.length, await(FileDownloader.BROADCAST_PROGRESS).getLongExtra(FileDownloader.EXTRA_TOTAL_BYTES, 0));
        await("test.AUTOPLAY");

        // A second request for the same URI finds it cached and must not download it again.
        start(download(uri));
        assertEquals(file.getPath(), await(BROADCAST_ALREADY_IN_CACHE).getStringExtra(EXTRA_TO_PATH));
        // nothing to download: no download notification is left behind
        assertTrue(shadowOf(cache()).isForegroundStopped());
    }

    @Test
    public void htmlAnswerEndsInErrorWithNothingCached() throws Exception {
        String uri = base + "/html";
        start(download(uri));
        Intent error = await(FileDownloader.BROADCAST_ERROR);
        // The server's text/html content type must show up in the message, and no partial file may
        // be left at the target path.
        assertTrue(error.getStringExtra(EXTRA_ERROR_MESSAGE).contains("text/html"));
        assertFalse(new File(error.getStringExtra(EXTRA_TO_PATH)).exists());
        assertEquals(CacheItem.Status.ERROR, cache().getCacheItem(uri).status);
        assertFalse(cache().isCached(uri));
    }

    @Test
    public void cancelDuringDownloadEndsInCancelled() throws Exception {
        // Only 10 bytes of this answer arrive before the release, so the download is still running
        // when the cancel comes.
        String uri = base + "/slow/song.wav";
        start(download(uri));
        String toPath = await(FileDownloader.BROADCAST_DOWNLOADING).getStringExtra(EXTRA_TO_PATH);
        // as the screen's cancel item does
        start(new Intent(FileDownloader.ACTION_CANCEL, null, app, FileDownloader.class).putExtra(EXTRA_FROM_URI, uri));
        // The rest of the body is released only after the cancel intent has been sent.
        release.countDown();
        await(FileDownloader.BROADCAST_CANCELLED);
        assertEquals(CacheItem.Status.CANCELLED, cache().getCacheItem(uri).status);
        assertFalse(new File(toPath).exists());
    }

    @Test
    public void deleteRemovesCachedFile() throws Exception {
        // This URI is never fetched: cachedFile puts its file and its entry in place directly.
        String uri = "http://example.invalid/a.wav";
        File file = cachedFile(cache().cacheMap, uri);
        start(cacheIntent(ACTION_DELETE).putExtra(EXTRA_FROM_URI, uri));
        assertEquals(file.getPath(), await(BROADCAST_DELETED).getStringExtra(EXTRA_TO_PATH));
        assertFalse(file.exists());
        assertFalse(cache().isCached(uri));
    }

    @Test
    public void savedCacheIsLoadedByAFreshService() throws Exception {
        String uri = "http://example.invalid/a.wav";
        File file = cachedFile(cache().cacheMap, uri);
        // Saves the current map under audio_cache.dat, the same name loaded again further down.
        start(cacheIntent(ACTION_SAVE_CACHE).putExtra(EXTRA_FILENAME, "audio_cache.dat"));
        await(AudioCacheSaver.BROADCAST_SAVED);

        // a new process: no registered map, a new service
        stopServices();
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        // Goes to a newly created controller, because stopServices() cleared the old ones.
        start(cacheIntent(ACTION_LOAD_CACHE).putExtra(EXTRA_FILENAME, "audio_cache.dat"));
        await(AudioCacheLoader.BROADCAST_LOADED);
        // After the load, the map is found again under its file name.
        AudioCacheMap loaded = getCacheMap("audio_cache.dat");
        assertTrue(loaded.isCached(uri));
        assertEquals(CacheItem.Status.DOWNLOADED, loaded.getStatus(uri));
        assertEquals(file.getPath(), loaded.getLocalPath(uri));
    }

    @Test
    public void mergeAndDeleteTakesOldFileIntoCurrentMap() throws Exception {
        // Built apart from the service, with the default size and no deletion listener, then
        // written under the name the loader reads.
        AudioCacheMap old = new AudioCacheMap(getDefaultCacheSize(), null);
        cachedFile(old, "http://example.invalid/old.wav");
        AudioCacheSaver.write(app, "Audio571737_cache.dat", old);
        // A queued entry in the current map, to check that the merge keeps it.
        cache().setStatus("http://example.invalid/new.wav", CacheItem.Status.QUEUED);
        // as the screen does when it connects to the cache service
        start(new Intent(app, AudioCacheLoader.class).putExtra(EXTRA_FILENAME, "Audio571737_cache.dat")
                .putExtra("com.torvalin.djngelaburlangit.extra.MERGE_AND_DELETE", true));
        await(BROADCAST_LOADED);
        File oldFile = app.getFileStreamPath("Audio571737_cache.dat");
        // The old file is polled for instead of checked at once. After that, both entries must be
        // in the current map and the file name must be reported as not found.
        settle(() -> !oldFile.exists());
        assertTrue(cache().isCached("http://example.invalid/old.wav"));
        assertTrue(cache().contains("http://example.invalid/new.wav"));
        assertTrue(isNotFound(app, "Audio571737_cache.dat"));
    }

    @Test
    public void downloadOfAClosedCacheFileIsRecordedByUpdater() throws Exception {
        String uri = base + "/music/song.wav";
        // The download starts while old_cache.dat is the current file, and the file is switched
        // before the download ends.
        cache().setCurrentFile("old_cache.dat", false);
        start(download(uri));
        // the screen switches files while the download runs: save, close, open another
        cache().save("old_cache.dat");
        cache().closeCache("old_cache.dat");
        cache().setCurrentFile("audio_cache.dat", false);
        await(BROADCAST_DOWNLOADED);
        // the save started before the close still found its map
        assertEquals("old_cache.dat", await(AudioCacheSaver.BROADCAST_SAVED).getStringExtra(EXTRA_FILENAME));
        // The finished download is not in the new current map, but it is in the old file read back
        // from disk, and that file exists.
        assertFalse(cache().isCached(uri));
        AudioCacheMap old = AudioCacheLoader.read(app, "old_cache.dat");
        assertTrue(old.isCached(uri));
        assertTrue(new File(old.getLocalPath(uri)).exists());
    }

    @Test
    public void mapDeletesOldestFilePastCapacityAndNamesFilesApart() throws Exception {
        Map<String, Boolean> deleted = new HashMap<>();
        // Capacity 1. The listener records, for each key it is told about, the result it is given.
        AudioCacheMap map = new AudioCacheMap(1, (key, path, result) -> deleted.put(key, result));
        File a = cachedFile(map, "http://h/x/same.wav");
        assertEquals(0, deleted.size());
        // Both URIs end in same.wav, yet they must get different files, and the second entry
        // pushes out the first.
        File b = cachedFile(map, "http://h/y/same.wav");
        assertNotEquals(a, b);
        assertEquals(Boolean.TRUE, deleted.get("http://h/x/same.wav"));
        assertFalse(a.exists() || map.isCached("http://h/x/same.wav"));
        assertTrue(b.exists() && map.isCached("http://h/y/same.wav"));
    }

    private Intent download(String uri) {
        return cacheIntent(ACTION_DOWNLOAD).putExtra(EXTRA_FROM_URI, uri);
    }

    /** Creates a file for the URI in the cache directory, marked as downloaded */
    private static File cachedFile(AudioCacheMap map, String uri) throws Exception {
        // createFileName gives the path, and its parent folders are created here before the file
        // is written.
        File file = new File(map.createFileName(uri));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), BODY);
        map.registerPath(uri, file.getPath());
        map.setCached(uri, true);
        map.setStatus(uri, CacheItem.Status.DOWNLOADED);
        return file;
    }

    private Intent cacheIntent(String action) {
        return new Intent(action, null, app, AudioCacheService.class);
    }

    private AudioCacheService cache() {
        return (AudioCacheService) services.get(AudioCacheService.class.getName()).get();
    }

    /** Runs the intent on the one instance of its service, as Android does */
    private void start(Intent intent) throws Exception {
        // The class name of the intent's component picks the controller.
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> controller = services.get(name);
        if (controller == null) {
            // The first intent is used to build the service and create() runs once. Later intents
            // are passed in through withIntent.
            controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
            services.put(name, controller);
        }
        controller.withIntent(intent).startCommand(0, ++startId);
    }

    private void stopServices() {
        for (ServiceController<? extends Service> controller : services.values())
            controller.destroy();
        services.clear();
    }

    /** Does Android's part (started services, broadcasts, background work) until the condition holds */
    private void settle(BooleanSupplier condition) throws Exception {
        // At most 1000 rounds with a 10 ms sleep each, so about 10 s plus the work done, before
        // the test fails.
        for (int i = 0; i < 1000; i++) {
            Intent started;
            // Services started by the code under test are taken from the shadow application and
            // run through start(), so they share the same controllers.
            while ((started = shadowOf(app).getNextStartedService()) != null)
                start(started);
            // Idling the main looper delivers queued broadcasts and runs work posted to the main
            // thread.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            Thread.sleep(10);
        }
        fail("timed out");
    }

    /** @return The first broadcast of the given action, once it has been delivered */
    private Intent await(String action) throws Exception {
        // Matches by action only. When several broadcasts share that action, the earliest one is
        // returned.
        settle(() -> received.stream().anyMatch(intent -> action.equals(intent.getAction())));
        return received.stream().filter(intent -> action.equals(intent.getAction())).findFirst().get();
    }
}
