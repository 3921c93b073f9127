package com.torvalin.djngelaburlangit;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Foreground service that records a download in a cache file that is not the service's
 * current one: SET_DOWNLOADED marks KEY as downloaded at PATH in the file AUDIO_CACHE_FILENAME,
 * then broadcasts SAVED (or ERROR) with the extras of the request (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT).
 */
public class AudioCacheUpdater extends IntentService {

    static final String BROADCAST_SAVED = "com.torvalin.djngelaburlangit.AudioCacheUpdater.broadcast.SAVED";
    static final String BROADCAST_ERROR = "com.torvalin.djngelaburlangit.AudioCacheUpdater.broadcast.ERROR";
    static final String EXTRA_KEY = "com.torvalin.djngelaburlangit.extra.KEY";
    static final String EXTRA_PATH = "com.torvalin.djngelaburlangit.extra.PATH";

    /** Id of the foreground notification of this service */
    private static final int NOTIFICATION_ID = 2;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    /** Started with startForegroundService, so the service goes to the foreground for each request */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(NOTIFICATION_ID, AudioCacheSaver.buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_AUDIOCACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String result = BROADCAST_ERROR;
        try {
            // a map still registered for the file is the newest state of the file
            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
            if (cacheMap == null) {
                try {
                    cacheMap = AudioCacheLoader.read(this, filename);
                }
                catch (FileNotFoundException e) {
                    cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                }
            }
            cacheMap.registerPath(key, intent.getStringExtra(EXTRA_PATH));
            cacheMap.setCached(key, true);
            cacheMap.setStatus(key, CacheItem.Status.DOWNLOADED);
            AudioCacheSaver.write(this, filename, cacheMap);
            result = BROADCAST_SAVED;
        }
        catch (IOException | JSONException | IllegalArgumentException e) {
            // reported as ERROR
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(result).putExtras(intent));
    }
}
