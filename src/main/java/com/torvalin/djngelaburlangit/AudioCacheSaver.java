package com.torvalin.djngelaburlangit;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Foreground service that writes the cache map registered under FILENAME
 * to that file of the app's storage, then broadcasts SAVED or ERROR with the FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    static final String BROADCAST_SAVED = "com.torvalin.djngelaburlangit.AudioCacheSaver.broadcast.SAVED";
    static final String BROADCAST_ERROR = "com.torvalin.djngelaburlangit.AudioCacheSaver.broadcast.ERROR";

    /** Id of the foreground notification of this service */
    private static final int NOTIFICATION_ID = 1;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Builds the notification shown while a cache file is being written
     * @param context The service that shows it
     * @return The notification, on the channel of the audio cache
     */
    static Notification buildNotification(Context context) {
        return new NotificationCompat.Builder(context, AudioCacheService.CHANNEL_AUDIO_CACHE)
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setShowWhen(false)
                .build();
    }

    /**
     * Writes the cache map as JSON to a file of the app's storage.
     * One file is written at a time.
     */
    static synchronized void write(Context context, String filename, AudioCacheMap cacheMap)
            throws IOException, JSONException {
        byte[] bytes = cacheMap.toJson().toString().getBytes("UTF-8");
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write(bytes);
        }
    }

    /** Started with startForegroundService, so the service goes to the foreground for each request */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(NOTIFICATION_ID, buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
        String result = BROADCAST_ERROR;
        if (cacheMap != null) {
            try {
                write(this, filename, cacheMap);
                result = BROADCAST_SAVED;
            }
            catch (IOException | JSONException e) {
                // reported as ERROR
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(result).putExtras(intent));
    }
}
