package com.torvalin.djngelaburlangit;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Service that makes a track the phone's ringtone, notification sound or alarm: it copies the track
 * into the matching public folder, adds the copy to the media store and sets it as the default sound.
 */
public class SetRingtoneService extends IntentService {

    static final String EXTRA_AUDIO_ITEM = "com.torvalin.djngelaburlangit.SetRingtoneService.AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = "com.torvalin.djngelaburlangit.SetRingtoneService.AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = "com.torvalin.djngelaburlangit.SetRingtoneService.RINGTONE_TYPE";
    static final String BROADCAST_RINGTONE_SET = "com.torvalin.djngelaburlangit.SetRingtoneService.RINGTONE_SET";
    static final String BROADCAST_ERROR = "com.torvalin.djngelaburlangit.SetRingtoneService.ERROR";
    static final String EXTRA_ERROR_MESSAGE = "com.torvalin.djngelaburlangit.extra.ERROR_MESSAGE";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    /**
     * Sets the track of the intent as the default sound of its type (a RingtoneManager.TYPE_* value),
     * then broadcasts RINGTONE_SET, or ERROR with a message when a step fails.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // Defaults to ringtone. Any type other than notification or alarm is copied into the
        // ringtones folder.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        Intent result;
        try {
            // Each step needs the result of the one before it. The first failure skips the rest,
            // and the default sound stays unchanged.
            File file = copyTrack(item, folder, type);
            Uri uri = addToMediaStore(file, item.title, type);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result = new Intent(BROADCAST_RINGTONE_SET);
        }
        catch (Exception e) {
            result = new Intent(BROADCAST_ERROR);
            // Some exceptions have no message, so toString is sent in its place.
            result.putExtra(EXTRA_ERROR_MESSAGE, e.getMessage() != null ? e.getMessage() : e.toString());
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /** @return The public folder of the sound type */
    private static File getSoundDirectory(int type) {
        String name;
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                name = Environment.DIRECTORY_NOTIFICATIONS;
                break;
            case RingtoneManager.TYPE_ALARM:
                name = Environment.DIRECTORY_ALARMS;
                break;
            default:
                name = Environment.DIRECTORY_RINGTONES;
                break;
        }
        return Environment.getExternalStoragePublicDirectory(name);
    }

    /** Copies the track under its own file name into the public folder of the sound type */
    private File copyTrack(AudioItem item, String folder, int type) throws IOException {
        File directory = getSoundDirectory(type);
        // An existing folder is used as it is. A folder that cannot be created fails the job.
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Could not create " + directory);
        }
        File file = new File(directory, new File(Uri.parse(item.uri).getLastPathSegment()).getName());
        // Both streams are closed even when the copy fails.
        try (InputStream in = openTrack(item, folder); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        }
        return file;
    }

    /** Opens the track: an asset under the folder, a server's file or a local file */
    private InputStream openTrack(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        }
        if (item.isRemote()) {
            return ((HttpURLConnection) new URL(item.uri).openConnection()).getInputStream();
        }
        return new FileInputStream(Uri.parse(item.uri).getPath());
    }

    /** Adds the file to the media store as a sound of the type only, and returns its content URI */
    private Uri addToMediaStore(File file, String title, int type) throws IOException {
        String path = file.getAbsolutePath();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, title);
        values.put(MediaStore.MediaColumns.MIME_TYPE,
                MimeTypeMap.getSingleton().getMimeTypeFromExtension(path.substring(path.lastIndexOf('.') + 1)));
        // At most one of the three flags is true. For any other type all three are false.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        Uri uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(path), values);
        // A null URI from the resolver is turned into an exception, so the job broadcasts ERROR.
        if (uri == null) {
            throw new IOException("Could not add " + path + " to the media store");
        }
        return uri;
    }
}
