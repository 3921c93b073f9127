package com.torvalin.djngelaburlangit;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Service that reads the cache file FILENAME of the app's storage, registers its map under
 * the file's name and broadcasts LOADED, FILE_NOT_FOUND or ERROR, with the FILENAME and the
 * MERGE_AND_DELETE flag of the request.
 */
public class AudioCacheLoader extends IntentService {

    static final String BROADCAST_LOADED = "com.torvalin.djngelaburlangit.AudioCacheLoader.broadcast.LOADED";
    static final String BROADCAST_FILE_NOT_FOUND = "com.torvalin.djngelaburlangit.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    static final String BROADCAST_ERROR = "com.torvalin.djngelaburlangit.AudioCacheLoader.broadcast.ERROR";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /**
     * Reads a cache file written by AudioCacheSaver
     * @return A new cache map with the entries of the file
     * @throws FileNotFoundException if there is no such file
     */
    static AudioCacheMap read(Context context, String filename) throws IOException, JSONException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = context.openFileInput(filename)) {
            byte[] buffer = new byte[8192];
            for (int count; (count = in.read(buffer)) > 0; )
                bytes.write(buffer, 0, count);
        }
        AudioCacheMap cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        cacheMap.putJson(new JSONArray(bytes.toString("UTF-8")));
        return cacheMap;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        String result;
        try {
            AudioCacheService.registerCacheMap(filename, read(this, filename));
            result = BROADCAST_LOADED;
        }
        catch (FileNotFoundException e) {
            result = BROADCAST_FILE_NOT_FOUND;
        }
        catch (IOException | JSONException | IllegalArgumentException e) {
            // a file that can't be read, or an unknown status name
            result = BROADCAST_ERROR;
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(result).putExtras(intent));
    }
}
