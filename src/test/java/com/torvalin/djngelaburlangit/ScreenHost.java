package com.torvalin.djngelaburlangit;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;

/**
 * Does Android's part for the screen tests: binds the one AudioService instance,
 * runs the intents the screen starts it with, and registers the asset tracks with the host's decoder.
 */
class ScreenHost {
    final Application app = RuntimeEnvironment.getApplication();
    final ServiceController<AudioService> serviceController = Robolectric.buildService(AudioService.class).create();
    final AudioService service = serviceController.get();
    private int startId;

    ScreenHost() {
        // Any bindService call for AudioService gets this instance's binder, so the screen and the
        // tests drive the same service object.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                service.onBind(null));
    }

    /** Registers each asset track with the given duration in ms */
    void registerTracks(int durationMillis, String... files) throws IOException {
        for (String file : files) {
            try (AssetFileDescriptor descriptor = app.getAssets().openFd(file)) {
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(descriptor), new ShadowMediaPlayer.MediaInfo(durationMillis, 0));
            }
        }
    }

    ActivityController<Audio571737> startScreen() {
        ActivityController<Audio571737> controller = Robolectric.buildActivity(Audio571737.class).setup();
        idle();
        return controller;
    }

    /** Hands the AudioService every intent the app started it with, then delivers the broadcasts */
    void runStartedServices() {
        Intent intent;
        // Drains the started-service queue. Intents for other services are dequeued and dropped,
        // and services a command starts are picked up by the same loop.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (AudioService.class.getName().equals(intent.getComponent().getClassName())) {
                // Each command gets a new start id: 1, 2, 3 in order.
                serviceController.withIntent(intent).startCommand(0, ++startId);
            }
            // Idling after each command delivers its broadcasts before the next command runs.
            idle();
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
