/*
 * Checks how a track from the screen's context menu becomes the ringtone, notification or alarm
 * sound, and what SetRingtoneService does with it. A MediaProvider under the "media" authority
 * records every inserted row, so the tests can follow RingtoneManager's default URI for a type
 * back to the row the service wrote. setUp grants storage permission and write-settings and mounts
 * storage, and each refusal test then removes one condition. choose delivers a context item whose
 * group picks the sound kind and whose id picks the track. runService runs the service's queued
 * work and then the main looper for its broadcasts.
 */
package com.torvalin.djngelaburlangit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SetSoundTest {
    /**
     * Prefix of the service's extras and of its RINGTONE_SET and ERROR broadcasts.
     */
    private static final String EXTRA = "com.torvalin.djngelaburlangit.SetRingtoneService.";

    /** The host's media store: keeps the inserted rows and reports their MIME type */
    public static class MediaProvider extends ContentProvider {
        final Map<Uri, ContentValues> rows = new HashMap<>();

        @Override public boolean onCreate() { return true; }
        @Override public Uri insert(Uri uri, ContentValues values) {
            // Numbers rows by insertion count, so the first insert into a URI returns that URI
            // with /1 appended.
            Uri row = Uri.withAppendedPath(uri, String.valueOf(rows.size() + 1));
            rows.put(row, values);
            return row;
        }
        /**
         * Answers from the MIME_TYPE column of the row stored under that URI.
         */
        @Override public String getType(Uri uri) { return rows.get(uri).getAsString(MediaStore.MediaColumns.MIME_TYPE); }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
    }

    private final ScreenHost host = new ScreenHost();
    private final List<Intent> broadcasts = new ArrayList<>();
    private MediaProvider media;
    private Audio571737 screen;

    @Before
    public void setUp() {
        // "media" is MediaStore's authority, so the service's media store inserts reach this
        // provider.
        media = Robolectric.setupContentProvider(MediaProvider.class, "media");
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Write-settings is allowed by default, and one test turns it off to reach the permission
        // dialog.
        setCanWrite(true);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        screen = host.startScreen().get();
        // Drains the intents the screen started during setup, so later getNextStartedService calls
        // see only what each test triggers.
        host.runStartedServices();
        IntentFilter filter = new IntentFilter(EXTRA + "RINGTONE_SET");
        filter.addAction(EXTRA + "ERROR");
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @Test
    public void eachSoundIsCopiedAddedToTheMediaStoreAndMadeTheDefault() throws Exception {
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_ALARM};
        for (int index = 0; index < 3; index++) {
            // Gives 1, 2 and 4 for index 0, 1 and 2, which are RingtoneManager's TYPE_RINGTONE,
            // TYPE_NOTIFICATION and TYPE_ALARM.
            int type = 1 << index;
            AudioItem track = playlist().get(index);
            // Group index+1 picks the kind (1 ringtone, 2 notification, 3 alarm) and item id index
            // picks the track, so each kind is tried with a different track.
            choose(index + 1, index);
            Intent started = shadowOf(host.app).getNextStartedService();
            assertEquals(SetRingtoneService.class.getName(), started.getComponent().getClassName());
            assertEquals(track, started.getParcelableExtra(EXTRA + "AUDIO_ITEM"));
            assertEquals(type, started.getIntExtra(EXTRA + "RINGTONE_TYPE", 0));

            runService(started);
            // The copy must sit in the public folder for its kind, under the track's uri as file
            // name, byte for byte equal to the asset.
            File file = new File(Environment.getExternalStoragePublicDirectory(folders[index]), track.uri);
            try (InputStream asset = host.app.getAssets().open(track.uri)) {
                assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(file.toPath()));
            }
            // The type's default sound URI must lead to the row the service inserted.
            ContentValues row = media.rows.get(RingtoneManager.getActualDefaultRingtoneUri(host.app, type));
            assertEquals(file.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
            assertEquals(track.title, row.getAsString(MediaStore.MediaColumns.TITLE));
            // The assets are wav files, so the row carries audio/x-wav.
            assertEquals("audio/x-wav", row.getAsString(MediaStore.MediaColumns.MIME_TYPE));
            for (int flag = 0; flag < 3; flag++) {
                // Only the flag for this kind is true; the other two must be false.
                assertEquals(flag == index, row.getAsBoolean(flags[flag]));
            }
            // Each loop pass adds exactly one broadcast, so pass index owns entry index.
            assertEquals(EXTRA + "RINGTONE_SET", broadcasts.get(index).getAction());
        }
    }

    @Test
    public void withoutWriteSettingsTheDialogOpensSettingsAndTheChoiceCarriesOnAfterwards() {
        // Without write-settings, choosing the alarm for the third track shows a dialog instead of
        // starting the service.
        setCanWrite(false);
        choose(3, 2);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(screen.getString(R.string.write_settings_permission_request),
                shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ScreenHost.idle();
        ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, request.intent.getAction());
        assertEquals(Uri.parse("package:" + host.app.getPackageName()), request.intent.getData());
        // 50 is the request code the screen uses for the settings screen.
        assertEquals(50, request.requestCode);
        // Nothing is started while the choice waits for the permission.
        assertNull(shadowOf(host.app).getNextStartedService());

        setCanWrite(true);
        // Returning from settings with write access restored must resume the same pending alarm
        // choice for the third track.
        shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, null);
        Intent started = shadowOf(host.app).getNextStartedService();
        assertEquals(playlist().get(2), started.getParcelableExtra(EXTRA + "AUDIO_ITEM"));
        assertEquals(RingtoneManager.TYPE_ALARM, started.getIntExtra(EXTRA + "RINGTONE_TYPE", 0));
    }

    @Test
    public void refusedSoundsShowTheirToastAndStartNothing() {
        // Removed storage refuses the alarm with a toast that names the alarm sound.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        choose(3, 0);
        assertRefused(screen.getString(R.string.unable_to_set_no_external_storage, screen.getString(R.string.alarm_sound)));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        // A device with no phone radio refuses a ringtone and shows the Wi-Fi toast.
        shadowOf(screen.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        choose(1, 0);
        assertRefused(screen.getString(R.string.unable_to_set_ringtone_on_wifi));

        // Swaps the screen's playlist for a single stream track, which must be refused as a
        // notification sound.
        Playlist.Builder builder = new Playlist.Builder(screen)
                .setTracks(new String[]{"http://radio.example/live"}, new String[]{"Live"}, new String[]{""}, new String[]{"stream"});
        ReflectionHelpers.setField(screen, "playlist", builder.build());
        choose(2, 0);
        assertRefused(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.notification_sound)));
    }

    @Test
    public void serviceFetchesARemoteTrackAndReportsAFailedOne() throws Exception {
        // Four bytes that the downloaded file must match exactly.
        byte[] sound = {1, 2, 3, 4};
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/tone.wav", exchange -> {
            exchange.sendResponseHeaders(200, sound.length);
            exchange.getResponseBody().write(sound);
            exchange.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            runService(serviceIntent(base + "/tone.wav"));
            // The file takes its name from the URL's last path segment and goes into the
            // notifications folder.
            File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS), "tone.wav");
            assertArrayEquals(sound, Files.readAllBytes(file.toPath()));
            Uri tone = RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION);
            assertEquals(file.getAbsolutePath(), media.rows.get(tone).getAsString(MediaStore.MediaColumns.DATA));

            // /gone.wav has no handler, so the server answers 404 and the service broadcasts ERROR
            // with a message. The earlier default sound stays in place.
            runService(serviceIntent(base + "/gone.wav"));
            // Index 1 because the successful run before it added the first broadcast.
            assertEquals(EXTRA + "ERROR", broadcasts.get(1).getAction());
            assertNotNull(broadcasts.get(1).getStringExtra("com.torvalin.djngelaburlangit.extra.ERROR_MESSAGE"));
            assertEquals(tone, RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION));
        }
        finally {
            server.stop(0);
        }
    }

    private Playlist playlist() {
        return ReflectionHelpers.getField(screen, "playlist");
    }

    private void choose(int group, int index) {
        // The item id picks the track and the group id picks the sound kind.
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
        ScreenHost.idle();
    }

    private void assertRefused(String toast) {
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(host.app).getNextStartedService());
    }

    private void setCanWrite(boolean allowed) {
        shadowOf(host.app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), host.app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
        // Confirms that the app-ops mode just set is the one Settings.System.canWrite reports.
        assertEquals(allowed, Settings.System.canWrite(host.app));
    }

    private Intent serviceIntent(String uri) {
        return new Intent(host.app, SetRingtoneService.class)
                .putExtra(EXTRA + "AUDIO_ITEM", new AudioItem(uri, "Tone", "", AudioItem.Type.AUDIO))
                .putExtra(EXTRA + "RINGTONE_TYPE", RingtoneManager.TYPE_NOTIFICATION);
    }

    /** Runs the service as Android would: its work on its own thread, then its broadcasts */
    private static void runService(Intent intent) {
        // Creates the service and queues its work. Idling the service's own looper runs that work,
        // and idling the main looper delivers its broadcasts.
        SetRingtoneService service = Robolectric.buildService(SetRingtoneService.class, intent).create().startCommand(0, 1).get();
        shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
        ScreenHost.idle();
    }
}
